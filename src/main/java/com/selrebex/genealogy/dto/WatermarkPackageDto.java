/*
 * Immutable watermark package with an amount in integer fen and as yuan text.
 */
package com.selrebex.genealogy.dto;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class WatermarkPackageDto {
  String code;
  String title;
  String subtitle;
  int pages;
  int amountFen;
  String amountYuan;
  boolean recommended;
}
