/*
 * Lombok-built data holder for one member caught by a batch living-status change, with its
 * generation, node kind and current, previous and target living values.
 */
package com.selrebex.genealogy.dto;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class MemberLivingStatusBatchAffectedItemDto {
    private Long memberId;
    private String displayFullName;
    private Integer generationNo;
    private String nodeKind;
    private Integer currentIsLiving;
    private Integer previousIsLiving;
    private Integer targetIsLiving;
    private String reason;
}
