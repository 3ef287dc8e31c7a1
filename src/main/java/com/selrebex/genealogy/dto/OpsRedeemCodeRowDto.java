/*
 * Immutable redeem-code list row with getters only, created through the Lombok builder.
 */
package com.selrebex.genealogy.dto;

import java.time.LocalDateTime;

import lombok.Builder;
import lombok.Value;

/**
 * 运营控制台用兑换码列表行。
 */
@Value
@Builder
public class OpsRedeemCodeRowDto {
    Long id;
    String code;
    /**
     * Primitive, so a builder call that omits it yields 0 rather than null.
     */
    int pages;
    String status;
    Long usedByUserId;
    String usedByAccount;
    LocalDateTime usedAt;
    String note;
    LocalDateTime expiresAt;
    LocalDateTime createdAt;
}
