/*
 * Mutable request for a batch living-status change that starts from one member, with an optional
 * generation range, exclusion flag and mode.
 */
package com.selrebex.genealogy.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import lombok.Data;

@Data
public class MemberLivingStatusBatchRequest {
    @NotNull
    private Long startMemberId;
    private Integer generationFrom;
    private Integer generationTo;
    private Boolean excludeWaiSheng;
    @NotBlank
    private String targetStatus;
    private String mode;
}
