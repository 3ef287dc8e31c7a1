/*
 * Carries one result row built through Lombok's generated builder; @Data adds accessors, equals,
 * hashCode and toString, and every field may stay null.
 */
package com.selrebex.genealogy.dto;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class MemberMarriageMatchBatchAffectedItemDto {

    private Long memberId;
    private String displayFullName;
    private Long hostMemberId;
    private String hostDisplayFullName;
    private Integer hostGenerationNo;
    private String nodeKind;
    /**
     * The code id and its text are set independently, so the builder's caller keeps them
     * consistent.
     */
    private Long currentMarriageMatchCodeId;
    private String currentMarriageMatchText;
    private String currentRelationLabel;
    private String targetRelationLabel;
    private String reason;
}
