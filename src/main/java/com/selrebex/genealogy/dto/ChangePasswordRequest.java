/*
 * Request body for a password change; only the old and new passwords are validated declaratively.
 */
package com.selrebex.genealogy.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;
import lombok.Data;

@Data
public class ChangePasswordRequest {
    @NotBlank(message = "请输入当前密码")
    private String oldPassword;

    @NotBlank(message = "请输入新密码")
    @Size(min = 6, max = 32, message = "新密码长度为6-32位")
    private String newPassword;

    /**
     * It is unconstrained, so comparing it with newPassword is left to the code that handles the
     * request.
     */
    private String confirmPassword;
}
