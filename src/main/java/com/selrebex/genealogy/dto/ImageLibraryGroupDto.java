/*
 * An immutable image group. systemDefault is a primitive boolean, so it is never null, unlike the
 * entity's integer flag.
 */
package com.selrebex.genealogy.dto;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/** 图片分组 */
@Value
@Builder
public class ImageLibraryGroupDto {
    Long id;
    String name;
    boolean systemDefault;
    List<ImageLibraryAssetDto> images;
}
