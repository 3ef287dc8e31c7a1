/*
 * Holds a user's remaining page quotas, membership details and per-feature usage, caps and lock
 * flags; Lombok generates accessors, equals/hashCode, toString, both constructors and a builder.
 */
package com.selrebex.genealogy.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * 水印剩余页、会员信息与各功能试用额度汇总。
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class WatermarkBalanceDto {

    private int remainingPages;
    /** OCR 剩余页数 */
    private int ocrRemainingPages;
    /** 是否已免除终身会员年费 */
    private boolean lifetimeAnnualFeeWaived;
    /** 是否展示终身免年费的祝贺提示 */
    private boolean showLifetimeAnnualFeeCongrats;
    /** 会员套餐等级 */
    private String membershipTier;
    private String membershipTitle;
    private String membershipSubtitle;
    /**
     * Kept as a plain string, and nothing here parses it.
     */
    private String membershipExpiresAt;
    /** 已用人名数 */
    private long peopleUsed;
    /** 人名上限 */
    private Long peopleCap;
    /**
     * Sits beside a boxed cap that can be null.
     */
    private boolean peopleUnlimited;
    /** 是否可购买会员 */
    private boolean canPurchaseMembership;
    /**
     * Each feature below has an int used count, a nullable Long cap and a lock flag; a builder
     * that skips them leaves 0, null and false.
     */
    private int previewUsed;
    private Long previewCap;
    private boolean previewLocked;
    private int proofDownloadUsed;
    private Long proofDownloadCap;
    private boolean proofDownloadLocked;
    private int glyphUsed;
    private Long glyphCap;
    private boolean glyphLocked;
    private int familyUsed;
    private Long familyCap;
    private boolean familyLocked;
    /**
     * These two features have only a lock flag, with no usage or cap fields.
     */
    private boolean lineageBundleAlignLocked;
    private boolean scrollLocked;
}
