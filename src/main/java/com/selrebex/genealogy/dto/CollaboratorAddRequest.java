/*
 * Request payload adding one user to one or more families under a role; Bean Validation rejects it
 * when a field is missing.
 */
package com.selrebex.genealogy.dto;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import lombok.Data;

import java.util.List;

@Data
public class CollaboratorAddRequest {

    @NotNull(message = "userId 不能为空")
    private Long userId;

    /**
     * NotEmpty rejects both null and an empty list.
     */
    @NotEmpty(message = "请至少选择一个家族")
    private List<Long> familyIds;

    /**
     * NotNull only, so an empty or blank role code still passes validation.
     */
    @NotNull(message = "roleCode 不能为空")
    private String roleCode;
}
