/*
 * Used only under the "offline" Spring profile. This membership quota never blocks adding people
 * or creating families, and reports the balance as unlimited with purchasing turned off.
 */
package com.selrebex.genealogy.service;

import com.selrebex.genealogy.dto.WatermarkBalanceDto;
import com.selrebex.genealogy.repository.LineMemberRepository;

import lombok.RequiredArgsConstructor;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/** 离线版：不限人数、无会员购买、无派系数量限制 */
@Service
@Profile("offline")
@RequiredArgsConstructor
public class UnlimitedMembershipQuota implements MembershipQuota {

    private final LineMemberRepository memberRepository;

    @Override
    public void assertCanAddPeople(Long familyId, int addCount) {
        // 单机版不限人数
    }

    @Override
    public void assertCanAddPeopleForOwner(Long ownerUserId, int addCount) {
        // 单机版不限人数
    }

    @Override
    public void assertCanCreateFamily(Long ownerUserId) {
        // 单机版不限派系数量
    }

    @Override
    public WatermarkBalanceDto toBalanceDtoForFamily(Long familyId) {
        // Counts the family's non-deleted members only for display. A null family id reports 0
        // without a query.
        long peopleUsed = familyId == null ? 0L : memberRepository.countByFamilyIdAndDeletedAtIsNull(familyId);
        return WatermarkBalanceDto.builder()
                .membershipTier("offline")
                .membershipTitle("单机版")
                .membershipSubtitle("不限人数，无需年费")
                .peopleUsed(peopleUsed)
                .peopleUnlimited(true)
                .canPurchaseMembership(false)
                .build();
    }
}
