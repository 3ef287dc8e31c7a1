/*
 * Request body for batch-filling members' mothers. Rule and scope must be non-blank, and mode
 * chooses preview or apply.
 */
package com.selrebex.genealogy.dto;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;

@Data
public class MemberAssociateMotherBatchRequest {
    /** first / last */
    @NotBlank(message = "补全规则无效")
    private String rule;

    /** all / subtree; subtree needs startMemberId. */
    @NotBlank(message = "应用范围无效")
    private String scope;

    /**
     * No constraint applies to it, so a null value together with scope subtree still passes
     * validation in this class.
     */
    private Long startMemberId;

    /** Only "apply" changes data; anything else previews. */
    private String mode;
}
