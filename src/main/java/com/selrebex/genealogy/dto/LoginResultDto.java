/*
 * Returned after login or registration: the user's id, account and nickname, with the session
 * token and its expiry as text.
 */
package com.selrebex.genealogy.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** 登录/注册结果；expiresAt 格式 yyyy-MM-dd'T'HH:mm:ss。 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LoginResultDto {
    private Long userId;
    private String account;
    private String nickname;
    private String token;
    private String expiresAt;
}
