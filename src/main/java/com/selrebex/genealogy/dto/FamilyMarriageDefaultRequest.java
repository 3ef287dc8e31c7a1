/*
 * Mutable counterpart of the defaults DTO; both boxed ids may stay null.
 */
package com.selrebex.genealogy.dto;

import lombok.Data;

@Data
public class FamilyMarriageDefaultRequest {
    private Long wifeDefaultMarriageMatchCodeId;
    private Long sonInLawDefaultMarriageMatchCodeId;
}
