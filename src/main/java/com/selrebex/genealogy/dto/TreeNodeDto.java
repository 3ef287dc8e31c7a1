/*
 * Immutable builder-built node of a lineage tree, linked to a parent member and optionally
 * attached to another member.
 */
package com.selrebex.genealogy.dto;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class TreeNodeDto {
    Long id;
    Long lineageId;
    Long parentMemberId;
    Integer generationNo;
    Integer siblingSort;
    String nodeKind;
    String displayFullName;
    /**
     * Boxed Integer rather than boolean, so it stays null if the builder never sets it.
     */
    Integer isLiving;
    Long attachedToMemberId;
    String attachmentRole;
    String birthOrderLabel;
    String generationGapLabelText;
}
