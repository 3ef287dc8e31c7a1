/*
 * Request body for creating a directory under a family.
 */
package com.selrebex.genealogy.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import lombok.Data;

@Data
public class DocDirectoryCreateRequest {
    @NotNull
    private Long familyId;
    /**
     * NotBlank rejects null, empty and whitespace-only names.
     */
    @NotBlank
    private String directoryName;
}
