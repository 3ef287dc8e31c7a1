/*
 * Immutable builder-built task status; the builder leaves the primitive flag false and the boxed
 * inviter fields null when unset.
 */
package com.selrebex.genealogy.dto;

import lombok.Builder;
import lombok.Value;

/** 任务状态：是否已兑换 + 邀请人及邀请参数。 */
@Value
@Builder
public class SurveyTaskStatusDto {
    boolean alreadyRedeemed;
    Long inviterUserId;
    String inviteParam;
}
