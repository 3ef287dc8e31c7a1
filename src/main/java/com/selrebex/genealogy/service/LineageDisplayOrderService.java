/*
 * Keeps the display order of clan members under one parent as a gap-free sequence 1..n. The
 * create, update and delete hooks read the active, non-deleted siblings from the repository and
 * skip attached members (those with attachedToMemberId set). compactSiblings renumbers those
 * siblings in place and saves only the rows whose number changed. orderKey and the two static
 * comparators give other services, such as the Excel export, the same ordering: a positive display
 * order first, then siblingSort, then id.
 */
package com.selrebex.genealogy.service;

import com.selrebex.genealogy.entity.LineMember;
import com.selrebex.genealogy.repository.LineMemberRepository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

/**
 * 谱牒内同辈展示顺序：维护 {@link LineMember#getLineageDisplayOrder()} 与连续顺号。
 */
@Service
@RequiredArgsConstructor
public class LineageDisplayOrderService {

    private final LineMemberRepository memberRepository;

    /**
     * An attached member never gets an order, and an existing positive order is kept. Otherwise
     * the member is placed after the largest sibling key. The value is only set on the object
     * here; persisting it is left to the caller. A member with no parent gets 1, because
     * listActiveSiblings returns nothing for a null parent.
     */
    public void assignOnCreate(LineMember member) {
        if (member.getAttachedToMemberId() != null) {
            return;
        }
        if (member.getLineageDisplayOrder() != null && member.getLineageDisplayOrder() > 0) {
            return;
        }
        member.setLineageDisplayOrder(nextOrderAmongSiblings(member.getParentMemberId(), null));
    }

    /**
     * oldParentId must be the parent from before the update. On a move, the old group is closed up
     * first. A member without an order takes the next slot in the new group, with its own id
     * excluded so that its current key is not counted. The new group is then renumbered.
     */
    public void syncAfterUpdate(LineMember member, Long oldParentId) {
        if (member.getAttachedToMemberId() != null) {
            return;
        }
        Long newParentId = member.getParentMemberId();
        if (oldParentId != null && !oldParentId.equals(newParentId)) {
            compactSiblings(oldParentId);
        }
        if (member.getLineageDisplayOrder() == null || member.getLineageDisplayOrder() <= 0) {
            member.setLineageDisplayOrder(nextOrderAmongSiblings(newParentId, member.getId()));
        }
        compactSiblings(newParentId);
    }

    public void syncAfterDelete(Long parentMemberId) {
        compactSiblings(parentMemberId);
    }

    /**
     * A null member and a member with neither a positive order nor a siblingSort both give 0, so
     * they sort ahead of numbered siblings.
     */
    public static int orderKey(LineMember member) {
        if (member == null) {
            return 0;
        }
        if (member.getLineageDisplayOrder() != null && member.getLineageDisplayOrder() > 0) {
            return member.getLineageDisplayOrder();
        }
        return member.getSiblingSort() == null ? 0 : member.getSiblingSort();
    }

    /**
     * The id tie-break keeps the order deterministic when keys are equal.
     */
    public static Comparator<LineMember> memberOrderComparator() {
        return Comparator.comparingInt(LineageDisplayOrderService::orderKey)
            .thenComparingLong(LineMember::getId);
    }

    /**
     * Ids missing from byId resolve to a null member and so to key 0.
     */
    public static Comparator<Long> childIdOrderComparator(Map<Long, LineMember> byId) {
        return Comparator.comparingInt((Long id) -> orderKey(byId.get(id)))
            .thenComparingLong(id -> id);
    }

    /**
     * Sibling keys 1, 2 and 5 give 6; no siblings gives 1.
     */
    private int nextOrderAmongSiblings(Long parentMemberId, Long excludeId) {
        List<LineMember> siblings = listActiveSiblings(parentMemberId, excludeId);
        return siblings.stream()
            .mapToInt(LineageDisplayOrderService::orderKey)
            .max()
            .orElse(0) + 1;
    }

    /**
     * Members with a null parent are never renumbered.
     */
    private void compactSiblings(Long parentMemberId) {
        if (parentMemberId == null) {
            return;
        }
        List<LineMember> siblings = listActiveSiblings(parentMemberId, null);
        // Example: siblings with ids 3, 7 and 9 and keys 5, 5 and 2 sort as 9, 3, 7 and become 1,
        // 2, 3.
        siblings.sort(memberOrderComparator());
        int order = 1;
        for (LineMember sibling : siblings) {
            // Siblings that already carry the right number are not saved again.
            if (sibling.getLineageDisplayOrder() == null || sibling.getLineageDisplayOrder() != order) {
                sibling.setLineageDisplayOrder(order);
                memberRepository.save(sibling);
            }
            order++;
        }
    }

    private List<LineMember> listActiveSiblings(Long parentMemberId, Long excludeId) {
        if (parentMemberId == null) {
            return new ArrayList<>();
        }
        // The repository query already drops deleted and inactive rows; attached members and the
        // excluded id are filtered out below.
        List<LineMember> raw = memberRepository.findByParentMemberIdAndDeletedAtIsNullAndRecordStatus(
            parentMemberId,
            "active"
        );
        List<LineMember> siblings = new ArrayList<>();
        for (LineMember m : raw) {
            if (m.getAttachedToMemberId() != null) {
                continue;
            }
            if (excludeId != null && excludeId.equals(m.getId())) {
                continue;
            }
            siblings.add(m);
        }
        return siblings;
    }
}
