/*
 * Immutable pair of default marriage match code ids, created only through the Lombok builder.
 */
package com.selrebex.genealogy.dto;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class FamilyMarriageDefaultDto {
    private final Long wifeDefaultMarriageMatchCodeId;
    private final Long sonInLawDefaultMarriageMatchCodeId;
}
