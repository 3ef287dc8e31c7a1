/*
 * Holds batch-request fields with Jakarta Bean Validation constraints, which apply only when a
 * validator checks this object.
 */
package com.selrebex.genealogy.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import lombok.Data;

@Data
public class MemberMarriageMatchBatchRequest {

    @NotBlank
    private String spouseType;
    /**
     * Neither generation bound is constrained, so either may be null.
     */
    private Integer generationFrom;
    private Integer generationTo;
    @NotBlank
    private String hostLifeStatus;
    @NotBlank
    private String spouseLifeStatus;
    private Long oldMarriageMatchCodeId;
    @NotNull
    private Long newMarriageMatchCodeId;
    private String mode;
}
