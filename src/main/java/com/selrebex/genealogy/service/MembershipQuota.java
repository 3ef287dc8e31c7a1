/*
 * Declares the membership quota gates, which run before people are added or a family is created,
 * plus a per-family remaining-balance view.
 */
package com.selrebex.genealogy.service;

import com.selrebex.genealogy.dto.WatermarkBalanceDto;

/**
 * 会员限额门禁。
 */
public interface MembershipQuota {

    /**
     * 门禁：向某家族再放入 {@code count} 位前调用。
     */
    void assertCanAddPeople(Long familyId, int count);

    void assertCanAddPeopleForOwner(Long userId, int count);

    void assertCanCreateFamily(Long userId);

    /** 返回某家族的额度余量视图。 */
    WatermarkBalanceDto toBalanceDtoForFamily(Long familyId);
}
