/*
 * Immutable result of locating a member along an ancestor path, created through its Lombok
 * builder.
 */
package com.selrebex.genealogy.dto;

import lombok.Builder;
import lombok.Value;

import java.util.List;

@Value
@Builder
public class MemberAncestorPathDto {
    /** 目标成员 */
    Long memberId;
    /** 从谁的家谱展开定位 */
    Long locateMemberId;
    /** 显示名称 */
    String hostDisplayName;
    /** 是否经由配偶 */
    boolean viaSpouse;
    /** 路径上的成员 ID */
    List<Long> pathIds;
}
