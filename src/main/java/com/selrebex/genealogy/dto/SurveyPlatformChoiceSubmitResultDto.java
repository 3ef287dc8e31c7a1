/*
 * Immutable Lombok value, assembled through its builder, holding the result returned after a
 * platform choice is submitted.
 */
package com.selrebex.genealogy.dto;

import java.time.LocalDateTime;

import lombok.Builder;
import lombok.Value;

/** 平台选择提交结果。 */
@Value
@Builder
public class SurveyPlatformChoiceSubmitResultDto {
    String redeemCode;
    int pages;
    LocalDateTime expiresAt;
    String loginUrl;
    String redeemPathHint;
    String message;
}
