/*
 * Mutable item naming one member and field to rewrite, with either a single new value or a surname
 * and given-name pair.
 */
package com.selrebex.genealogy.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
public class MemberFindReplaceApplyItemDto {
    @NotNull
    private Long memberId;

    @NotBlank
    private String fieldKey;

    /** 单字段：目标值 */
    private String newValue;

    /** 双字段（姓+名）：姓与名 */
    private String newSurname;
    private String newGivenName;
}
