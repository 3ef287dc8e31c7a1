/*
 * Lombok data holder with a builder for find-and-replace results: counts, per-match rows and ids
 * of updated members.
 */
package com.selrebex.genealogy.dto;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class MemberFindReplaceResultDto {
    private int matchCount;
    private int appliedCount;
    private List<MemberFindReplaceRowDto> rows;
    private List<Long> updatedMemberIds;
}
