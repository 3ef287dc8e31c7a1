/*
 * Read-side data for one generation-name entry of a family, with inner and outer name values.
 */
package com.selrebex.genealogy.dto;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class FamilyGenerationNameDto {

    private Long id;

    private Long familyId;

    private Integer generationNo;

    private String nameValue;

    private String outerNameValue;
}
