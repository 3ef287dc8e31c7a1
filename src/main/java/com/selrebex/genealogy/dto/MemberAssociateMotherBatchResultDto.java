/*
 * Summarises a batch mother association: counts, rule, scope, message, updated member ids and
 * affected rows.
 */
package com.selrebex.genealogy.dto;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class MemberAssociateMotherBatchResultDto {

    /**
     * Primitive counts default to zero if the builder omits them.
     */
    private int affectedCount;
    private int appliedCount;
    private String rule;
    private String scope;
    private String message;
    private List<Long> updatedMemberIds;
    private List<MemberAssociateMotherBatchAffectedItemDto> affectedItems;
}
