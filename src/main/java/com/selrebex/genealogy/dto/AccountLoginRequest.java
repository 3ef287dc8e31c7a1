/*
 * Login request body; when validated, @NotBlank rejects a null, empty or whitespace-only account
 * or password before any service code runs.
 */
package com.selrebex.genealogy.dto;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;

@Data
public class AccountLoginRequest {
    @NotBlank(message = "账号不能为空")
    private String account;

    @NotBlank(message = "密码不能为空")
    private String password;

    /** Boxed: null counts as true. */
    private Boolean rememberMe;
}
