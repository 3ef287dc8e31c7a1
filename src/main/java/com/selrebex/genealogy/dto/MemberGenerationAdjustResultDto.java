/*
 * Lombok data holder with a builder reporting a generation shift: counts, the delta, current and
 * new generation numbers, a message and updated member ids.
 */
package com.selrebex.genealogy.dto;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class MemberGenerationAdjustResultDto {
    private int affectedCount;
    private int appliedCount;
    private int delta;
    private Integer currentGenerationNo;
    private Integer newGenerationNo;
    private String message;
    private List<Long> updatedMemberIds;
}
