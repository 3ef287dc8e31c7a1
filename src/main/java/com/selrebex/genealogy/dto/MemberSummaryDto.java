/*
 * Immutable summary of one member, with Lombok supplying private final fields, getters, equals and
 * a builder; every field may be null.
 */
package com.selrebex.genealogy.dto;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class MemberSummaryDto {
    Long id;
    Integer generationNo;
    String displayFullName;
    Long lineageId;
    String lineageName;
}
