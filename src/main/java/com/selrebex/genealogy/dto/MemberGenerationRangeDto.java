/*
 * Immutable Lombok value, built by builder, holding a generation span; boxed bounds may be null.
 */
package com.selrebex.genealogy.dto;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class MemberGenerationRangeDto {
    Integer minGeneration;
    Integer maxGeneration;
}
