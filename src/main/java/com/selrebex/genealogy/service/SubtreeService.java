/*
 * Copies or moves a genealogy subtree, meaning a tree-node member with its attached spouses and
 * all tree-node descendants, under another tree node in the same lineage. Both public operations
 * first check that the source family is writable. They then call preparePaste, which loads every
 * active member of the lineage once and builds lookup maps, a parent-before-child member list and
 * the next free sibling slot under the target. Copy creates new member rows and profile rows in
 * that order and uses an old-to-new id map to rewire parent, attachment and father/mother
 * references. Move keeps the ids, re-parents the root, recomputes generations breadth-first and
 * updates the root's profile father. Each operation ends with an audit entry.
 */
package com.selrebex.genealogy.service;

import com.selrebex.genealogy.audit.AuditEvent;
import com.selrebex.genealogy.audit.AuditLineageContext;
import com.selrebex.genealogy.audit.AuditModules;
import com.selrebex.genealogy.entity.LineMember;
import com.selrebex.genealogy.entity.LineProfileFemaleBioDaughter;
import com.selrebex.genealogy.entity.LineProfileFemaleSpouseOfMale;
import com.selrebex.genealogy.entity.LineProfileMaleDing;
import com.selrebex.genealogy.entity.LineProfileSonInLaw;
import com.selrebex.genealogy.repository.LineMemberRepository;
import com.selrebex.genealogy.repository.LineProfileFemaleBioDaughterRepository;
import com.selrebex.genealogy.repository.LineProfileFemaleSpouseOfMaleRepository;
import com.selrebex.genealogy.repository.LineProfileMaleDingRepository;
import com.selrebex.genealogy.repository.LineProfileSonInLawRepository;

import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** 树节点子树复制/移动。 */
@Service
@RequiredArgsConstructor
public class SubtreeService {

    private final LineMemberRepository memberRepository;
    private final LineProfileMaleDingRepository maleDingRepository;
    private final LineProfileFemaleSpouseOfMaleRepository spouseRepository;
    private final LineProfileFemaleBioDaughterRepository daughterRepository;
    private final LineProfileSonInLawRepository sonInLawRepository;
    private final SampleFamilyGuard sampleFamilyGuard;
    private final AuditService auditService;
    private final AuditLineageContext auditLineageContext;
    private final MembershipQuota membershipQuota;

    /** 复制整棵子树到 targetParentId 下，返回新根成员 id。 */
    @Transactional
    public Long copySubtree(Long sourceRootId, Long targetParentId) {
        // The writability check runs before any validation or loading of the subtree, so a
        // read-only family is rejected even when the other arguments are invalid.
        assertSubtreeWritable(sourceRootId);
        var ctx = preparePaste(sourceRootId, targetParentId);
        LineMember targetParent = ctx.byId().get(targetParentId);
        if (targetParent != null) {
            // The quota is charged for every row that will be created, spouses included. For
            // example, a root with one spouse and two childless, unmarried sons counts as 4.
            membershipQuota.assertCanAddPeople(targetParent.getFamilyId(), ctx.subtreeOrdered().size());
        }
        // idMap maps old member id to new member id, and newGenById maps old member id to the new
        // generation. cloneMemberShell reads both for rows that come later in the list.
        Map<Long, Long> idMap = new HashMap<>();
        Map<Long, Integer> newGenById = new HashMap<>();
        LocalDateTime now = LocalDateTime.now();
        Long newRootId = null;

        // subtreeOrdered puts each parent before its children and each husband before his spouses,
        // so the id and generation lookups for a row always find entries already written in this
        // loop.
        for (LineMember old : ctx.subtreeOrdered()) {
            LineMember created = cloneMemberShell(old, ctx, idMap, newGenById, now);
            // The row is saved before its id is read, so the id recorded in idMap is the one later
            // rows store as their parent or attachment reference.
            memberRepository.save(created);
            idMap.put(old.getId(), created.getId());
            newGenById.put(old.getId(), created.getGenerationNo());
            // preparePaste ensures the source root is a tree node, and collectSubtreeOrdered lists
            // it first, so newRootId is set on the first pass.
            if (old.getId().equals(sourceRootId)) {
                newRootId = created.getId();
            }
            // The profile is cloned after the member row exists, because the profile is keyed by
            // the new member id.
            cloneProfile(old, created.getId(), ctx, idMap, now);
        }
        // The audit entry names the source root, not the new copy.
        logSubtreeAudit("复制", ctx.byId().get(sourceRootId));
        return newRootId;
    }

    /** 移动子树到 targetParentId 下（根 id 不变）。 */
    @Transactional
    public void moveSubtree(Long sourceRootId, Long targetParentId) {
        assertSubtreeWritable(sourceRootId);
        var ctx = preparePaste(sourceRootId, targetParentId);
        LocalDateTime now = LocalDateTime.now();

        LineMember sourceRoot = ctx.byId().get(sourceRootId);
        // A target with no generation counts as generation 1 (see generationOf), so the moved root
        // becomes generation 2.
        int targetGen = generationOf(ctx.byId().get(targetParentId));
        int newRootGen = targetGen + 1;

        sourceRoot.setParentMemberId(targetParentId);
        // The root is appended after the target's existing tree-node children. Its old siblingSort
        // is not kept.
        sourceRoot.setSiblingSort(ctx.nextSiblingSort());
        sourceRoot.setGenerationNo(newRootGen);
        sourceRoot.setUpdatedAt(now);

        // genById holds each tree node's new generation so that its children and spouses can be
        // derived from it. Example: with the target at generation 3, the root becomes 4, its
        // spouses stay at 4 and its sons become 5.
        Map<Long, Integer> genById = new HashMap<>();
        genById.put(sourceRootId, newRootGen);

        Deque<Long> queue = new ArrayDeque<>();
        queue.add(sourceRootId);
        // Tree nodes collected for the subtree get new generations, and each one's attached
        // spouses take the same generation as their husband.
        Set<Long> subtreeIds = ctx.subtreeIds();

        while (!queue.isEmpty()) {
            Long parentId = queue.poll();
            int parentGen = genById.get(parentId);
            // Spouses are only updated, never queued, because descendants hang off tree nodes
            // only.
            for (LineMember spouse : ctx.spousesByAttach().getOrDefault(parentId, List.of())) {
                spouse.setGenerationNo(parentGen);
                spouse.setUpdatedAt(now);
            }
            List<LineMember> children = ctx.childrenByParent().getOrDefault(parentId, List.of());
            for (LineMember child : children) {
                if (!isTreeNode(child)) {
                    continue;
                }
                // Children outside subtreeIds are skipped, so generations are never rewritten
                // beyond the set that preparePaste collected.
                if (!subtreeIds.contains(child.getId())) {
                    continue;
                }
                child.setGenerationNo(parentGen + 1);
                child.setUpdatedAt(now);
                genById.put(child.getId(), parentGen + 1);
                queue.add(child.getId());
            }
        }

        // The entities in subtreeOrdered are the same instances changed above, so one saveAll
        // persists the root, the descendants and the spouses.
        memberRepository.saveAll(ctx.subtreeOrdered());
        // Only the root's profile father changes. Deeper descendants keep their original parents,
        // so their profile references are still valid.
        remapFatherMemberId(sourceRoot, targetParentId, now);
        logSubtreeAudit("移动", sourceRoot);
    }

    /**
     * A null root writes nothing. The action word is also placed into the Chinese summary text.
     */
    private void logSubtreeAudit(String action, LineMember root) {
        if (root == null) {
            return;
        }
        AuditLineageContext.LineageSnapshot lineageCtx = auditLineageContext.fromMember(root);
        String name = root.getDisplayFullName();
        auditService.log(AuditEvent.builder()
                .familyId(root.getFamilyId())
                .lineageId(lineageCtx.lineageId())
                .lineageName(lineageCtx.lineageName())
                .moduleCode(AuditModules.MEMBER).action(action).entityType("member_subtree").entityId(root.getId())
                .entityNameSnapshot(name)
                .summaryZh(action + " 族丁子树 " + name)
                .build());
    }

    private PasteContext preparePaste(Long sourceRootId, Long targetParentId) {
        // These checks run before any loading, so a null id or a paste onto itself fails fast.
        if (sourceRootId == null || targetParentId == null) {
            throw new IllegalArgumentException("源节点与目标节点不能为空");
        }
        if (sourceRootId.equals(targetParentId)) {
            throw new IllegalArgumentException("不能粘贴到自身");
        }

        LineMember sourceRoot = loadActiveMember(sourceRootId);
        LineMember targetParent = loadActiveMember(targetParentId);
        if (!isTreeNode(sourceRoot)) {
            throw new IllegalArgumentException("仅支持复制或移动树节点族丁");
        }
        if (!isTreeNode(targetParent)) {
            throw new IllegalArgumentException("目标必须是可挂子女的树节点族丁");
        }
        // Lineages are compared by id, so a copy or move never crosses lineages.
        if (!sourceRoot.getLineage().getId().equals(targetParent.getLineage().getId())) {
            throw new IllegalArgumentException("源节点与目标节点须在同一世系");
        }

        // Only active, non-deleted members of the source lineage are loaded. Every later lookup
        // and subtree walk runs on this snapshot.
        List<LineMember> all = memberRepository
                .findByLineage_IdAndDeletedAtIsNullAndRecordStatusOrderByParentMemberIdAscSiblingSortAsc(
                        sourceRoot.getLineage().getId(), "active");
        Map<Long, LineMember> byId = all.stream().collect(Collectors.toMap(LineMember::getId, Function.identity()));
        Map<Long, List<LineMember>> childrenByParent = groupChildren(all);
        Map<Long, List<LineMember>> spousesByAttach = groupSpouses(all);
        List<LineMember> subtreeOrdered = collectSubtreeOrdered(sourceRootId, byId, childrenByParent, spousesByAttach);
        // Rejecting a target inside the subtree stops a move from creating a cycle, for example
        // moving a grandfather under his own grandson.
        Set<Long> subtreeIds = subtreeOrdered.stream().map(LineMember::getId).collect(Collectors.toCollection(HashSet::new));
        if (subtreeIds.contains(targetParentId)) {
            throw new IllegalArgumentException("不能粘贴到自身或子节点下");
        }

        // The next sort value is the highest siblingSort among the target's tree-node children
        // plus one, with null counted as 0. Sorts 0, 2 and 5 give 6. With no children, orElse(-1)
        // gives 0.
        int nextSiblingSort = childrenByParent.getOrDefault(targetParentId, List.of()).stream()
                .filter(SubtreeService::isTreeNode)
                .mapToInt(m -> m.getSiblingSort() == null ? 0 : m.getSiblingSort())
                .max()
                .orElse(-1) + 1;

        return new PasteContext(sourceRootId, targetParentId, subtreeOrdered, subtreeIds, byId, childrenByParent, spousesByAttach,
                nextSiblingSort);
    }

    /**
     * The family is read from the source root, and loadActiveMember rejects a missing or inactive
     * source before the guard runs.
     */
    private void assertSubtreeWritable(Long sourceRootMemberId) {
        LineMember sourceRoot = loadActiveMember(sourceRootMemberId);
        sampleFamilyGuard.assertWritable(sourceRoot.getFamilyId(), SampleFamilyGuard.MSG_MEMBER);
    }

    private LineMember loadActiveMember(Long id) {
        LineMember m = memberRepository.findById(id).orElseThrow(() -> new IllegalArgumentException("族丁不存在"));
        // A soft-deleted or non-active member is reported the same way as a missing one.
        if (m.getDeletedAt() != null || !"active".equals(m.getRecordStatus())) {
            throw new IllegalArgumentException("族丁不存在");
        }
        return m;
    }

    /**
     * Only these two kinds can have children. All subtree walks, and both the source and target
     * checks, depend on this test.
     */
    private static boolean isTreeNode(LineMember m) {
        return "MALE_DING".equals(m.getNodeKind()) || "FEMALE_BIO".equals(m.getNodeKind());
    }

    /**
     * A spouse must have both the spouse node kind and the spouse attachment role. A member that
     * matches only one of them is not treated as a spouse.
     */
    private static boolean isSpouseNode(LineMember m) {
        return "FEMALE_SPOUSE_OF_MALE".equals(m.getNodeKind())
                && "SPOUSE_OF_MALE".equals(m.getAttachmentRole());
    }

    /**
     * Members are grouped by parentMemberId whatever their kind, so callers must filter out
     * non-tree children themselves. Top-level members with no parent are left out.
     */
    private static Map<Long, List<LineMember>> groupChildren(List<LineMember> all) {
        Map<Long, List<LineMember>> map = new HashMap<>();
        for (LineMember m : all) {
            if (m.getParentMemberId() == null) {
                continue;
            }
            map.computeIfAbsent(m.getParentMemberId(), k -> new ArrayList<>()).add(m);
        }
        for (List<LineMember> children : map.values()) {
            // A null siblingSort sorts as 0. List.sort is stable, so ties keep the repository
            // query order.
            children.sort((a, b) -> Integer.compare(
                    a.getSiblingSort() == null ? 0 : a.getSiblingSort(),
                    b.getSiblingSort() == null ? 0 : b.getSiblingSort()));
        }
        return map;
    }

    /**
     * Only real spouse nodes that have an attachment target are grouped, keyed by the member they
     * are attached to. They are ordered the same way as children.
     */
    private static Map<Long, List<LineMember>> groupSpouses(List<LineMember> all) {
        Map<Long, List<LineMember>> map = new HashMap<>();
        for (LineMember m : all) {
            if (!isSpouseNode(m) || m.getAttachedToMemberId() == null) {
                continue;
            }
            map.computeIfAbsent(m.getAttachedToMemberId(), k -> new ArrayList<>()).add(m);
        }
        for (List<LineMember> spouses : map.values()) {
            spouses.sort((a, b) -> Integer.compare(
                    a.getSiblingSort() == null ? 0 : a.getSiblingSort(),
                    b.getSiblingSort() == null ? 0 : b.getSiblingSort()));
        }
        return map;
    }

    /**
     * Walks breadth-first from rootId and emits each tree node followed at once by its spouses.
     * For a root A with spouse S and sons B and C, the order is A, S, B, C, then B's spouses, and
     * so on. The visited set keeps an id that appears twice in the parent data from being emitted
     * twice. Non-tree children and ids missing from byId are dropped.
     */
    private static List<LineMember> collectSubtreeOrdered(
            Long rootId,
            Map<Long, LineMember> byId,
            Map<Long, List<LineMember>> childrenByParent,
            Map<Long, List<LineMember>> spousesByAttach) {
        List<LineMember> ordered = new ArrayList<>();
        Deque<Long> queue = new ArrayDeque<>();
        Set<Long> visitedTree = new HashSet<>();
        queue.add(rootId);
        while (!queue.isEmpty()) {
            Long treeId = queue.poll();
            if (!visitedTree.add(treeId)) {
                continue;
            }
            LineMember treeNode = byId.get(treeId);
            if (treeNode == null || !isTreeNode(treeNode)) {
                continue;
            }
            ordered.add(treeNode);
            for (LineMember spouse : spousesByAttach.getOrDefault(treeId, List.of())) {
                ordered.add(spouse);
            }
            for (LineMember child : childrenByParent.getOrDefault(treeId, List.of())) {
                if (isTreeNode(child)) {
                    queue.add(child.getId());
                }
            }
        }
        return ordered;
    }

    /**
     * Builds an unsaved member row for one old row and chooses the parent or attachment, the sort
     * and the generation from the paste context and from the rows already copied. Copies are
     * always active and not deleted, and both timestamps are set to now.
     */
    private LineMember cloneMemberShell(LineMember old, PasteContext ctx, Map<Long, Long> idMap,
            Map<Long, Integer> newGenById, LocalDateTime now) {
        LineMember copy = new LineMember();
        copy.setFamilyId(old.getFamilyId());
        copy.setLineage(old.getLineage());
        copy.setNodeKind(old.getNodeKind());
        copy.setGenderCodeId(old.getGenderCodeId());
        copy.setDisplaySurname(old.getDisplaySurname());
        copy.setDisplayGiven(old.getDisplayGiven());
        copy.setDisplayFullName(old.getDisplayFullName());
        copy.setIsLiving(old.getIsLiving());
        copy.setRecordStatus("active");
        copy.setDeletedAt(null);
        copy.setCreatedAt(now);
        copy.setUpdatedAt(now);

        if (isTreeNode(old)) {
            // The copied root is placed under the original target parent, in the next free sibling
            // slot, one generation below the target.
            if (old.getId().equals(ctx.sourceRootId())) {
                copy.setParentMemberId(ctx.targetParentId());
                copy.setSiblingSort(ctx.nextSiblingSort());
                copy.setGenerationNo(generationOf(ctx.byId().get(ctx.targetParentId())) + 1);
            } else {
                // The parent was copied earlier in breadth-first order, so idMap already holds its
                // new id.
                copy.setParentMemberId(idMap.get(old.getParentMemberId()));
                copy.setSiblingSort(old.getSiblingSort());
                LineMember parent = ctx.byId().get(old.getParentMemberId());
                // 世代跟随已复制的新父节点
                Integer parentGen = newGenById.get(old.getParentMemberId());
                // If no new generation is recorded for the parent, the original parent's
                // generation from the snapshot is used instead.
                copy.setGenerationNo((parentGen != null ? parentGen : generationOf(parent)) + 1);
            }
            // Tree nodes carry no attachment. Spouse rows below get the opposite shape: no parent,
            // only an attachment.
            copy.setAttachedToMemberId(null);
            copy.setAttachmentRole(null);
        } else {
            copy.setParentMemberId(null);
            // The husband always comes before his spouses in the list, so this resolves to the
            // copied husband.
            copy.setAttachedToMemberId(idMap.get(old.getAttachedToMemberId()));
            copy.setAttachmentRole(old.getAttachmentRole());
            copy.setSiblingSort(old.getSiblingSort());
            // The generation follows the copied husband, whose new generation is already known.
            copy.setGenerationNo(newGenById.get(old.getAttachedToMemberId()));
        }
        return copy;
    }

    /**
     * Looks up the old member's kind-specific profile by the old id and writes a new profile under
     * newMemberId. If the old member has no profile, nothing is written.
     */
    private void cloneProfile(LineMember old, Long newMemberId, PasteContext ctx, Map<Long, Long> idMap, LocalDateTime now) {
        switch (old.getNodeKind()) {
            case "MALE_DING" -> maleDingRepository.findById(old.getId()).ifPresent(src -> {
                LineProfileMaleDing dst = new LineProfileMaleDing();
                dst.setMemberId(newMemberId);
                dst.setAvatarAssetId(src.getAvatarAssetId());
                dst.setSurname(src.getSurname());
                dst.setGivenName(src.getGivenName());
                dst.setZi(src.getZi());
                dst.setHao(src.getHao());
                dst.setLineageRankText(src.getLineageRankText());
                dst.setBirthOrderLabel(src.getBirthOrderLabel());
                dst.setCommonName(src.getCommonName());
                dst.setBirthDate(src.getBirthDate());
                dst.setBirthPlace(src.getBirthPlace());
                dst.setSchool(src.getSchool());
                dst.setEducationText(src.getEducationText());
                dst.setWorkUnit(src.getWorkUnit());
                dst.setPositionTitle(src.getPositionTitle());
                dst.setDeathDate(src.getDeathDate());
                dst.setAgeAtDeath(src.getAgeAtDeath());
                dst.setBurialPlace(src.getBurialPlace());
                dst.setPraise(src.getPraise());
                dst.setAncestralHome(src.getAncestralHome());
                dst.setCurrentResidence(src.getCurrentResidence());
                dst.setPhone(src.getPhone());
                dst.setWechat(src.getWechat());
                dst.setIntro(src.getIntro());
                dst.setMaritalCodeId(src.getMaritalCodeId());
                // The copied root's father becomes the target parent. For any other copy the
                // father id is remapped through idMap: a father inside the subtree points to his
                // copy, and one outside keeps the old id.
                dst.setFatherMemberId(old.getId().equals(ctx.sourceRootId())
                        ? ctx.targetParentId() : remapMemberRef(src.getFatherMemberId(), idMap));
                // A mother inside the copied subtree is redirected to her copy. Example: if old
                // spouse 17 was copied as 42, the reference becomes 42, while a mother 9 outside
                // the subtree stays 9.
                dst.setMotherMemberId(remapMemberRef(src.getMotherMemberId(), idMap));
                dst.setBirthRelationText(src.getBirthRelationText());
                dst.setIsLivingOverride(src.getIsLivingOverride());
                dst.setCreatedAt(now);
                dst.setUpdatedAt(now);
                maleDingRepository.save(dst);
            });
            case "FEMALE_BIO" -> daughterRepository.findById(old.getId()).ifPresent(src -> {
                LineProfileFemaleBioDaughter dst = new LineProfileFemaleBioDaughter();
                dst.setMemberId(newMemberId);
                dst.setAvatarAssetId(src.getAvatarAssetId());
                dst.setSurname(src.getSurname());
                dst.setGivenName(src.getGivenName());
                dst.setZi(src.getZi());
                dst.setHao(src.getHao());
                dst.setLineageRankText(src.getLineageRankText());
                dst.setBirthOrderLabel(src.getBirthOrderLabel());
                dst.setCommonName(src.getCommonName());
                dst.setBirthDate(src.getBirthDate());
                dst.setBirthPlace(src.getBirthPlace());
                dst.setSchool(src.getSchool());
                dst.setEducationText(src.getEducationText());
                dst.setWorkUnit(src.getWorkUnit());
                dst.setPositionTitle(src.getPositionTitle());
                dst.setDeathDate(src.getDeathDate());
                dst.setAgeAtDeath(src.getAgeAtDeath());
                dst.setBurialPlace(src.getBurialPlace());
                dst.setPraise(src.getPraise());
                dst.setAncestralHome(src.getAncestralHome());
                dst.setCurrentResidence(src.getCurrentResidence());
                dst.setPhone(src.getPhone());
                dst.setWechat(src.getWechat());
                dst.setIntro(src.getIntro());
                dst.setMaritalCodeId(src.getMaritalCodeId());
                dst.setFatherMemberId(old.getId().equals(ctx.sourceRootId())
                        ? ctx.targetParentId() : remapMemberRef(src.getFatherMemberId(), idMap));
                dst.setMotherMemberId(remapMemberRef(src.getMotherMemberId(), idMap));
                dst.setBirthRelationText(src.getBirthRelationText());
                dst.setIsLivingOverride(src.getIsLivingOverride());
                dst.setCreatedAt(now);
                dst.setUpdatedAt(now);
                daughterRepository.save(dst);
            });
            // Spouse profiles carry no father or mother member ids, only the father's name as
            // text, so no references need remapping.
            case "FEMALE_SPOUSE_OF_MALE" -> spouseRepository.findById(old.getId()).ifPresent(src -> {
                LineProfileFemaleSpouseOfMale dst = new LineProfileFemaleSpouseOfMale();
                dst.setMemberId(newMemberId);
                dst.setAvatarAssetId(src.getAvatarAssetId());
                dst.setSurname(src.getSurname());
                dst.setGivenName(src.getGivenName());
                dst.setCommonName(src.getCommonName());
                dst.setFatherName(src.getFatherName());
                dst.setBirthOrderLabel(src.getBirthOrderLabel());
                dst.setMarriageMatchCodeId(src.getMarriageMatchCodeId());
                dst.setHonorTitle(src.getHonorTitle());
                dst.setBirthDate(src.getBirthDate());
                dst.setBirthPlace(src.getBirthPlace());
                dst.setSchool(src.getSchool());
                dst.setEducationText(src.getEducationText());
                dst.setWorkUnit(src.getWorkUnit());
                dst.setPositionTitle(src.getPositionTitle());
                dst.setDeathDate(src.getDeathDate());
                dst.setBurialPlace(src.getBurialPlace());
                dst.setAgeAtDeath(src.getAgeAtDeath());
                dst.setPraise(src.getPraise());
                dst.setIntro(src.getIntro());
                dst.setMaritalCodeId(src.getMaritalCodeId());
                dst.setIsLivingOverride(src.getIsLivingOverride());
                dst.setCreatedAt(now);
                dst.setUpdatedAt(now);
                spouseRepository.save(dst);
            });
            case "SON_IN_LAW" -> sonInLawRepository.findById(old.getId()).ifPresent(src -> {
                LineProfileSonInLaw dst = new LineProfileSonInLaw();
                dst.setMemberId(newMemberId);
                dst.setAvatarAssetId(src.getAvatarAssetId());
                dst.setSurname(src.getSurname());
                dst.setGivenName(src.getGivenName());
                dst.setCommonName(src.getCommonName());
                dst.setBirthDate(src.getBirthDate());
                dst.setBirthPlace(src.getBirthPlace());
                dst.setSchool(src.getSchool());
                dst.setEducationText(src.getEducationText());
                dst.setWorkUnit(src.getWorkUnit());
                dst.setPositionTitle(src.getPositionTitle());
                dst.setDeathDate(src.getDeathDate());
                dst.setAgeAtDeath(src.getAgeAtDeath());
                dst.setBurialPlace(src.getBurialPlace());
                dst.setPraise(src.getPraise());
                dst.setIntro(src.getIntro());
                dst.setMaritalCodeId(src.getMaritalCodeId());
                dst.setIsLivingOverride(src.getIsLivingOverride());
                dst.setCreatedAt(now);
                dst.setUpdatedAt(now);
                sonInLawRepository.save(dst);
            });
            default -> {
                // 其他节点类型不复制扩展资料
            }
        }
    }

    /**
     * A null reference stays null, and an id that was not copied is returned unchanged.
     */
    private Long remapMemberRef(Long ref, Map<Long, Long> idMap) {
        if (ref == null) {
            return null;
        }
        return idMap.getOrDefault(ref, ref);
    }

    /**
     * Only the two tree-node kinds have a profile father id to update. Other kinds, and members
     * without a profile, are left as they are.
     */
    private void remapFatherMemberId(LineMember sourceRoot, Long targetParentId, LocalDateTime now) {
        switch (sourceRoot.getNodeKind()) {
            case "MALE_DING" -> maleDingRepository.findById(sourceRoot.getId()).ifPresent(p -> {
                p.setFatherMemberId(targetParentId);
                p.setUpdatedAt(now);
                maleDingRepository.save(p);
            });
            case "FEMALE_BIO" -> daughterRepository.findById(sourceRoot.getId()).ifPresent(p -> {
                p.setFatherMemberId(targetParentId);
                p.setUpdatedAt(now);
                daughterRepository.save(p);
            });
            default -> {
            }
        }
    }

    /**
     * A missing generation counts as 1. Both copy and move compute child generations from this
     * value.
     */
    private static int generationOf(LineMember m) {
        return m.getGenerationNo() == null ? 1 : m.getGenerationNo();
    }

    /**
     * A single snapshot of the lineage taken by preparePaste. The maps and lists share the same
     * entity instances, so moveSubtree's changes through childrenByParent and spousesByAttach are
     * what saveAll persists. byId spans the whole lineage, while subtreeOrdered and subtreeIds
     * cover only the pasted part.
     */
    private record PasteContext(
            Long sourceRootId,
            Long targetParentId,
            List<LineMember> subtreeOrdered,
            Set<Long> subtreeIds,
            Map<Long, LineMember> byId,
            Map<Long, List<LineMember>> childrenByParent,
            Map<Long, List<LineMember>> spousesByAttach,
            int nextSiblingSort) {
    }

}
