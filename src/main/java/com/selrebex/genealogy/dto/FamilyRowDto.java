/*
 * Immutable family row with display text, visibility, ownership and counts, built with the Lombok
 * builder.
 */
package com.selrebex.genealogy.dto;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class FamilyRowDto {
    Long id;
    String familyName;
    String surname;
    String founderName;
    String hallName;
    String locationText;
    String introText;
    String visibility;
    Integer isSample;
    Boolean isOwner;
    String status;
    /**
     * Builder fields left unset stay null, so these counts and the ids below may be null.
     */
    Integer lineageCount;
    Integer documentCount;
    Integer bookCount;
    Integer memberCount;
    Long wifeDefaultMarriageMatchCodeId;
    Long sonInLawDefaultMarriageMatchCodeId;
}
