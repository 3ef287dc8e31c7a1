/*
 * Request body for creating a watermark payment order; package code and channel must be non-blank.
 */
package com.selrebex.genealogy.dto;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;

@Data
public class WatermarkPayCreateRequest {
  @NotBlank(message = "套餐不能为空")
  private String packageCode;

  @NotBlank(message = "支付方式不能为空")
  private String channel;
}
