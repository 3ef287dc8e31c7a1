/*
 * Immutable, builder-made row for one member search hit, with the member's names and generation
 * number.
 */
package com.selrebex.genealogy.dto;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class MemberSearchResultDto {
    Long id;
    Integer generationNo;
    String displayFullName;
    String nodeKind;
    String spouseName;
    String fatherName;
    String grandfatherName;
}
