/*
 * Plans and applies a bulk repair of the mother link on clan members (male clan sons and
 * biological daughters), pointing each one whose recorded mother is empty, unknown, or not a wife
 * of its father at the father's first or last wife. preview and apply both build the plan from the
 * request through buildPlan, so apply recomputes from current data rather than reusing a preview
 * result. The plan reads active, non-deleted members of one lineage and the mother ids stored in
 * the two profile tables, optionally limited to a subtree. apply then upserts those profile rows,
 * writes one audit event, and returns the same result shape as preview.
 */
package com.selrebex.genealogy.service;

import com.selrebex.genealogy.audit.AuditEvent;
import com.selrebex.genealogy.audit.AuditLineageContext;
import com.selrebex.genealogy.audit.AuditModules;
import com.selrebex.genealogy.dto.MemberAssociateMotherBatchAffectedItemDto;
import com.selrebex.genealogy.dto.MemberAssociateMotherBatchRequest;
import com.selrebex.genealogy.dto.MemberAssociateMotherBatchResultDto;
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 补全关联母亲：将族丁/亲生女的 motherMemberId 批量设为其父亲的配偶。
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MemberAssociateMotherBatchService {

    private static final String MALE_DING = "MALE_DING";
    private static final String FEMALE_BIO = "FEMALE_BIO";
    private static final String WIFE = "FEMALE_SPOUSE_OF_MALE";
    /**
     * Only these two kinds are treated as children that carry a mother link and as nodes walked
     * for subtree scope.
     */
    private static final Set<String> CLAN_KINDS = Set.of(MALE_DING, FEMALE_BIO);
    private static final String RULE_FIRST = "first";
    private static final String RULE_LAST = "last";
    private static final String SCOPE_ALL = "all";
    private static final String SCOPE_SUBTREE = "subtree";

    private final LineLineageRepository lineageRepository;
    private final LineMemberRepository memberRepository;
    private final LineProfileMaleDingRepository maleDingRepository;
    private final LineProfileFemaleBioDaughterRepository daughterRepository;
    private final SampleFamilyGuard sampleFamilyGuard;
    private final AuditService auditService;
    private final AuditLineageContext auditLineageContext;

    /**
     * Reports appliedCount 0 with an empty updated list; an empty plan comes back with a message
     * rather than an error.
     */
    @Transactional(readOnly = true)
    public MemberAssociateMotherBatchResultDto preview(Long lineageId, MemberAssociateMotherBatchRequest request) {
        ChangePlan plan = buildPlan(lineageId, request);
        logAffected("preview", lineageId, plan);
        return toResult(plan, 0, List.of());
    }

    @Transactional
    public MemberAssociateMotherBatchResultDto apply(Long lineageId, MemberAssociateMotherBatchRequest request) {
        LineLineage lineage = loadLineage(lineageId);
        // The writability check runs before planning, so a protected family fails without reading
        // members.
        sampleFamilyGuard.assertWritable(lineage.getFamily().getId(), SampleFamilyGuard.MSG_MEMBER);
        ChangePlan plan = buildPlan(lineageId, request);
        // Unlike preview, an empty plan is an error here, so no audit event is written for a call
        // that changes nothing.
        if (plan.affectedItems().isEmpty()) {
            throw new IllegalArgumentException("无需修改");
        }
        logAffected("apply", lineageId, plan);
        // One timestamp is shared by every row updated in this call.
        LocalDateTime now = LocalDateTime.now();
        List<Long> updated = new ArrayList<>();
        // A runtime exception from any save rolls back the whole batch under the default rule of
        // the transaction, including rows saved earlier in this loop.
        for (MemberAssociateMotherBatchAffectedItemDto item : plan.affectedItems()) {
            applyOne(item.getMemberId(), item.getNodeKind(), item.getTargetMotherMemberId(), now);
            updated.add(item.getMemberId());
        }
        AuditLineageContext.LineageSnapshot lineageCtx = auditLineageContext.resolve(lineageId);
        auditService.log(AuditEvent.builder()
                .familyId(lineage.getFamily().getId())
                .lineageId(lineageCtx.lineageId())
                .lineageName(lineageCtx.lineageName())
                .moduleCode(AuditModules.MEMBER)
                .action("修改")
                .entityType("member_associate_mother_batch")
                .entityId(lineageId)
                .entityNameSnapshot(lineage.getLineageName())
                .summaryZh("补全关联母亲 " + updated.size() + " 人（" + ruleLabel(plan.rule()) + " / " + scopeLabel(plan.scope()) + "）")
                .build());
        return toResult(plan, updated.size(), updated);
    }

    /**
     * Upserts the profile row keyed by member id: an existing row keeps its createdAt and gets the
     * new mother and updatedAt, while a missing one is created with both timestamps set to now.
     * Every kind other than MALE_DING goes to the daughter table, which means FEMALE_BIO because
     * the plan holds only clan kinds.
     */
    private void applyOne(Long memberId, String nodeKind, Long motherId, LocalDateTime now) {
        if (MALE_DING.equals(nodeKind)) {
            LineProfileMaleDing row = maleDingRepository.findById(memberId).orElseGet(LineProfileMaleDing::new);
            row.setMemberId(memberId);
            row.setMotherMemberId(motherId);
            row.setUpdatedAt(now);
            if (row.getCreatedAt() == null) {
                row.setCreatedAt(now);
            }
            maleDingRepository.save(row);
            return;
        }
        LineProfileFemaleBioDaughter row = daughterRepository.findById(memberId).orElseGet(LineProfileFemaleBioDaughter::new);
        row.setMemberId(memberId);
        row.setMotherMemberId(motherId);
        row.setUpdatedAt(now);
        if (row.getCreatedAt() == null) {
            row.setCreatedAt(now);
        }
        daughterRepository.save(row);
    }

    private ChangePlan buildPlan(Long lineageId, MemberAssociateMotherBatchRequest request) {
        loadLineage(lineageId);
        String rule = normalizeRule(request.getRule());
        String scope = normalizeScope(request.getScope());
        // Members outside this active, non-deleted set are invisible to the plan, so a mother id
        // pointing at one counts as missing.
        List<LineMember> all = memberRepository.findByLineage_IdAndDeletedAtIsNullAndRecordStatusOrderByParentMemberIdAscSiblingSortAsc(
                lineageId, "active");

        Map<Long, LineMember> byId = new HashMap<>();
        Map<Long, List<LineMember>> childrenByParent = new HashMap<>();
        Map<Long, List<LineMember>> wivesByFather = new HashMap<>();
        // byId covers every kind, while childrenByParent holds only clan children and
        // wivesByFather groups wife nodes by the member they are attached to.
        for (LineMember m : all) {
            byId.put(m.getId(), m);
            if (isClan(m.getNodeKind()) && m.getParentMemberId() != null) {
                childrenByParent.computeIfAbsent(m.getParentMemberId(), k -> new ArrayList<>()).add(m);
            }
            if (WIFE.equals(m.getNodeKind()) && m.getAttachedToMemberId() != null) {
                wivesByFather.computeIfAbsent(m.getAttachedToMemberId(), k -> new ArrayList<>()).add(m);
            }
        }
        for (List<LineMember> wives : wivesByFather.values()) {
            // Wives are ordered by siblingSort with null read as 0, then by id; for wives with
            // (sort, id) of (null, 9), (1, 5) and (0, 3) the order is 3, 9, 5, so rule first picks
            // 3 and rule last picks 5.
            wives.sort(Comparator.comparing(
                            (LineMember w) -> w.getSiblingSort() == null ? 0 : w.getSiblingSort(),
                            Comparator.naturalOrder())
                    .thenComparing(LineMember::getId, Comparator.nullsLast(Long::compareTo)));
        }

        Set<Long> scopeIds = null;
        // normalizeScope has already limited scope to all or subtree, so this branch means
        // subtree, which needs a start member that is an active clan member of this lineage.
        if (!SCOPE_ALL.equals(scope)) {
            if (request.getStartMemberId() == null) {
                throw new IllegalArgumentException("请先选中族丁再设置「当前族丁及其后代」");
            }
            LineMember start = byId.get(request.getStartMemberId());
            if (start == null || !isClan(start.getNodeKind())) {
                throw new IllegalArgumentException("起始族丁不存在或不属于当前世系");
            }
            // The set includes the start member itself, so the start's own mother link is checked
            // too.
            scopeIds = collectSubtreeIds(start.getId(), childrenByParent);
        }

        Map<Long, Long> currentMotherByChild = loadCurrentMotherIds(all);
        List<MemberAssociateMotherBatchAffectedItemDto> affected = new ArrayList<>();
        for (LineMember child : all) {
            if (!isClan(child.getNodeKind())) {
                continue;
            }
            if (scopeIds != null && !scopeIds.contains(child.getId())) {
                continue;
            }
            Long fatherId = child.getParentMemberId();
            if (fatherId == null) {
                continue;
            }
            LineMember father = byId.get(fatherId);
            // Children whose parent is absent from the active set or is not a male clan member,
            // such as a daughter's child, are left alone.
            if (father == null || !MALE_DING.equals(father.getNodeKind())) {
                continue;
            }
            List<LineMember> wives = wivesByFather.getOrDefault(fatherId, List.of());
            if (wives.isEmpty()) {
                continue;
            }
            // normalizeRule guarantees rule is first or last, so the else branch is the first
            // rule.
            LineMember targetWife = RULE_LAST.equals(rule) ? wives.get(wives.size() - 1) : wives.get(0);
            Long currentMotherId = currentMotherByChild.get(child.getId());
            // A child whose current mother is already any one of the father's wives gets no reason
            // and is skipped, even when that wife is not the one the rule picks, so existing valid
            // links are never overwritten.
            String reason = needAssociateReason(currentMotherId, wives, byId);
            if (reason == null) {
                continue;
            }
            if (Objects.equals(currentMotherId, targetWife.getId())) {
                continue;
            }
            affected.add(MemberAssociateMotherBatchAffectedItemDto.builder()
                    .memberId(child.getId())
                    .displayFullName(trimToEmpty(child.getDisplayFullName()))
                    .generationNo(child.getGenerationNo())
                    .nodeKind(child.getNodeKind())
                    .fatherMemberId(father.getId())
                    .fatherDisplayFullName(trimToEmpty(father.getDisplayFullName()))
                    .currentMotherMemberId(currentMotherId)
                    .targetMotherMemberId(targetWife.getId())
                    .targetMotherDisplayFullName(trimToEmpty(targetWife.getDisplayFullName()))
                    .reason(reason)
                    .build());
        }
        // Items are ordered by generation, nulls last, then by member id, which is also the order
        // apply writes them in.
        affected.sort(Comparator.comparing(MemberAssociateMotherBatchAffectedItemDto::getGenerationNo,
                        Comparator.nullsLast(Integer::compareTo))
                .thenComparing(MemberAssociateMotherBatchAffectedItemDto::getMemberId,
                        Comparator.nullsLast(Long::compareTo)));
        return new ChangePlan(rule, scope, affected);
    }

    /**
     * Returns empty_mother when no id is stored (including when the child has no profile row),
     * missing_mother when the id is not an active member of this lineage, invalid_mother when that
     * member is not among the father's wives, and null when no change is needed.
     */
    private String needAssociateReason(Long currentMotherId, List<LineMember> wives, Map<Long, LineMember> byId) {
        if (currentMotherId == null) {
            return "empty_mother";
        }
        LineMember mother = byId.get(currentMotherId);
        if (mother == null) {
            return "missing_mother";
        }
        boolean isFatherWife = wives.stream().anyMatch(w -> Objects.equals(w.getId(), currentMotherId));
        if (!isFatherWife) {
            return "invalid_mother";
        }
        return null;
    }

    /**
     * Fetches profile rows for male clan members and daughters in at most two batch queries; a
     * child with no profile row gets no entry and a row with no mother maps to null, and the
     * caller reads both the same way.
     */
    private Map<Long, Long> loadCurrentMotherIds(List<LineMember> all) {
        List<Long> maleIds = new ArrayList<>();
        List<Long> daughterIds = new ArrayList<>();
        for (LineMember m : all) {
            if (MALE_DING.equals(m.getNodeKind())) {
                maleIds.add(m.getId());
            } else if (FEMALE_BIO.equals(m.getNodeKind())) {
                daughterIds.add(m.getId());
            }
        }
        Map<Long, Long> out = new HashMap<>();
        if (!maleIds.isEmpty()) {
            for (LineProfileMaleDing p : maleDingRepository.findAllById(maleIds)) {
                out.put(p.getMemberId(), p.getMotherMemberId());
            }
        }
        if (!daughterIds.isEmpty()) {
            for (LineProfileFemaleBioDaughter p : daughterRepository.findAllById(daughterIds)) {
                out.put(p.getMemberId(), p.getMotherMemberId());
            }
        }
        return out;
    }

    /**
     * Breadth-first walk over clan children; because LinkedHashSet.add reports whether an id is
     * new, each id is queued once, which also ends the walk if parent links ever form a loop.
     */
    private LinkedHashSet<Long> collectSubtreeIds(Long startId, Map<Long, List<LineMember>> childrenByParent) {
        LinkedHashSet<Long> out = new LinkedHashSet<>();
        ArrayDeque<Long> queue = new ArrayDeque<>();
        queue.add(startId);
        out.add(startId);
        while (!queue.isEmpty()) {
            Long id = queue.poll();
            for (LineMember child : childrenByParent.getOrDefault(id, List.of())) {
                if (out.add(child.getId())) {
                    queue.add(child.getId());
                }
            }
        }
        return out;
    }

    /**
     * Trims and lower-cases before matching, so " Last " becomes last; null or any other value
     * throws before any member is read.
     */
    private String normalizeRule(String raw) {
        String v = raw == null ? "" : raw.trim().toLowerCase();
        if (!RULE_FIRST.equals(v) && !RULE_LAST.equals(v)) {
            throw new IllegalArgumentException("补全规则无效");
        }
        return v;
    }

    private String normalizeScope(String raw) {
        String v = raw == null ? "" : raw.trim().toLowerCase();
        if (!SCOPE_ALL.equals(v) && !SCOPE_SUBTREE.equals(v)) {
            throw new IllegalArgumentException("应用范围无效");
        }
        return v;
    }

    private boolean isClan(String nodeKind) {
        return nodeKind != null && CLAN_KINDS.contains(nodeKind);
    }

    private LineLineage loadLineage(Long lineageId) {
        return lineageRepository.findById(lineageId)
                .orElseThrow(() -> new IllegalArgumentException("世系不存在"));
    }

    /**
     * Used only in the audit summary; any value other than last reads as first, matching the
     * already normalized input.
     */
    private String ruleLabel(String rule) {
        return RULE_LAST.equals(rule) ? "末位配偶" : "首位配偶";
    }

    private String scopeLabel(String scope) {
        return SCOPE_SUBTREE.equals(scope) ? "当前族丁及其后代" : "全部";
    }

    private String trimToEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * affectedCount counts planned items while appliedCount counts rows written, and the two are
     * equal after a successful apply.
     */
    private MemberAssociateMotherBatchResultDto toResult(
            ChangePlan plan, int appliedCount, List<Long> updatedIds) {
        return MemberAssociateMotherBatchResultDto.builder()
                .affectedCount(plan.affectedItems().size())
                .appliedCount(appliedCount)
                .rule(plan.rule())
                .scope(plan.scope())
                .message(plan.affectedItems().isEmpty() ? "无需修改" : null)
                .updatedMemberIds(updatedIds)
                .affectedItems(plan.affectedItems())
                .build();
    }

    /**
     * Logs only the mode, parameters and item count, not member ids.
     */
    private void logAffected(String mode, Long lineageId, ChangePlan plan) {
        log.info("[AssociateMotherBatch] {} lineageId={} rule={} scope={} affected={}",
                mode, lineageId, plan.rule(), plan.scope(), plan.affectedItems().size());
    }

    /**
     * Carries the normalized rule and scope with the sorted items, so the result and the audit
     * summary report the values actually used.
     */
    private record ChangePlan(
            String rule,
            String scope,
            List<MemberAssociateMotherBatchAffectedItemDto> affectedItems
    ) {
    }
}
