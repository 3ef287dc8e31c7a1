/*
 * Reply to an asset upload: the new asset's id, its url, MIME type, byte size and name, assembled
 * through the Lombok builder.
 */
package com.selrebex.genealogy.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** 家族资产上传结果 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AssetUploadResultDto {
    private Long assetId;
    private String url;
    private String mimeType;
    private Long sizeBytes;
    private String assetName;
}
