/*
 * Find-and-replace request where only mode must be non-blank; the texts, flag, field list and
 * apply items are optional.
 */
package com.selrebex.genealogy.dto;

import jakarta.validation.constraints.NotBlank;

import java.util.List;

import lombok.Data;

@Data
public class MemberFindReplaceRequest {
    @NotBlank
    private String mode;

    private String findText;
    private String replaceText;
    /**
     * Boxed Boolean, so it may be null when omitted.
     */
    private Boolean includeTraditional;

    private List<String> fields;
    private List<MemberFindReplaceApplyItemDto> items;
}
