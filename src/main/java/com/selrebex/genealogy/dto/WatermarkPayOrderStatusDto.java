/*
 * Status snapshot of a watermark payment order, with pages bought, amount in fen, remaining pages
 * and membership details.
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
public class WatermarkPayOrderStatusDto {
  private String outTradeNo;

  private String status;

  private int pages;

  private int amountFen;

  /**
   * Boxed Integer, so unlike pages it may be null.
   */
  private Integer remainingPages;

  private String transactionId;

  /** 是否终身免年费 */
  private boolean lifetimeAnnualFeeWaived;

  /** 是否展示「免年费」主祝贺弹层 */
  private boolean showLifetimeAnnualFeeCongrats;

  /** 会员档位 */
  private String membershipTier;

  /** 与档位对应的会员展示标题 */
  private String membershipTitle;
}
