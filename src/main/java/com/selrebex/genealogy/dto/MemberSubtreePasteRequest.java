/*
 * Mutable, validated request naming a source root member, a target parent member and a mode.
 */
package com.selrebex.genealogy.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import lombok.Data;

@Data
public class MemberSubtreePasteRequest {

    @NotNull
    private Long sourceRootMemberId;

    @NotNull
    private Long targetParentMemberId;

    /**
     * Must be non-null with at least one non-whitespace character.
     */
    @NotBlank
    private String mode;
}
