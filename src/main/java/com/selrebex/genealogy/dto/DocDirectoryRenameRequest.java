/*
 * Request body carrying the new name for a directory rename.
 */
package com.selrebex.genealogy.dto;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;

@Data
public class DocDirectoryRenameRequest {
    @NotBlank
    private String directoryName;
}
