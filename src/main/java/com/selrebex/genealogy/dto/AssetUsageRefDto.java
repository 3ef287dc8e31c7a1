/*
 * Immutable pointer to one place an asset appears: its document, page and element type.
 */
package com.selrebex.genealogy.dto;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class AssetUsageRefDto {
    Long documentId;
    String documentTitle;
    Long pageId;
    Integer pageNo;
    /** 出现位置 */
    String elementType;
}
