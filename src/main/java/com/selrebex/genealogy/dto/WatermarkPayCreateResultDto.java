/*
 * Result of creating a watermark payment order: trade number, package, page count and price, plus
 * a code URL and signed payment parameters for the client.
 */
package com.selrebex.genealogy.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WatermarkPayCreateResultDto {
  private String outTradeNo;

  private String codeUrl;

  private String packageCode;

  private int pages;

  /**
   * Integer price in fen, hundredths of a yuan.
   */
  private int amountFen;

  private String amountYuan;

  private String status;

  private String timeStamp;

  private String nonceStr;

  private String payPackage;

  private String signType;

  private String paySign;
}
