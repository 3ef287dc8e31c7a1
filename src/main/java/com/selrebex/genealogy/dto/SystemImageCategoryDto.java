/*
 * An immutable system image category; its images and optional subgroups each hold item entries.
 */
package com.selrebex.genealogy.dto;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/** 系统素材分类；无子分组时 subgroups 为 null。 */
@Value
@Builder
public class SystemImageCategoryDto {
    String key;
    String name;
    List<SystemImageItemDto> images;
    List<SystemImageSubgroupDto> subgroups;
}
