/*
 * An immutable subgroup inside a system image category, holding its own list of items.
 */
package com.selrebex.genealogy.dto;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/** 系统素材子分组 */
@Value
@Builder
public class SystemImageSubgroupDto {
    String key;
    String name;
    List<SystemImageItemDto> images;
}
