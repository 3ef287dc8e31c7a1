/*
 * Immutable, compact lineage summary that carries sort order and status alongside its ids.
 */
package com.selrebex.genealogy.dto;

import lombok.Builder;
import lombok.Value;

@Builder
@Value
public class LineageRowDto {
    Long id;
    Long familyId;
    String lineageName;
    int sortOrder;
    String status;
}
