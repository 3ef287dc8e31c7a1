/*
 * Immutable eligibility result of two flags plus a message; flags left unset by the builder read
 * false.
 */
package com.selrebex.genealogy.dto;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class SurveyPlatformChoiceEligibilityDto {
    boolean submitted;
    boolean inviteValid;
    String message;
}
