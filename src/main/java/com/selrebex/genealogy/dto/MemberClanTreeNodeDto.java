/*
 * Immutable tree node built through the Lombok builder; children nests the same type, so one node
 * carries its whole subtree.
 */
package com.selrebex.genealogy.dto;

import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@Builder
public final class MemberClanTreeNodeDto {

    private final Long id;
    /** 树节点展示名 */
    private final String displayFullName;
    /**
     * Boxed Integer, so the generation number may be null.
     */
    private final Integer generationNo;
    /** 节点类型 */
    private final String nodeKind;
    /** 是否还有可展开的下一级 */
    private final boolean hasMoreChildren;
    private final List<MemberClanTreeNodeDto> children;
}
