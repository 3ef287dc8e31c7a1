/*
 * An immutable image entry. originFamilyId and migratedFromFamily record which family an image
 * came from.
 */
package com.selrebex.genealogy.dto;

import lombok.Builder;
import lombok.Value;

/** 图片库中的一张图片 */
@Value
@Builder
public class ImageLibraryAssetDto {
    Long id;
    String name;
    String url;
    String mimeType;
    Long sizeBytes;
    Long originFamilyId;
    boolean migratedFromFamily;
}
