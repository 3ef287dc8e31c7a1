/*
 * Immutable catalog of one family's document directories, built with the Lombok builder.
 */
package com.selrebex.genealogy.dto;

import java.util.List;
import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class DocCatalogDto {
    private final Long familyId;
    private final String familyName;
    private final Integer isSample;
    private final List<DocDirectoryNodeDto> directories;
}
