/*
 * Immutable read model of one lineage's descriptive fields, created through the generated builder.
 */
package com.selrebex.genealogy.dto;

import lombok.Builder;
import lombok.Value;

@Builder
@Value
public class LineageDetailDto {
    Long id;
    Long familyId;
    String lineageName;
    String surname;
    String hallName;
    String progenitor;
    String location;
}
