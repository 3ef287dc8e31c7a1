/*
 * Changes the generation number of one clan member in a lineage and, depending on the chosen
 * scope, of that member's descendants. Both preview and apply call buildPlan. buildPlan loads the
 * lineage's active clan members, finds the root member and computes the shift. It then walks the
 * parent-to-child links breadth-first to collect the affected ids. preview returns the plan
 * without writing anything. apply shifts each affected member's generation by the same delta,
 * saves them and writes one audit event.
 */
package com.selrebex.genealogy.service;

import com.selrebex.genealogy.audit.AuditEvent;
import com.selrebex.genealogy.audit.AuditLineageContext;
import com.selrebex.genealogy.audit.AuditModules;
import com.selrebex.genealogy.dto.MemberGenerationAdjustRequest;
import com.selrebex.genealogy.dto.MemberGenerationAdjustResultDto;
import com.selrebex.genealogy.entity.LineLineage;
import com.selrebex.genealogy.entity.LineMember;
import com.selrebex.genealogy.repository.LineLineageRepository;
import com.selrebex.genealogy.repository.LineMemberRepository;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class MemberGenerationAdjustService {

    /**
     * Only these node kinds count as clan members; rows of any other kind are dropped when members
     * are loaded and are never traversed.
     */
    private static final Set<String> CLAN_NODE_KINDS = Set.of("MALE_DING", "FEMALE_BIO");
    private static final String SCOPE_SELF = "self";
    /**
     * Internal scope codes; normalizeScope maps both these codes and their display labels onto
     * them.
     */
    private static final String SCOPE_SELF_AND_DESCENDANTS = "self_and_descendants";
    private static final String SCOPE_EXCLUDE_BREAK = "self_and_descendants_exclude_break";
    private static final String BREAK_RELATION_TEXT = "无(断代)";

    private final LineLineageRepository lineageRepository;
    private final LineMemberRepository memberRepository;
    private final MemberProfileLoader profileLoader;
    private final SampleFamilyGuard sampleFamilyGuard;
    private final AuditService auditService;
    private final AuditLineageContext auditLineageContext;

    @Transactional(readOnly = true)
    public MemberGenerationAdjustResultDto preview(Long lineageId, MemberGenerationAdjustRequest request) {
        // Passing false lets an empty affected set through, so a preview of a no-op or empty
        // change returns counts instead of throwing.
        AdjustPlan plan = buildPlan(lineageId, request, false);
        return toResult(plan, 0, List.of());
    }

    @Transactional
    public MemberGenerationAdjustResultDto apply(Long lineageId, MemberGenerationAdjustRequest request) {
        LineLineage lineage = loadLineage(lineageId);
        // Write guard runs before any planning, so a non-writable family fails before members are
        // loaded.
        sampleFamilyGuard.assertWritable(lineage.getFamily().getId(), SampleFamilyGuard.MSG_MEMBER);

        AdjustPlan plan = buildPlan(lineageId, request, true);
        // A zero shift is rejected on apply, while preview reports it through the result message
        // instead.
        if (plan.delta() == 0) {
            throw new IllegalArgumentException("无需调整");
        }

        List<LineMember> toUpdate = new ArrayList<>();
        for (Long memberId : plan.affectedMemberIds()) {
            LineMember member = plan.memberById().get(memberId);
            if (member == null) {
                continue;
            }
            Integer current = member.getGenerationNo();
            // A missing generation is treated as 1, matching how the root's current generation is
            // read in buildPlan.
            int base = current == null ? 1 : current;
            // Every affected member moves by the same delta; for example, root 5 to 3 gives delta
            // -2, so a child at 6 becomes 4.
            member.setGenerationNo(base + plan.delta());
            toUpdate.add(member);
        }
        memberRepository.saveAll(toUpdate);

        AuditLineageContext.LineageSnapshot lineageCtx = auditLineageContext.resolve(lineageId);
        auditService.log(AuditEvent.builder()
                .familyId(lineage.getFamily().getId())
                .lineageId(lineageCtx.lineageId())
                .lineageName(lineageCtx.lineageName())
                .moduleCode(AuditModules.MEMBER)
                .action("修改")
                .entityType("member_generation_adjust")
                .entityId(plan.rootMember().getId())
                .entityNameSnapshot(plan.rootMember().getDisplayFullName())
                .summaryZh("调整世数 " + plan.affectedMemberIds().size() + " 人（"
                        + plan.currentGenerationNo() + "世→" + plan.newGenerationNo() + "世）")
                .build());

        // appliedCount counts only members found in memberById, so it can be smaller than
        // affectedCount.
        return toResult(plan, toUpdate.size(), plan.affectedMemberIds().stream().toList());
    }

    private AdjustPlan buildPlan(Long lineageId, MemberGenerationAdjustRequest request, boolean forApply) {
        if (request.getMemberId() == null) {
            throw new IllegalArgumentException("请选择要调整的族丁");
        }
        if (request.getNewGenerationNo() == null || request.getNewGenerationNo() < 1) {
            throw new IllegalArgumentException("新世数不能小于 1");
        }
        String scope = normalizeScope(request.getScope());
        // Called only for its existence and active-status check; the loaded lineage is not used
        // here.
        loadLineage(lineageId);
        Map<Long, LineMember> clanById = loadClanMemberMap(lineageId);
        LineMember root = clanById.get(request.getMemberId());
        // The root must be an active clan member of this lineage, because clanById holds nothing
        // else.
        if (root == null || !isClanMember(root.getNodeKind())) {
            throw new IllegalArgumentException("请选择族丁树中的族丁节点");
        }

        // Delta is measured from the stored generation, or from 1 when none is stored; for
        // example, 4 to 7 gives delta 3.
        int currentGen = root.getGenerationNo() == null ? 1 : root.getGenerationNo();
        int newGen = request.getNewGenerationNo();
        int delta = newGen - currentGen;
        if (delta == 0) {
            // Returns early with an empty affected set, so no children map or profiles are built
            // for a no-op.
            return new AdjustPlan(root, currentGen, newGen, delta, scope, clanById, new LinkedHashSet<>());
        }

        Map<Long, List<LineMember>> childrenByParent = buildChildrenMap(clanById.values());
        Map<Long, Map<String, Object>> profiles = Map.of();
        // Profiles are loaded only for the break-excluding scope, since only isBreakEdge reads
        // them.
        if (SCOPE_EXCLUDE_BREAK.equals(scope)) {
            profiles = profileLoader.loadProfiles(new ArrayList<>(clanById.values()));
        }

        LinkedHashSet<Long> affected = collectAffectedMemberIds(
                root, delta, scope, childrenByParent, clanById, profiles);
        // Guards apply against an empty set; with a nonzero delta the root is always added, so
        // this rarely triggers.
        if (forApply && affected.isEmpty()) {
            throw new IllegalArgumentException("没有可调整的族丁");
        }

        return new AdjustPlan(root, currentGen, newGen, delta, scope, clanById, affected);
    }

    private LinkedHashSet<Long> collectAffectedMemberIds(
            LineMember root,
            int delta,
            String scope,
            Map<Long, List<LineMember>> childrenByParent,
            Map<Long, LineMember> clanById,
            Map<Long, Map<String, Object>> profiles) {
        LinkedHashSet<Long> affected = new LinkedHashSet<>();
        if (delta == 0) {
            return affected;
        }
        // The root is always included first, so iteration order starts with it and then follows
        // breadth-first levels.
        affected.add(root.getId());
        if (SCOPE_SELF.equals(scope)) {
            return affected;
        }

        // Breadth-first walk, in siblingSort order within each parent, over children built from
        // the same clan map.
        ArrayDeque<Long> queue = new ArrayDeque<>();
        queue.add(root.getId());
        while (!queue.isEmpty()) {
            Long parentId = queue.removeFirst();
            LineMember parent = clanById.get(parentId);
            if (parent == null) {
                continue;
            }
            List<LineMember> children = childrenByParent.getOrDefault(parentId, List.of());
            for (LineMember child : children) {
                if (!isClanMember(child.getNodeKind())) {
                    continue;
                }
                // Skipping a break edge also skips that child's whole subtree, because the child
                // is never queued.
                if (SCOPE_EXCLUDE_BREAK.equals(scope) && isBreakEdge(parent, child, profiles)) {
                    continue;
                }
                // add returns false for an id already collected, so a repeated id, such as one
                // from a cycle of parent links, is not queued again and the loop ends.
                if (!affected.add(child.getId())) {
                    continue;
                }
                queue.add(child.getId());
            }
        }
        return affected;
    }

    // A parent-child link counts as a break when the child's birth relation marks it, or when the generations are not consecutive.
    private boolean isBreakEdge(LineMember parent, LineMember child, Map<Long, Map<String, Object>> profiles) {
        // Members with no loaded profile get an empty map, so only the generation check can mark
        // their edge.
        Map<String, Object> childProfile = profiles.getOrDefault(child.getId(), Map.of());
        String relation = stringValue(childProfile.get("birthRelationText"));
        if (BREAK_RELATION_TEXT.equals(relation)) {
            return true;
        }
        Integer parentGen = parent.getGenerationNo();
        Integer childGen = child.getGenerationNo();
        // Uses the stored generations before any shift, since the plan is built before apply
        // updates them; for example, parent 5 and child 8 gives 6 != 8, which is a break, while a
        // missing value on either side is not a break.
        return parentGen != null && childGen != null && parentGen + 1 != childGen;
    }

    /**
     * updatedMemberIds is empty for preview; the message is set only when delta is zero.
     */
    private MemberGenerationAdjustResultDto toResult(AdjustPlan plan, int appliedCount, List<Long> updatedMemberIds) {
        String message = null;
        if (plan.delta() == 0) {
            message = "无需调整";
        }
        return MemberGenerationAdjustResultDto.builder()
                .affectedCount(plan.affectedMemberIds().size())
                .appliedCount(appliedCount)
                .delta(plan.delta())
                .currentGenerationNo(plan.currentGenerationNo())
                .newGenerationNo(plan.newGenerationNo())
                .message(message)
                .updatedMemberIds(updatedMemberIds)
                .build();
    }

    /**
     * A null or unknown scope is rejected, and surrounding whitespace is ignored before matching.
     */
    private String normalizeScope(String scope) {
        if (scope == null) {
            throw new IllegalArgumentException("请选择调整范围");
        }
        String normalized = scope.trim();
        if ("仅自己".equals(normalized) || SCOPE_SELF.equals(normalized)) {
            return SCOPE_SELF;
        }
        if ("自己及全部后代".equals(normalized) || SCOPE_SELF_AND_DESCENDANTS.equals(normalized)) {
            return SCOPE_SELF_AND_DESCENDANTS;
        }
        if ("自己及后代(不含断代后的子孙)".equals(normalized) || SCOPE_EXCLUDE_BREAK.equals(normalized)) {
            return SCOPE_EXCLUDE_BREAK;
        }
        throw new IllegalArgumentException("不支持的调整范围: " + scope);
    }

    /**
     * Repository query already limits rows to non-deleted members with an active record status in
     * this lineage; this loop keeps only clan node kinds.
     */
    private Map<Long, LineMember> loadClanMemberMap(Long lineageId) {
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

    /**
     * Members whose parent id is null are roots of the tree and appear in no child list.
     */
    private Map<Long, List<LineMember>> buildChildrenMap(Iterable<LineMember> clanMembers) {
        Map<Long, List<LineMember>> map = new HashMap<>();
        for (LineMember member : clanMembers) {
            Long parentId = member.getParentMemberId();
            if (parentId != null) {
                map.computeIfAbsent(parentId, k -> new ArrayList<>()).add(member);
            }
        }
        // Child lists are sorted by siblingSort, with nulls last, so traversal and affected-id
        // order follow sibling order.
        map.values().forEach(list -> list.sort(
                Comparator.comparing(LineMember::getSiblingSort,
                        Comparator.nullsLast(Integer::compareTo))));
        return map;
    }

    /**
     * A missing lineage and an inactive one raise the same error, so callers cannot tell them
     * apart.
     */
    private LineLineage loadLineage(Long lineageId) {
        LineLineage lineage = lineageRepository.findById(lineageId)
                .orElseThrow(() -> new IllegalArgumentException("世系不存在"));
        if (!"active".equals(lineage.getStatus())) {
            throw new IllegalArgumentException("世系不存在");
        }
        return lineage;
    }

    private static boolean isClanMember(String nodeKind) {
        return CLAN_NODE_KINDS.contains(nodeKind);
    }

    /**
     * Null becomes an empty string, and other values are trimmed, so spacing around the break
     * relation text still matches.
     */
    private static String stringValue(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }

    /**
     * Carries everything toResult and apply need. memberById is the full clan map, not just the
     * affected members.
     */
    private record AdjustPlan(
            LineMember rootMember,
            int currentGenerationNo,
            int newGenerationNo,
            int delta,
            String scope,
            Map<Long, LineMember> memberById,
            LinkedHashSet<Long> affectedMemberIds) {
    }
}
