/*
 * Immutable per-lineage counts over a generation range. Any int count left unset in the builder
 * becomes zero, while the Integer bounds and daughterCount stay null.
 */
package com.selrebex.genealogy.dto;

import lombok.Builder;
import lombok.Value;

@Builder
@Value
public class LineageStatisticsDto {
    Long lineageId;
    String lineageName;
    Integer fromGeneration;
    Integer toGeneration;
    int totalCount;
    int maleCount;
    int femaleCount;
    int livingCount;
    int deceasedCount;
    int clanMemberCount;
    int redDingCount;
    Integer daughterCount;
}
