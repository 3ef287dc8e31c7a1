/*
 * Holds an authorization redirect URL and its paired state value; Lombok generates accessors, a
 * builder and both constructors.
 */
package com.selrebex.genealogy.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WechatLoginUrlDto {

    /**
     * 微信授权跳转地址。
     */
    private String authUrl;

    /**
     * 授权 state 参数。
     */
    private String state;
}
