/*
 * Holds one user's account, status, membership, login times and usage counts as a Lombok data
 * object, filled through builder, constructor or setters.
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
public class OpsAdminUserRowDto {
    private Long userId;
    private String account;
    private String nickname;
    private String status;
    /** 用户等级显示 */
    private String membershipTitle;
    /**
     * Boxed Integer, so an unset value stays null rather than zero.
     */
    private Integer watermarkPagesRemaining;
    private String registeredAt;
    private String lastLoginAt;
    private boolean active;

    // 使用情况统计
    private long familyCount;
    private long lineageCount;
    private long memberCount;
    private long documentCount;
    private String lastOperatedAt;

    /** 是否平台管理员 */
    private boolean platformAdmin;

    /** 永久免年费资格 */
    private boolean lifetimeAnnualFeeWaived;
}
