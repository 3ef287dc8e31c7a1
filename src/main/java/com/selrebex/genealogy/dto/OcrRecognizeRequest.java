package com.selrebex.genealogy.dto;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;

/**
 * OCR 识别请求 DTO。
 */
@Data
public class OcrRecognizeRequest {
    /** 待识别的图片 */
    @NotBlank(message = "缺少待识别的图片")
    private String image;

    /** 是否为竖排古籍 */
    private Boolean vertical;

    /** 当前家族 ID */
    private Long familyId;
}
