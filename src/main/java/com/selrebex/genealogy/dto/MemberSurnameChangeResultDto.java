/*
 * Surname change outcome built through Lombok, where counts left unset on the builder default to
 * zero and the two lists default to null.
 */
package com.selrebex.genealogy.dto;

import java.util.List;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class MemberSurnameChangeResultDto {
    private int affectedCount;
    private int appliedCount;
    private String newSurname;
    private String message;
    private List<Long> updatedMemberIds;
    private List<MemberSurnameChangeAffectedItemDto> affectedItems;
}
