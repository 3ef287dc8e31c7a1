/*
 * Request body for creating a named document in a directory of a family.
 */
package com.selrebex.genealogy.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import lombok.Data;

@Data
public class DocDocumentCreateRequest {
    @NotNull
    private Long familyId;
    @NotNull
    private Long directoryId;
    @NotBlank
    private String documentName;
    /**
     * Size option has no validation, so it may be null.
     */
    private String sizeOptionKey;
}
