/*
 * Holds the outcome of a batch marriage-match update; Lombok generates its builder, getters,
 * setters, equals, hashCode and toString.
 */
package com.selrebex.genealogy.dto;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class MemberMarriageMatchBatchResultDto {
    /**
     * Counts are primitive ints, so an unset count reads as zero, while unset Integer or Long
     * fields stay null.
     */
    private int affectedCount;

    private int appliedCount;

    private String spouseType;

    private Long newMarriageMatchCodeId;

    private String newRelationLabel;

    private Integer resolvedGenerationFrom;

    private Integer resolvedGenerationTo;

    private String message;

    private List<Long> updatedMemberIds;

    private List<MemberMarriageMatchBatchAffectedItemDto> affectedItems;
}
