/*
 * An immutable system image item, identified by key, with a display name and url.
 */
package com.selrebex.genealogy.dto;

import lombok.Builder;
import lombok.Value;

/** 系统素材；未导入资产库时 assetId 为 null，url 为静态地址。 */
@Value
@Builder
public class SystemImageItemDto {
    Long assetId;
    String key;
    String name;
    String url;
}
