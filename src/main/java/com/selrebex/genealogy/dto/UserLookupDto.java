/*
 * Result of looking up a user by account: the user id, account and nickname only, with no token or
 * contact data.
 */
package com.selrebex.genealogy.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** 按账号查找用户的结果 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserLookupDto {
    private Long userId;
    private String account;
    private String nickname;
}
