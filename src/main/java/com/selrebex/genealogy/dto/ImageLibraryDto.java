/*
 * Top level of the image library reply: one scope string and its groups of images.
 */
package com.selrebex.genealogy.dto;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/** 图片库：范围及分组 */
@Value
@Builder
public class ImageLibraryDto {
    String scope;
    List<ImageLibraryGroupDto> groups;
}
