/*
 * Immutable pair of untyped key-value maps, member record and profile, built through the Lombok
 * builder.
 */
package com.selrebex.genealogy.dto;

import java.util.Map;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@Builder
public final class MemberDetailDto {

    private final Map<String, Object> member;
    private final Map<String, Object> profile;
}
