/*
 * Lombok data holder with a builder, one per find-and-replace match: the member, the field, its
 * original value and replacement values.
 */
package com.selrebex.genealogy.dto;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class MemberFindReplaceRowDto {
    private String rowKey;
    private Long memberId;
    private String memberDisplayLabel;
    private String fieldKey;
    private String fieldLabel;
    private String originalValue;
    private String newValue;
    private String newSurname;
    private String newGivenName;
}
