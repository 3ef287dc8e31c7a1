/*
 * Batch-changes the living/deceased flag of a clan member and the clan members below them within a
 * generation range, either as a read-only preview or as an applied write. Both paths go through
 * buildPlan, which loads the lineage's active MALE_DING and FEMALE_BIO members, builds a
 * parent-to-children map, walks the subtree breadth-first from the start member, optionally drops
 * everyone descended from a FEMALE_BIO member, and keeps only members whose flag would actually
 * change. For a living or deceased target, apply first copies each member's current flag into the
 * override field of its per-kind profile row, so that a later restore can read it back. A restore
 * writes that saved value and leaves the override as it is. Each successful apply saves the
 * members and logs one audit event.
 */
package com.selrebex.genealogy.service;

import com.selrebex.genealogy.audit.AuditEvent;
import com.selrebex.genealogy.audit.AuditLineageContext;
import com.selrebex.genealogy.audit.AuditModules;
import com.selrebex.genealogy.dto.MemberLivingStatusBatchAffectedItemDto;
import com.selrebex.genealogy.dto.MemberLivingStatusBatchRequest;
import com.selrebex.genealogy.dto.MemberLivingStatusBatchResultDto;
import com.selrebex.genealogy.entity.LineLineage;
import com.selrebex.genealogy.entity.LineMember;
import com.selrebex.genealogy.entity.LineProfileFemaleBioDaughter;
import com.selrebex.genealogy.entity.LineProfileMaleDing;
import com.selrebex.genealogy.repository.LineLineageRepository;
import com.selrebex.genealogy.repository.LineMemberRepository;
import com.selrebex.genealogy.repository.LineProfileFemaleBioDaughterRepository;
import com.selrebex.genealogy.repository.LineProfileMaleDingRepository;

import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class MemberLivingStatusBatchService {
    /**
     * Only members whose node kind is in this set are loaded, walked or changed. Any other kind is
     * dropped by loadClanMemberMap, so members below such a node cannot be reached from the start
     * member.
     */
    private static final Set<String> CLAN_NODE_KINDS = Set.of("MALE_DING", "FEMALE_BIO");
    private static final String FEMALE_BIO = "FEMALE_BIO";
    private static final String STATUS_LIVING = "living";
    private static final String STATUS_DECEASED = "deceased";
    /**
     * These are the three statuses normalizeStatus returns; statusLabel maps them back to Chinese
     * labels for the audit summary.
     */
    private static final String STATUS_RESTORE = "restore";

    private final LineLineageRepository lineageRepository;
    private final LineMemberRepository memberRepository;
    private final LineProfileMaleDingRepository maleDingRepository;
    private final LineProfileFemaleBioDaughterRepository daughterRepository;
    private final SampleFamilyGuard sampleFamilyGuard;
    private final AuditService auditService;
    private final AuditLineageContext auditLineageContext;

    /**
     * buildPlan still reads profile rows here through readLivingOverride, but nothing is saved:
     * appliedCount is 0 and updatedMemberIds is empty.
     */
    @Transactional(readOnly = true)
    public MemberLivingStatusBatchResultDto preview(Long lineageId, MemberLivingStatusBatchRequest request) {
        ChangePlan plan = buildPlan(lineageId, request);
        logAffected("preview", lineageId, plan);
        return toResult(plan, 0, List.of());
    }

    @Transactional
    public MemberLivingStatusBatchResultDto apply(Long lineageId, MemberLivingStatusBatchRequest request) {
        // The lineage is loaded here, and again inside buildPlan, so that its family id can pass
        // the sample-family write guard before any plan is built.
        LineLineage lineage = loadLineage(lineageId);
        sampleFamilyGuard.assertWritable(lineage.getFamily().getId(), SampleFamilyGuard.MSG_MEMBER);
        ChangePlan plan = buildPlan(lineageId, request);
        // Preview returns an empty plan with the "无需修改" message, whereas apply rejects it as an
        // error.
        if (plan.affectedItems().isEmpty()) {
            throw new IllegalArgumentException("无需修改");
        }
        logAffected("apply", lineageId, plan);
        LocalDateTime now = LocalDateTime.now();
        List<Long> updated = new ArrayList<>();
        for (MemberLivingStatusBatchAffectedItemDto item : plan.affectedItems()) {
            LineMember member = plan.memberById().get(item.getMemberId());
            // Every item built by buildPlan has a member in memberById and a non-null target, so
            // this skip does not fire for plans made there.
            if (member == null || item.getTargetIsLiving() == null) continue;
            // Restore writes the saved value back but keeps the override. Running restore again
            // straight away therefore finds target equal to current and skips the member.
            if (STATUS_RESTORE.equals(plan.targetStatus())) {
                member.setIsLiving(item.getTargetIsLiving());
            } else {
                // The override takes the item's currentIsLiving from plan time, which is the flag
                // before this change. Example: a living member set to deceased gets override 1 and
                // isLiving 0; a later restore reads 1 and sets the member living again.
                writeLivingOverride(member, item.getCurrentIsLiving(), now);
                member.setIsLiving(item.getTargetIsLiving());
            }
            memberRepository.save(member);
            updated.add(member.getId());
        }
        // The audit entity is the start member, not each changed member, and the summary count
        // comes from updated.size().
        AuditLineageContext.LineageSnapshot lineageCtx = auditLineageContext.resolve(lineageId);
        auditService.log(AuditEvent.builder()
                .familyId(lineage.getFamily().getId())
                .lineageId(lineageCtx.lineageId())
                .lineageName(lineageCtx.lineageName())
                .moduleCode(AuditModules.MEMBER)
                .action("修改")
                .entityType("member_living_status_batch")
                .entityId(plan.startMember().getId())
                .entityNameSnapshot(plan.startMember().getDisplayFullName())
                .summaryZh("批量调整在世|已故 " + updated.size() + " 人（" + statusLabel(plan.targetStatus()) + "）")
                .build());
        return toResult(plan, updated.size(), updated);
    }

    /**
     * Validation runs in a fixed order: start id, then status, then lineage, then start
     * membership, then generation range. Each failure throws IllegalArgumentException before any
     * member is examined.
     */
    private ChangePlan buildPlan(Long lineageId, MemberLivingStatusBatchRequest request) {
        if (request.getStartMemberId() == null) {
            throw new IllegalArgumentException("请选择起始族丁");
        }
        String targetStatus = normalizeStatus(request.getTargetStatus());
        // A null excludeWaiSheng counts as false.
        boolean excludeWaiSheng = Boolean.TRUE.equals(request.getExcludeWaiSheng());
        loadLineage(lineageId);
        Map<Long, LineMember> clanById = loadClanMemberMap(lineageId);
        LineMember start = clanById.get(request.getStartMemberId());
        // The start member must be an active, non-deleted clan member of this lineage.
        if (start == null || !isClanMember(start.getNodeKind())) {
            throw new IllegalArgumentException("起始族丁不存在或不属于当前世系");
        }

        Map<Long, List<LineMember>> childrenByParent = buildChildrenMap(clanById.values());
        LinkedHashSet<Long> subtreeIds = collectSubtreeIds(start.getId(), childrenByParent);
        // This set is built from the whole lineage rather than only the subtree. It is consulted
        // only when exclusion is requested.
        Set<Long> waiShengIds = excludeWaiSheng ? collectWaiShengMemberIds(clanById, childrenByParent) : Set.of();

        // A start member with no generation number is treated as generation 1. The subtree maximum
        // falls back to startGen when no member of the subtree has a generation number.
        int startGen = start.getGenerationNo() == null ? 1 : start.getGenerationNo();
        int subtreeMaxGen = subtreeIds.stream()
                .map(clanById::get)
                .filter(Objects::nonNull)
                .filter(m -> m.getGenerationNo() != null)
                .mapToInt(LineMember::getGenerationNo)
                .max()
                .orElse(startGen);

        // Example: the start member is at generation 5 and the deepest subtree member at 8. With
        // both bounds null the range becomes 5..8. A generationFrom of 3 is rejected because 3 <
        // 5.
        int genFrom = request.getGenerationFrom() == null ? startGen : request.getGenerationFrom();
        int genTo = request.getGenerationTo() == null ? subtreeMaxGen : request.getGenerationTo();
        if (genFrom < startGen) {
            throw new IllegalArgumentException("起始世不能小于起始族丁的世数（" + startGen + "）");
        }
        if (genTo < genFrom) {
            throw new IllegalArgumentException("结束世不能小于起始世");
        }

        List<MemberLivingStatusBatchAffectedItemDto> items = new ArrayList<>();
        LinkedHashSet<Long> affectedIds = new LinkedHashSet<>();
        for (Long memberId : subtreeIds) {
            // The start member itself is skipped if it descends from a FEMALE_BIO member.
            if (excludeWaiSheng && waiShengIds.contains(memberId)) continue;
            LineMember member = clanById.get(memberId);
            if (member == null) continue;
            Integer gen = member.getGenerationNo();
            // Members with no generation number are never changed.
            if (gen == null || gen < genFrom || gen > genTo) continue;

            // A null isLiving counts as living, and any non-zero value compares as living (1).
            int current = member.getIsLiving() == null ? 1 : member.getIsLiving();
            Integer previous = readLivingOverride(member);
            int target;
            String reason;
            if (STATUS_RESTORE.equals(targetStatus)) {
                // For restore, only members with a saved override are candidates. Example: current
                // 0 with override 1 gives target 1 and reason restore_from_override; current 1
                // with override 1 is skipped.
                if (previous == null) continue;
                target = previous == 0 ? 0 : 1;
                if (target == (current == 0 ? 0 : 1)) continue;
                reason = "restore_from_override";
            } else {
                // Target is 1 for living and 0 for deceased; members already in that state are
                // skipped.
                target = STATUS_LIVING.equals(targetStatus) ? 1 : 0;
                if (target == (current == 0 ? 0 : 1)) continue;
                reason = STATUS_LIVING.equals(targetStatus) ? "set_living" : "set_deceased";
            }
            affectedIds.add(memberId);
            items.add(MemberLivingStatusBatchAffectedItemDto.builder()
                    .memberId(memberId)
                    .displayFullName(member.getDisplayFullName())
                    .generationNo(gen)
                    .nodeKind(member.getNodeKind())
                    .currentIsLiving(current == 0 ? 0 : 1)
                    .previousIsLiving(previous)
                    .targetIsLiving(target)
                    .reason(reason)
                    .build());
        }

        // affectedIds holds the same members as items, in subtree walk order.
        return new ChangePlan(start, targetStatus, genFrom, genTo, excludeWaiSheng, clanById, affectedIds, items);
    }

    /**
     * The walk is breadth-first from the root, with siblings visited in siblingSort order, and
     * this order fixes the order of the plan's items. Because of the set check, an id reached
     * twice, even through a parent cycle, is queued only once, so the walk ends.
     */
    private LinkedHashSet<Long> collectSubtreeIds(Long rootId, Map<Long, List<LineMember>> childrenByParent) {
        LinkedHashSet<Long> ids = new LinkedHashSet<>();
        ArrayDeque<Long> queue = new ArrayDeque<>();
        queue.add(rootId);
        ids.add(rootId);
        while (!queue.isEmpty()) {
            Long parentId = queue.removeFirst();
            for (LineMember child : childrenByParent.getOrDefault(parentId, List.of())) {
                if (ids.add(child.getId())) {
                    queue.add(child.getId());
                }
            }
        }
        return ids;
    }

    /** 所有 FEMALE_BIO 成员的子孙 id（外甥支） */
    private Set<Long> collectWaiShengMemberIds(Map<Long, LineMember> byId, Map<Long, List<LineMember>> childrenByParent) {
        // The queue is seeded with the direct children of every FEMALE_BIO member and then
        // expanded breadth-first. A FEMALE_BIO member is excluded only if it is itself below
        // another FEMALE_BIO member.
        Set<Long> excluded = new HashSet<>();
        ArrayDeque<Long> queue = new ArrayDeque<>();
        for (LineMember member : byId.values()) {
            if (!FEMALE_BIO.equals(member.getNodeKind())) continue;
            for (LineMember child : childrenByParent.getOrDefault(member.getId(), List.of())) {
                if (excluded.add(child.getId())) {
                    queue.add(child.getId());
                }
            }
        }
        while (!queue.isEmpty()) {
            Long id = queue.removeFirst();
            for (LineMember child : childrenByParent.getOrDefault(id, List.of())) {
                if (excluded.add(child.getId())) {
                    queue.add(child.getId());
                }
            }
        }
        return excluded;
    }

    /**
     * The override comes from the profile row for the member's kind, keyed by member id. The
     * result is null when there is no row or no saved value, and restore treats that as nothing to
     * restore.
     */
    private Integer readLivingOverride(LineMember member) {
        if ("MALE_DING".equals(member.getNodeKind())) {
            return maleDingRepository.findById(member.getId())
                    .map(LineProfileMaleDing::getIsLivingOverride)
                    .orElse(null);
        }
        if (FEMALE_BIO.equals(member.getNodeKind())) {
            return daughterRepository.findById(member.getId())
                    .map(LineProfileFemaleBioDaughter::getIsLivingOverride)
                    .orElse(null);
        }
        return null;
    }

    private void writeLivingOverride(LineMember member, Integer previousLiving, LocalDateTime now) {
        // A null or 0 flag is stored as 0 and anything else as 1. If the profile row is absent
        // nothing is written, though apply still changes isLiving.
        Integer snapshot = previousLiving == null || previousLiving == 0 ? 0 : 1;
        if ("MALE_DING".equals(member.getNodeKind())) {
            maleDingRepository.findById(member.getId()).ifPresent(row -> {
                row.setIsLivingOverride(snapshot);
                row.setUpdatedAt(now);
                maleDingRepository.save(row);
            });
            return;
        }
        if (FEMALE_BIO.equals(member.getNodeKind())) {
            daughterRepository.findById(member.getId()).ifPresent(row -> {
                row.setIsLivingOverride(snapshot);
                row.setUpdatedAt(now);
                daughterRepository.save(row);
            });
        }
    }

    /**
     * One summary line is logged, followed by one line per affected item, under the same phase
     * tag.
     */
    private void logAffected(String phase, Long lineageId, ChangePlan plan) {
        log.info("[LivingStatusBatch][{}] lineageId={} startMemberId={} status={} gen={}~{} excludeWaiSheng={} affectedCount={}",
                phase, lineageId, plan.startMember().getId(), plan.targetStatus(),
                plan.generationFrom(), plan.generationTo(), plan.excludeWaiSheng(), plan.affectedItems().size());
        for (MemberLivingStatusBatchAffectedItemDto item : plan.affectedItems()) {
            log.info("[LivingStatusBatch][{}] memberId={} name={} gen={} current={} previous={} target={} reason={}",
                    phase, item.getMemberId(), item.getDisplayFullName(), item.getGenerationNo(),
                    item.getCurrentIsLiving(), item.getPreviousIsLiving(), item.getTargetIsLiving(), item.getReason());
        }
    }

    private MemberLivingStatusBatchResultDto toResult(ChangePlan plan, int appliedCount, List<Long> updatedMemberIds) {
        // The message is set only when there is nothing to change.
        String message = plan.affectedItems().isEmpty() ? "无需修改" : null;
        return MemberLivingStatusBatchResultDto.builder()
                .affectedCount(plan.affectedItems().size())
                .appliedCount(appliedCount)
                .targetStatus(plan.targetStatus())
                .resolvedGenerationFrom(plan.generationFrom())
                .resolvedGenerationTo(plan.generationTo())
                .message(message)
                .updatedMemberIds(updatedMemberIds)
                .affectedItems(plan.affectedItems())
                .build();
    }

    /**
     * The English code is matched case-insensitively and the Chinese label exactly, both after
     * trimming. Example: " Living " becomes living.
     */
    private String normalizeStatus(String status) {
        if (status == null || status.isBlank()) {
            throw new IllegalArgumentException("请选择调整后的生殁状态");
        }
        String s = status.trim().toLowerCase();
        if ("在世".equals(status.trim()) || STATUS_LIVING.equals(s)) return STATUS_LIVING;
        if ("已故".equals(status.trim()) || STATUS_DECEASED.equals(s)) return STATUS_DECEASED;
        if ("恢复至上一次状态".equals(status.trim()) || STATUS_RESTORE.equals(s)) return STATUS_RESTORE;
        throw new IllegalArgumentException("不支持的生殁状态: " + status);
    }

    private static String statusLabel(String status) {
        // The default branch is reached only for a value outside the three statuses.
        return switch (status) {
            case STATUS_LIVING -> "在世";
            case STATUS_DECEASED -> "已故";
            case STATUS_RESTORE -> "恢复至上一次状态";
            default -> status;
        };
    }

    private Map<Long, LineMember> loadClanMemberMap(Long lineageId) {
        // Spring Data derives this query from the method name: this lineage, not deleted, record
        // status "active", ordered by parent id and then sibling sort.
        List<LineMember> members = memberRepository
                .findByLineage_IdAndDeletedAtIsNullAndRecordStatusOrderByParentMemberIdAscSiblingSortAsc(
                        lineageId, "active");
        Map<Long, LineMember> byId = new HashMap<>();
        for (LineMember member : members) {
            if (isClanMember(member.getNodeKind())) {
                byId.put(member.getId(), member);
            }
        }
        return byId;
    }

    private Map<Long, List<LineMember>> buildChildrenMap(Iterable<LineMember> clanMembers) {
        Map<Long, List<LineMember>> map = new HashMap<>();
        for (LineMember member : clanMembers) {
            Long parentId = member.getParentMemberId();
            // Members without a parent are roots and never appear as children. A start member with
            // no parent still serves as the walk's root.
            if (parentId == null) continue;
            map.computeIfAbsent(parentId, k -> new ArrayList<>()).add(member);
        }
        // With nullsLast, children that have no siblingSort come after the sorted ones. List.sort
        // is stable, so among themselves they keep the repository order.
        map.values().forEach(list -> list.sort(Comparator.comparing(LineMember::getSiblingSort,
                Comparator.nullsLast(Integer::compareTo))));
        return map;
    }

    private LineLineage loadLineage(Long lineageId) {
        LineLineage lineage = lineageRepository.findById(lineageId)
                .orElseThrow(() -> new IllegalArgumentException("世系不存在"));
        // An inactive lineage gets the same "世系不存在" error as a missing one.
        if (!"active".equals(lineage.getStatus())) {
            throw new IllegalArgumentException("世系不存在");
        }
        return lineage;
    }

    private static boolean isClanMember(String nodeKind) {
        return CLAN_NODE_KINDS.contains(nodeKind);
    }

    /**
     * memberById is the whole clan map from buildPlan, not just the affected members. apply uses
     * it to find the entities to save.
     */
    private record ChangePlan(
            LineMember startMember,
            String targetStatus,
            int generationFrom,
            int generationTo,
            boolean excludeWaiSheng,
            Map<Long, LineMember> memberById,
            LinkedHashSet<Long> affectedMemberIds,
            List<MemberLivingStatusBatchAffectedItemDto> affectedItems) {
    }
}
