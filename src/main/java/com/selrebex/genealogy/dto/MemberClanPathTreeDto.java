/*
 * Immutable result, built through the Lombok builder, linking a member to a chosen locate point
 * with the id path from the root and nested subtree nodes.
 */
package com.selrebex.genealogy.dto;

import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * 大宗内「成员 → 选定中心点」同祖链树。
 */
@Getter
@EqualsAndHashCode
@ToString
@Builder
public final class MemberClanPathTreeDto {

    /**
     * Starting member; locateMemberId holds the chosen end point.
     */
    private final Long memberId;
    /** 选定定位点 */
    private final Long locateMemberId;
    /** 当前选定点是否为配偶占位点 */
    private final boolean viaSpouse;

    /** 中心点显示名 */
    private final String hostDisplayName;

    /** 从树根到定位点的成员 id 路径 */
    private final List<Long> pathIds;

    /** 从树根起的子树 */
    private final List<MemberClanTreeNodeDto> roots;
}
