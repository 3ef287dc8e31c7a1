/*
 * Builder-made summary of a batch living-status change: counts, the target status, the resolved
 * generation bounds, a message, the updated ids and per-member items.
 */
package com.selrebex.genealogy.dto;

import java.util.List;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class MemberLivingStatusBatchResultDto {
    /**
     * Primitive int counts default to zero when the builder leaves them unset, while the boxed
     * Integer and List fields default to null.
     */
    private int affectedCount;
    private int appliedCount;
    private String targetStatus;
    private Integer resolvedGenerationFrom;
    private Integer resolvedGenerationTo;
    private String message;
    private List<Long> updatedMemberIds;
    private List<MemberLivingStatusBatchAffectedItemDto> affectedItems;
}
