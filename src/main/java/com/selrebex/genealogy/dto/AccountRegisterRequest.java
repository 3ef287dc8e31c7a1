/*
 * Registration request body; account and password are checked declaratively when the body is
 * validated.
 */
package com.selrebex.genealogy.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;
import lombok.Data;

@Data
public class AccountRegisterRequest {
    @NotBlank(message = "账号不能为空")
    private String account;

    @NotBlank(message = "密码不能为空")
    @Size(min = 6, max = 32, message = "密码长度为6-32位")
    private String password;

    /**
     * It carries no constraint, so validation alone never compares it with password.
     */
    private String confirmPassword;

    /** Optional; blank falls back to "用户" + account. */
    private String nickname;
}
