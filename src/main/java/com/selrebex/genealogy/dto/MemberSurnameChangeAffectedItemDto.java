/*
 * Mutable, builder-created entry for one member in a surname change result, holding both profile
 * and display surnames, the given name, a node kind and a reason text.
 */
package com.selrebex.genealogy.dto;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class MemberSurnameChangeAffectedItemDto {
    private Long memberId;
    private String displayFullName;
    private String profileSurname;
    private String displaySurname;
    private String givenName;
    private Integer generationNo;
    private String nodeKind;
    private String reason;
}
