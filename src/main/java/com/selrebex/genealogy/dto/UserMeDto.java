/*
 * The logged-in user's profile as returned to the client: the id, account, nickname and avatar
 * url.
 */
package com.selrebex.genealogy.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** 当前登录用户 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserMeDto {
    private Long userId;
    private String account;
    private String nickname;
    private String avatarUrl;
}
