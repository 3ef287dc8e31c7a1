/*
 * Immutable description of one membership package, with its price in fen and yuan plus offer
 * fields; Lombok @Value adds getters and @Builder constructs instances.
 */
package com.selrebex.genealogy.dto;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class MembershipPackageDto {
    String code;
    String tier;
    String title;
    String subtitle;
    Long peopleCap;
    boolean unlimited;
    int amountFen;
    String amountYuan;
    boolean current;
    String actionLabel;
    boolean purchasable;
    String offerCode;
    int offerAmountFen;
    String offerAmountYuan;
    String offerDeadline;
}
