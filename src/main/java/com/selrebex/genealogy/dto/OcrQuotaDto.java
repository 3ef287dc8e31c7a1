package com.selrebex.genealogy.dto;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * OCR 配额快照。
 */
@Getter
@Setter
@Builder
@ToString
@EqualsAndHashCode
public class OcrQuotaDto {

    /** OCR 能力是否启用。 */
    private boolean enabled;

    /** 赠送页数总额。 */
    private int freePagesTotal;

    /** 剩余免费页数。 */
    private int freePagesRemaining;

    /** 剩余已付页数。 */
    private int paidPagesRemaining;

    /** 每页折算价格。 */
    private BigDecimal pricePerPage;
}
