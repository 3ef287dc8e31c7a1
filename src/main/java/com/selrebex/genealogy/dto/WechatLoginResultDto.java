/*
 * Result of a WeChat login: the local user's identity and WeChat openid and unionid, with a
 * session token and its expiry as text, like LoginResultDto.
 */
package com.selrebex.genealogy.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** 微信登录结果 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WechatLoginResultDto {
    private Long userId;
    private String account;
    private String openid;
    private String unionid;
    private String nickname;
    private String avatarUrl;
    private String token;
    private String expiresAt;
}
