/*
 * Answers read-only queries about one lineage's members: clan trees, a subtree, a tree that opens
 * along one member's ancestry, ancestor paths, a walk to a branch's last descendant, paged search,
 * a generation range and summaries by id. Each public method reloads the lineage's active,
 * undeleted members through the repository into id-keyed HashMaps and then works in memory. Clan
 * kinds are linked by parentMemberId and form the trees; spouse kinds hang off a clan host through
 * attachedToMemberId and are never tree children. Search also takes per-member profile maps from
 * MemberProfileLoader and matches text through ZhVariantTextUtil. Apart from the two injected
 * collaborators, no state is kept between calls.
 */
package com.selrebex.genealogy.service;

import com.selrebex.genealogy.dto.MemberAncestorPathDto;
import com.selrebex.genealogy.dto.MemberClanPathTreeDto;
import com.selrebex.genealogy.dto.MemberClanTreeNodeDto;
import com.selrebex.genealogy.dto.MemberGenerationRangeDto;
import com.selrebex.genealogy.dto.MemberSearchPageDto;
import com.selrebex.genealogy.dto.MemberSearchRequest;
import com.selrebex.genealogy.dto.MemberSearchResultDto;
import com.selrebex.genealogy.dto.MemberSummaryDto;
import com.selrebex.genealogy.entity.LineMember;
import com.selrebex.genealogy.repository.LineMemberRepository;
import com.selrebex.genealogy.util.ZhVariantTextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class MemberClanService {

    /**
     * Only these kinds are placed in the parent/child trees, can be tree roots, and can end an
     * ancestor path.
     */
    private static final Set<String> CLAN_NODE_KINDS = Set.of("MALE_DING", "FEMALE_BIO");
    /**
     * These kinds are resolved through their host: ancestorPath locates the host, and search shows
     * the host as their spouse.
     */
    private static final Set<String> SPOUSE_NODE_KINDS = Set.of("FEMALE_SPOUSE_OF_MALE", "SON_IN_LAW");
    /**
     * Search candidates and generationRange both consider exactly these four kinds; members of any
     * other kind are skipped by both.
     */
    private static final Set<String> SEARCH_NODE_KINDS = Set.of(
            "MALE_DING", "FEMALE_BIO", "FEMALE_SPOUSE_OF_MALE", "SON_IN_LAW");
    /**
     * The only matchFields values that search accepts; matchesAdvancedField maps each key to
     * profile keys, for example styleName to both zi and hao.
     */
    private static final Set<String> MATCH_FIELD_KEYS = Set.of(
            "commonName", "styleName", "intro", "birthPlace");

    private final LineMemberRepository memberRepository;
    private final MemberProfileLoader profileLoader;

    /**
     * Returns the whole clan forest, counting each root as depth 1. maxDepth is clamped to 1..10,
     * so 0 becomes 1 and 25 becomes 10. A node at the depth limit sends no children and sets
     * hasMoreChildren instead.
     */
    public List<MemberClanTreeNodeDto> clanTree(Long lineageId, int maxDepth) {
        if (lineageId == null) {
            throw new IllegalArgumentException("lineageId 不能为空");
        }
        if (maxDepth < 1) {
            maxDepth = 1;
        }
        if (maxDepth > 10) {
            maxDepth = 10;
        }
        Map<Long, LineMember> byId = loadClanMemberMap(lineageId);
        Map<Long, List<LineMember>> childrenByParent = buildChildrenMap(byId.values());
        List<LineMember> roots = findRoots(byId, childrenByParent);
        // byId is a HashMap, so roots arrive in no set order; the stable sort orders them by
        // siblingSort, and roots with equal keys keep that arbitrary order.
        roots.sort(Comparator.comparing(LineMember::getSiblingSort, Comparator.nullsLast(Integer::compareTo)));
        // A final copy is needed because maxDepth is reassigned above and lambdas may only capture
        // effectively final locals.
        final int depth = maxDepth;
        return roots.stream()
                .map(root -> buildTreeNode(root, childrenByParent, byId, depth, 1))
                .collect(Collectors.toList());
    }

    /** 以某族丁为根展开子树（异姓配偶不作为子节点）。 */
    public List<MemberClanTreeNodeDto> clanSubtree(Long lineageId, Long memberId, int maxDepth) {
        // Same depth clamping as clanTree; the given member is depth 1 and its spouses never
        // appear, because byId holds clan kinds only.
        if (lineageId == null || memberId == null) {
            throw new IllegalArgumentException("lineageId 与 memberId 不能为空");
        }
        if (maxDepth < 1) {
            maxDepth = 1;
        }
        if (maxDepth > 10) {
            maxDepth = 10;
        }
        Map<Long, LineMember> byId = loadClanMemberMap(lineageId);
        LineMember root = byId.get(memberId);
        if (root == null || !isClanMember(root.getNodeKind())) {
            throw new IllegalArgumentException("族丁不存在或不属于该世系");
        }
        Map<Long, List<LineMember>> childrenByParent = buildChildrenMap(byId.values());
        // Wrapped in a one-element list so callers get the same shape as clanTree's forest.
        return List.of(buildTreeNode(root, childrenByParent, byId, maxDepth, 1));
    }

    /** 构建从根到 memberId 的树，并标记路径。 */
    public MemberClanPathTreeDto clanPathTree(Long lineageId, Long memberId) {
        // ancestorPath checks both ids and throws IllegalArgumentException for a missing member or
        // bad host before any tree is built; for a spouse the path ends at the host.
        MemberAncestorPathDto path = ancestorPath(lineageId, memberId);
        List<Long> pathIds = path.getPathIds();
        Map<Long, LineMember> byId = loadClanMemberMap(lineageId);
        Map<Long, List<LineMember>> childrenByParent = buildChildrenMap(byId.values());
        // Every member on the path is opened so that its children show, with the next path member
        // among them. For path [A, B, C], A and B are opened, so B's siblings appear collapsed
        // beside B, and C is shown collapsed.
        Set<Long> expandIds = new HashSet<>(pathIds);
        // 目标节点本身不必展开
        if (!pathIds.isEmpty()) {
            expandIds.remove(pathIds.get(pathIds.size() - 1));
        }
        // Roots off the path are still returned, collapsed, so the whole forest stays visible.
        List<LineMember> roots = findRoots(byId, childrenByParent);
        roots.sort(Comparator.comparing(LineMember::getSiblingSort, Comparator.nullsLast(Integer::compareTo)));
        List<MemberClanTreeNodeDto> nodes = roots.stream()
                .map(root -> buildPathTreeNode(root, childrenByParent, expandIds))
                .collect(Collectors.toList());
        return MemberClanPathTreeDto.builder()
                .memberId(path.getMemberId())
                .locateMemberId(path.getLocateMemberId())
                .viaSpouse(path.isViaSpouse())
                .hostDisplayName(path.getHostDisplayName())
                .pathIds(pathIds)
                .roots(nodes)
                .build();
    }

    /** 从给定族丁沿最后一个子女一路追溯至枝末。 */
    public MemberSummaryDto branchLastDescendant(Long lineageId, Long memberId) {
        if (lineageId == null || memberId == null) {
            throw new IllegalArgumentException("lineageId 与 memberId 不能为空");
        }
        Map<Long, LineMember> byId = loadClanMemberMap(lineageId);
        LineMember current = byId.get(memberId);
        if (current == null || !isClanMember(current.getNodeKind())) {
            throw new IllegalArgumentException("族丁不存在或不属于该世系");
        }
        Map<Long, List<LineMember>> childrenByParent = buildChildrenMap(byId.values());
        // Records members already stepped from, so the walk stops when parent links loop back.
        Set<Long> visited = new HashSet<>();
        while (true) {
            List<LineMember> children = childrenByParent.getOrDefault(current.getId(), List.of());
            if (children.isEmpty() || !visited.add(current.getId())) {
                break;
            }
            // Siblings are sorted by siblingSort with nulls last, so each step takes the highest
            // sort value, or a child without one. The loop ends at the first member with no clan
            // children, or at the first member reached twice when parent links form a loop.
            current = children.get(children.size() - 1);
        }
        // The lineage fields come from the member's entity; if it has none, the requested
        // lineageId is used and lineageName stays null.
        return MemberSummaryDto.builder()
                .id(current.getId())
                .generationNo(current.getGenerationNo())
                .displayFullName(current.getDisplayFullName())
                .lineageId(current.getLineage() != null ? current.getLineage().getId() : lineageId)
                .lineageName(current.getLineage() != null ? current.getLineage().getLineageName() : null)
                .build();
    }

    /** 根到 memberId（配偶则为其所附族丁）的祖先路径，包含定位节点本身。 */
    public MemberAncestorPathDto ancestorPath(Long lineageId, Long memberId) {
        if (lineageId == null || memberId == null) {
            throw new IllegalArgumentException("lineageId 与 memberId 不能为空");
        }
        // Holds members of every kind, not only clan kinds, so that a spouse and its host can both
        // be looked up.
        Map<Long, LineMember> lineageById = loadLineageMemberMap(lineageId);
        LineMember requested = lineageById.get(memberId);
        if (requested == null) {
            throw new IllegalArgumentException("族丁不存在或不属于该世系");
        }
        boolean viaSpouse = isSpouseMember(requested.getNodeKind());
        LineMember locate = requested;
        if (viaSpouse) {
            // A null or unknown attachedToMemberId finds no host here and is rejected with the
            // same message as a missing member.
            LineMember host = lineageById.get(requested.getAttachedToMemberId());
            if (host == null || !isClanMember(host.getNodeKind())) {
                throw new IllegalArgumentException("族丁不存在或不属于该世系");
            }
            locate = host;
        } else if (!isClanMember(requested.getNodeKind())) {
            throw new IllegalArgumentException("族丁不存在或不属于该世系");
        }
        List<Long> path = new ArrayList<>();
        // Collects ids from the located member upward, and the reverse below puts the topmost
        // ancestor first. With C's parent B and B's parent A, the list is [C, B, A] and becomes
        // [A, B, C].
        for (LineMember current = locate; current != null; ) {
            path.add(current.getId());
            Long parentId = current.getParentMemberId();
            // The walk stops at the first parent that is null, not an active member of this
            // lineage, or already on the path (a loop in the parent links). Parents of any node
            // kind are followed, not just clan members.
            if (parentId == null || !lineageById.containsKey(parentId) || path.contains(parentId)) {
                break;
            }
            current = lineageById.get(parentId);
        }
        Collections.reverse(path);
        // memberId echoes the requested id, while locateMemberId is the host when the request
        // named a spouse; hostDisplayName is filled only in that case.
        return MemberAncestorPathDto.builder()
                .memberId(memberId)
                .locateMemberId(locate.getId())
                .hostDisplayName(viaSpouse ? locate.getDisplayFullName() : null)
                .viaSpouse(viaSpouse)
                .pathIds(path)
                .build();
    }

    /**
     * Null ids give false and equal ids give true without loading anything. Otherwise it tests
     * whether ancestorId is on memberId's path, so it throws like ancestorPath for unknown
     * members, and for a spouse it checks the host's ancestry.
     */
    public boolean isDescendantOrSelf(Long lineageId, Long ancestorId, Long memberId) {
        if (lineageId == null || ancestorId == null || memberId == null) {
            return false;
        }
        if (Objects.equals(ancestorId, memberId)) {
            return true;
        }
        return ancestorPath(lineageId, memberId).getPathIds().contains(ancestorId);
    }

    /** 族丁搜索分页。 */
    public MemberSearchPageDto search(Long lineageId, Integer generationNo, String nameKeyword, int page, int size) {
        // Keeps the simple form: a generationNo here becomes a one-generation range in the request
        // form, and all other criteria stay unset.
        return search(lineageId, MemberSearchRequest.builder()
                .generationNo(generationNo)
                .nameKeyword(nameKeyword)
                .page(page)
                .size(size)
                .build());
    }

    /** 高级搜索：全部条件为 AND，未填条件不参与筛选。 */
    public MemberSearchPageDto search(Long lineageId, MemberSearchRequest request) {
        if (lineageId == null) {
            throw new IllegalArgumentException("lineageId 不能为空");
        }
        // A null request becomes a default-built request, which has no criteria and so yields an
        // empty page.
        if (request == null) {
            request = MemberSearchRequest.builder().build();
        }
        // A negative page becomes 0; size below 1 becomes 50 and size above 100 is capped, so size
        // 0 gives 50 and 500 gives 100.
        int page = request.getPage() < 0 ? 0 : request.getPage();
        int size = request.getSize() < 1 ? 50 : request.getSize();
        if (size > 100) {
            size = 100;
        }

        Integer generationFrom = request.getGenerationFrom();
        Integer generationTo = request.getGenerationTo();
        // generationNo is used only when neither bound is given; generationNo 5 gives the range
        // 5..5, while any explicit bound makes generationNo ignored.
        if (request.getGenerationNo() != null && generationFrom == null && generationTo == null) {
            generationFrom = request.getGenerationNo();
            generationTo = request.getGenerationNo();
        }
        // Reversed bounds are swapped, so from 8 to 3 searches 3..8.
        if (generationFrom != null && generationTo != null && generationFrom > generationTo) {
            int tmp = generationFrom;
            generationFrom = generationTo;
            generationTo = tmp;
        }

        // Blank or whitespace-only text becomes null, so it neither counts as a criterion nor
        // filters anything.
        String nameKeyword = trimToNull(request.getNameKeyword());
        String spouseName = trimToNull(request.getSpouseName());
        String fatherName = trimToNull(request.getFatherName());
        String grandfatherName = trimToNull(request.getGrandfatherName());
        // Only an explicit TRUE turns on the traditional-variant match; null counts as false.
        boolean includeTraditional = Boolean.TRUE.equals(request.getIncludeTraditional());
        List<String> matchFields = normalizeMatchFields(request.getMatchFields());

        // matchFields and includeTraditional are not criteria in themselves; they only change how
        // nameKeyword is matched. Without any criterion the method returns an empty page and never
        // queries the repository.
        boolean hasCriteria = nameKeyword != null || spouseName != null || fatherName != null
                || grandfatherName != null || generationFrom != null || generationTo != null;
        if (!hasCriteria) {
            return MemberSearchPageDto.builder()
                    .items(List.of())
                    .page(page)
                    .size(size)
                    .total(0L)
                    .hasMore(false)
                    .build();
        }

        // Search candidates are every member of the four search kinds; profiles are loaded once
        // for all of them before any filtering.
        Map<Long, LineMember> lineageById = loadLineageMemberMap(lineageId);
        List<LineMember> candidates = lineageById.values().stream()
                .filter(m -> SEARCH_NODE_KINDS.contains(m.getNodeKind()))
                .collect(Collectors.toList());
        Map<Long, Map<String, Object>> profiles = profileLoader.loadProfiles(candidates);
        // A second, clan-only map lets father and grandfather lookups try clan members before
        // other kinds.
        Map<Long, LineMember> clanById = loadClanMemberMap(lineageId);
        Map<Long, List<LineMember>> spousesByHost = buildSpousesByHost(lineageById);

        List<MemberSearchResultDto> matched = new ArrayList<>();
        // All filters must pass, and each one passes when its criterion is unset, which gives AND
        // over only the criteria that were filled in. The generation check runs first because it
        // needs no profile data.
        for (LineMember member : candidates) {
            if (!matchesGeneration(member, generationFrom, generationTo)) {
                continue;
            }
            Map<String, Object> profile = profiles.getOrDefault(member.getId(), Map.of());
            if (!matchesNameKeyword(member, profile, nameKeyword, matchFields, includeTraditional)) {
                continue;
            }
            if (!matchesSpouseName(member, spouseName, spousesByHost, lineageById, includeTraditional)) {
                continue;
            }
            String resolvedFather = resolveFatherName(member, clanById, lineageById, profile);
            // An unknown father resolves to an empty string, which fails any non-empty fatherName
            // but passes when the filter is unset.
            if (!textMatches(resolvedFather, fatherName, includeTraditional)) {
                continue;
            }
            String resolvedGrandfather = resolveGrandfatherName(member, clanById, lineageById, profile);
            if (!textMatches(resolvedGrandfather, grandfatherName, includeTraditional)) {
                continue;
            }
            matched.add(toSearchResult(member, clanById, lineageById, profile, spousesByHost));
        }

        // Orders by generation ascending, then by display name; nulls go last in both.
        // String.compareTo compares UTF-16 code units, not pronunciation or stroke count.
        matched.sort(Comparator.comparing(MemberSearchResultDto::getGenerationNo, Comparator.nullsLast(Integer::compareTo))
                .thenComparing(MemberSearchResultDto::getDisplayFullName, Comparator.nullsLast(String::compareTo)));

        // Paging happens in memory after every candidate has been matched. With 120 matches and
        // size 50, page 1 gives indexes 50..100 and hasMore true; page 3 gives 120..120, an empty
        // page with hasMore false.
        int total = matched.size();
        int fromIndex = Math.min(page * size, total);
        int toIndex = Math.min(fromIndex + size, total);
        // subList returns a view backed by matched, not a copy.
        List<MemberSearchResultDto> pageItems = matched.subList(fromIndex, toIndex);
        return MemberSearchPageDto.builder()
                .items(pageItems)
                .page(page)
                .size(size)
                .total(total)
                .hasMore(toIndex < total)
                .build();
    }

    /** 世系内可搜索成员的最小/最大世代。 */
    public MemberGenerationRangeDto generationRange(Long lineageId) {
        // Both bounds stay null when no search-kind member has a generation number.
        if (lineageId == null) {
            throw new IllegalArgumentException("lineageId 不能为空");
        }
        Integer min = null;
        Integer max = null;
        for (LineMember member : loadLineageMemberMap(lineageId).values()) {
            if (!SEARCH_NODE_KINDS.contains(member.getNodeKind())) {
                continue;
            }
            Integer gen = member.getGenerationNo();
            if (gen == null) {
                continue;
            }
            if (min == null || gen < min) {
                min = gen;
            }
            if (max == null || gen > max) {
                max = gen;
            }
        }
        return MemberGenerationRangeDto.builder()
                .minGeneration(min)
                .maxGeneration(max)
                .build();
    }

    /**
     * Null and duplicate ids are dropped in order of first appearance, and only the first 200
     * distinct ids are looked up. Ids from any lineage are accepted. Deleted, inactive or unknown
     * ids are silently left out. The result follows whatever order findAllById yields and is not
     * re-sorted to match the input.
     */
    public List<MemberSummaryDto> summaries(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return List.of();
        }
        List<Long> distinct = ids.stream()
                .filter(Objects::nonNull)
                .distinct()
                .limit(200)
                .collect(Collectors.toList());
        if (distinct.isEmpty()) {
            return List.of();
        }
        return memberRepository.findAllById(distinct).stream()
                .filter(m -> m.getDeletedAt() == null && "active".equals(m.getRecordStatus()))
                .map(m -> MemberSummaryDto.builder()
                        .id(m.getId())
                        .generationNo(m.getGenerationNo())
                        .displayFullName(m.getDisplayFullName())
                        .lineageId(m.getLineage() != null ? m.getLineage().getId() : null)
                        .lineageName(m.getLineage() != null ? m.getLineage().getLineageName() : null)
                        .build())
                .collect(Collectors.toList());
    }

    /**
     * The query sorts by parent and siblingSort, but that order is lost in the HashMap, which is
     * why buildChildrenMap and the root handling sort again. Each call queries the repository
     * anew.
     */
    private Map<Long, LineMember> loadClanMemberMap(Long lineageId) {
        List<LineMember> members = memberRepository.findByLineage_IdAndDeletedAtIsNullAndRecordStatusOrderByParentMemberIdAscSiblingSortAsc(lineageId, "active");
        Map<Long, LineMember> byId = new HashMap<>();
        for (LineMember member : members) {
            if (isClanMember(member.getNodeKind())) {
                byId.put(member.getId(), member);
            }
        }
        return byId;
    }

    /**
     * Same query as loadClanMemberMap, but it keeps members of every node kind.
     */
    private Map<Long, LineMember> loadLineageMemberMap(Long lineageId) {
        List<LineMember> members = memberRepository.findByLineage_IdAndDeletedAtIsNullAndRecordStatusOrderByParentMemberIdAscSiblingSortAsc(lineageId, "active");
        Map<Long, LineMember> byId = new HashMap<>();
        for (LineMember member : members) {
            byId.put(member.getId(), member);
        }
        return byId;
    }

    /**
     * Groups members by parentMemberId even when the parent is absent from the input. Callers pass
     * clan members only, so spouse kinds never become children. Each list is stably sorted by
     * siblingSort, and ties keep the map's iteration order.
     */
    private Map<Long, List<LineMember>> buildChildrenMap(Iterable<LineMember> clanMembers) {
        Map<Long, List<LineMember>> map = new HashMap<>();
        for (LineMember member : clanMembers) {
            Long parentId = member.getParentMemberId();
            if (parentId != null) {
                map.computeIfAbsent(parentId, k -> new ArrayList<>()).add(member);
            }
        }
        map.values().forEach(list -> list.sort(Comparator.comparing(LineMember::getSiblingSort, Comparator.nullsLast(Integer::compareTo))));
        return map;
    }

    /**
     * A root is a member whose parent is null or is not a clan member in byId, for example a
     * parent of another kind or one that is deleted.
     */
    private List<LineMember> findRoots(Map<Long, LineMember> byId, Map<Long, List<LineMember>> childrenByParent) {
        Set<Long> hasParentInClan = new HashSet<>();
        for (LineMember member : byId.values()) {
            Long parentId = member.getParentMemberId();
            if (parentId != null && byId.containsKey(parentId)) {
                hasParentInClan.add(member.getId());
            }
        }
        List<LineMember> roots = new ArrayList<>();
        for (LineMember member : byId.values()) {
            if (!hasParentInClan.contains(member.getId())) {
                roots.add(member);
            }
        }
        // When every member has a clan parent, as in a loop of parent links, all members are
        // returned as roots so the tree is not empty.
        if (roots.isEmpty() && !byId.isEmpty()) {
            roots.addAll(byId.values());
        }
        return roots;
    }

    /**
     * Recursion is bounded by maxDepth, so loops in parent links cannot recurse without end. With
     * maxDepth 2, a root lists its children at depth 2, and those children send no children of
     * their own but set hasMoreChildren when they have some.
     */
    private MemberClanTreeNodeDto buildTreeNode(LineMember member, Map<Long, List<LineMember>> childrenByParent,
                                                Map<Long, LineMember> byId, int maxDepth, int currentDepth) {
        List<LineMember> allChildren = childrenByParent.getOrDefault(member.getId(), Collections.emptyList());
        // True only at the depth limit; a node above the limit sends its children and reports
        // false.
        boolean hasMoreChildren = !allChildren.isEmpty() && currentDepth >= maxDepth;
        List<MemberClanTreeNodeDto> children = Collections.emptyList();
        if (currentDepth < maxDepth && !allChildren.isEmpty()) {
            children = allChildren.stream()
                    .map(child -> buildTreeNode(child, childrenByParent, byId, maxDepth, currentDepth + 1))
                    .collect(Collectors.toList());
        } else if (currentDepth < maxDepth) {
            children = Collections.emptyList();
        }
        return MemberClanTreeNodeDto.builder()
                .id(member.getId())
                .displayFullName(member.getDisplayFullName())
                .generationNo(member.getGenerationNo())
                .nodeKind(member.getNodeKind())
                .hasMoreChildren(hasMoreChildren)
                .children(children)
                .build();
    }

    /**
     * Opens only members in expandIds that have children, and stops at every collapsed member.
     */
    private MemberClanTreeNodeDto buildPathTreeNode(LineMember member, Map<Long, List<LineMember>> childrenByParent,
                                                    Set<Long> expandIds) {
        List<LineMember> allChildren = childrenByParent.getOrDefault(member.getId(), Collections.emptyList());
        boolean expand = !allChildren.isEmpty() && expandIds.contains(member.getId());
        List<MemberClanTreeNodeDto> children = expand
                ? allChildren.stream()
                .map(child -> buildPathTreeNode(child, childrenByParent, expandIds))
                .collect(Collectors.toList())
                : Collections.emptyList();
        return MemberClanTreeNodeDto.builder()
                .id(member.getId())
                .displayFullName(member.getDisplayFullName())
                .generationNo(member.getGenerationNo())
                .nodeKind(member.getNodeKind())
                .hasMoreChildren(!allChildren.isEmpty() && !expand)
                .children(children)
                .build();
    }

    /**
     * Missing father and grandfather names become the dash placeholder here, while the search
     * filters compare against the raw resolved text.
     */
    private MemberSearchResultDto toSearchResult(LineMember member,
                                                 Map<Long, LineMember> clanById,
                                                 Map<Long, LineMember> lineageById,
                                                 Map<String, Object> profile,
                                                 Map<Long, List<LineMember>> spousesByHost) {
        return MemberSearchResultDto.builder()
                .id(member.getId())
                .generationNo(member.getGenerationNo())
                .displayFullName(member.getDisplayFullName())
                .nodeKind(member.getNodeKind())
                .spouseName(resolveSpouseDisplay(member, spousesByHost, lineageById))
                .fatherName(nullToDash(resolveFatherName(member, clanById, lineageById, profile)))
                .grandfatherName(nullToDash(resolveGrandfatherName(member, clanById, lineageById, profile)))
                .build();
    }

    /**
     * Maps each host id to its spouse-kind members, sorted by siblingSort; spouses without a host
     * id are skipped, and the host need not be loaded.
     */
    private Map<Long, List<LineMember>> buildSpousesByHost(Map<Long, LineMember> lineageById) {
        Map<Long, List<LineMember>> map = new HashMap<>();
        for (LineMember member : lineageById.values()) {
            if (!SPOUSE_NODE_KINDS.contains(member.getNodeKind())) {
                continue;
            }
            Long hostId = member.getAttachedToMemberId();
            if (hostId == null) {
                continue;
            }
            map.computeIfAbsent(hostId, k -> new ArrayList<>()).add(member);
        }
        map.values().forEach(list -> list.sort(Comparator.comparing(LineMember::getSiblingSort, Comparator.nullsLast(Integer::compareTo))));
        return map;
    }

    /**
     * Once either bound is set, members with no generation number are excluded; a lone lower bound
     * 3 keeps generations of 3 and above.
     */
    private boolean matchesGeneration(LineMember member, Integer generationFrom, Integer generationTo) {
        Integer gen = member.getGenerationNo();
        if (generationFrom == null && generationTo == null) {
            return true;
        }
        if (gen == null) {
            return false;
        }
        if (generationFrom != null && gen < generationFrom) {
            return false;
        }
        if (generationTo != null && gen > generationTo) {
            return false;
        }
        return true;
    }

    /**
     * The display name is always tried first; profile fields are tried only for keys in
     * matchFields, so an empty list means a name-only search. Any single match is enough.
     */
    private boolean matchesNameKeyword(LineMember member, Map<String, Object> profile, String keyword,
                                       List<String> matchFields, boolean includeTraditional) {
        if (keyword == null) {
            return true;
        }
        if (textMatches(member.getDisplayFullName(), keyword, includeTraditional)) {
            return true;
        }
        for (String fieldKey : matchFields) {
            if (matchesAdvancedField(member, profile, fieldKey, keyword, includeTraditional)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unknown keys match nothing; normalizeMatchFields has already limited keys to
     * MATCH_FIELD_KEYS.
     */
    private boolean matchesAdvancedField(LineMember member, Map<String, Object> profile, String fieldKey,
                                         String keyword, boolean includeTraditional) {
        return switch (fieldKey) {
            case "commonName" -> textMatches(stringValue(profile.get("commonName")), keyword, includeTraditional);
            case "styleName" -> textMatches(stringValue(profile.get("zi")), keyword, includeTraditional)
                    || textMatches(stringValue(profile.get("hao")), keyword, includeTraditional);
            case "intro" -> textMatches(stringValue(profile.get("intro")), keyword, includeTraditional);
            case "birthPlace" -> textMatches(stringValue(profile.get("birthPlace")), keyword, includeTraditional)
                    || textMatches(stringValue(profile.get("burialPlace")), keyword, includeTraditional);
            default -> false;
        };
    }

    /**
     * For spouse kinds the host stands in as the spouse; for other members any attached spouse can
     * match. A member with no spouses fails whenever a keyword is given.
     */
    private boolean matchesSpouseName(LineMember member, String keyword,
                                      Map<Long, List<LineMember>> spousesByHost,
                                      Map<Long, LineMember> lineageById,
                                      boolean includeTraditional) {
        if (keyword == null) {
            return true;
        }
        if (SPOUSE_NODE_KINDS.contains(member.getNodeKind())) {
            LineMember host = lineageById.get(member.getAttachedToMemberId());
            return host != null && textMatches(host.getDisplayFullName(), keyword, includeTraditional);
        }
        List<LineMember> spouses = spousesByHost.getOrDefault(member.getId(), List.of());
        return spouses.stream().anyMatch(s -> textMatches(s.getDisplayFullName(), keyword, includeTraditional));
    }

    /**
     * Spouse kinds have no parent link in the tree, so their profile's free-text fatherName is
     * used. Others use the parent's display name, trying the clan map first and then any lineage
     * member. An unknown parent gives an empty string.
     */
    private String resolveFatherName(LineMember member,
                                     Map<Long, LineMember> clanById,
                                     Map<Long, LineMember> lineageById,
                                     Map<String, Object> profile) {
        if (SPOUSE_NODE_KINDS.contains(member.getNodeKind())) {
            return stringValue(profile.get("fatherName"));
        }
        Long parentId = member.getParentMemberId();
        if (parentId == null) {
            return "";
        }
        LineMember parent = clanById.get(parentId);
        if (parent == null) {
            parent = lineageById.get(parentId);
        }
        return parent != null ? stringValue(parent.getDisplayFullName()) : "";
    }

    private String resolveGrandfatherName(LineMember member,
                                          Map<Long, LineMember> clanById,
                                          Map<Long, LineMember> lineageById,
                                          Map<String, Object> profile) {
        if (SPOUSE_NODE_KINDS.contains(member.getNodeKind())) {
            String fatherText = stringValue(profile.get("fatherName"));
            if (fatherText.isEmpty()) {
                return "";
            }
            return findGrandfatherByFatherName(fatherText, clanById, lineageById);
        }
        Long parentId = member.getParentMemberId();
        if (parentId == null) {
            return "";
        }
        // Unlike the father lookup, the parent here must be a clan member; a parent of another
        // kind gives an empty string.
        LineMember parent = clanById.get(parentId);
        if (parent == null) {
            return "";
        }
        Long grandId = parent.getParentMemberId();
        if (grandId == null) {
            return "";
        }
        LineMember grandfather = clanById.get(grandId);
        if (grandfather == null) {
            grandfather = lineageById.get(grandId);
        }
        return grandfather != null ? stringValue(grandfather.getDisplayFullName()) : "";
    }

    /**
     * Finds the father by exact display-name equality, clan members first and then any kind. With
     * duplicate names, the first match in HashMap iteration order decides which grandfather is
     * returned.
     */
    private String findGrandfatherByFatherName(String fatherName, Map<Long, LineMember> clanById,
                                                 Map<Long, LineMember> lineageById) {
        LineMember father = clanById.values().stream()
                .filter(m -> fatherName.equals(m.getDisplayFullName()))
                .findFirst()
                .orElse(null);
        if (father == null) {
            father = lineageById.values().stream()
                    .filter(m -> fatherName.equals(m.getDisplayFullName()))
                    .findFirst()
                    .orElse(null);
        }
        if (father == null || father.getParentMemberId() == null) {
            return "";
        }
        LineMember grandfather = clanById.get(father.getParentMemberId());
        if (grandfather == null) {
            grandfather = lineageById.get(father.getParentMemberId());
        }
        return grandfather != null ? stringValue(grandfather.getDisplayFullName()) : "";
    }

    /**
     * Spouse kinds show their host's name; other members show every non-blank spouse name joined
     * with "、". If spouses exist but all their names are blank, the joined result is an empty
     * string rather than the dash.
     */
    private String resolveSpouseDisplay(LineMember member,
                                        Map<Long, List<LineMember>> spousesByHost,
                                        Map<Long, LineMember> lineageById) {
        if (SPOUSE_NODE_KINDS.contains(member.getNodeKind())) {
            LineMember host = lineageById.get(member.getAttachedToMemberId());
            return host != null ? nullToDash(host.getDisplayFullName()) : "—";
        }
        List<LineMember> spouses = spousesByHost.getOrDefault(member.getId(), List.of());
        if (spouses.isEmpty()) {
            return "—";
        }
        return spouses.stream()
                .map(LineMember::getDisplayFullName)
                .filter(name -> name != null && !name.isBlank())
                .collect(Collectors.joining("、"));
    }

    /**
     * Trims each entry, keeps only known keys, and removes duplicates in first-seen order; ["
     * intro", "intro", "bogus", null] becomes ["intro"]. Stream.toList returns an unmodifiable
     * list.
     */
    private List<String> normalizeMatchFields(List<String> fields) {
        if (fields == null || fields.isEmpty()) {
            return List.of();
        }
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        for (String field : fields) {
            if (field == null) {
                continue;
            }
            String key = field.trim();
            if (MATCH_FIELD_KEYS.contains(key)) {
                keys.add(key);
            }
        }
        return keys.stream().toList();
    }

    /**
     * An empty keyword matches everything, and otherwise empty text matches nothing; the substring
     * test itself, with or without the traditional-variant flag, is left to ZhVariantTextUtil.
     */
    private static boolean textMatches(String text, String keyword, boolean includeTraditional) {
        if (keyword == null || keyword.isEmpty()) {
            return true;
        }
        if (text == null || text.isEmpty()) {
            return false;
        }
        return ZhVariantTextUtil.contains(text, keyword, true, includeTraditional);
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Profile values of any type are turned into trimmed text, and null becomes an empty string,
     * so callers can test isEmpty without a null check.
     */
    private static String stringValue(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }

    /**
     * The null check comes first because Set.of sets throw NullPointerException from
     * contains(null).
     */
    private static boolean isClanMember(String nodeKind) {
        return nodeKind != null && CLAN_NODE_KINDS.contains(nodeKind);
    }

    private static boolean isSpouseMember(String nodeKind) {
        return nodeKind != null && SPOUSE_NODE_KINDS.contains(nodeKind);
    }

    /**
     * Both null and blank text become the "—" placeholder shown in search results.
     */
    private static String nullToDash(String value) {
        return value != null && !value.isBlank() ? value : "—";
    }
}
