/*
 * Holds one affected member's row for a batch mother association, with father, current and target
 * mother.
 */
package com.selrebex.genealogy.dto;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class MemberAssociateMotherBatchAffectedItemDto {

    private Long memberId;
    private String displayFullName;
    private Integer generationNo;
    private String nodeKind;
    private Long fatherMemberId;
    private String fatherDisplayFullName;
    /**
     * Unset builder fields stay null, since these ids are boxed Long.
     */
    private Long currentMotherMemberId;
    private Long targetMotherMemberId;
    private String targetMotherDisplayFullName;
    private String reason;
}
