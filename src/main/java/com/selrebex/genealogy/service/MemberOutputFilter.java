/*
 * Decides, for one member, whether it appears in the book's lineage table and whether it hangs in
 * the line chart, evaluating the two separately from the member's output override code. The
 * include methods decide from the member's own fields only. excludedDescendantIds separately
 * expands NO_BIO_DESCENDANTS members into their whole subtrees.
 */
package com.selrebex.genealogy.service;

import com.selrebex.genealogy.entity.LineMember;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * 谱书输出筛选：出表与挂线图独立评估。
 *
 * <ol>
 *   <li>未配置 → 出表；挂线仅限非依附人的男丁（女丁仅 showDaughter 时挂）</li>
 *   <li>FORCE_BIO → 出表；挂线</li>
 *   <li>TABLE_ONLY → 出表；不挂线</li>
 *   <li>CHART_ONLY → 不出表；挂线</li>
 *   <li>NO_BIO_SELF / NO_BIO_DESCENDANTS → 不出表；不挂线</li>
 * </ol>
 */
@Component
public class MemberOutputFilter {

    public boolean includeInLineageTable(LineMember member, Map<Long, LineMember> byId) {
        // A blank or whitespace-only code counts as unconfigured, and unknown codes fall back to
        // the default, which always includes the member.
        String code = normalizeCode(member.getBookOutputOverrideCode());
        if (code == null) {
            return defaultIncludeInLineageTable(member);
        }
        return switch (code) {
            case "NO_BIO_SELF", "NO_BIO_DESCENDANTS", "CHART_ONLY" -> false;
            case "FORCE_BIO", "TABLE_ONLY" -> true;
            default -> defaultIncludeInLineageTable(member);
        };
    }

    public boolean includeInHangingLine(LineMember member, Map<Long, LineMember> byId) {
        return includeInHangingLine(member, byId, false);
    }

    public boolean includeInHangingLine(LineMember member, Map<Long, LineMember> byId, boolean showDaughter) {
        // The override is checked before attachment, so an attached member with FORCE_BIO or
        // CHART_ONLY still hangs.
        String code = normalizeCode(member.getBookOutputOverrideCode());
        if (code != null) {
            return switch (code) {
                case "FORCE_BIO", "CHART_ONLY" -> true;
                case "TABLE_ONLY", "NO_BIO_SELF", "NO_BIO_DESCENDANTS" -> false;
                default -> defaultIncludeInHangingLine(member, showDaughter);
            };
        }
        return defaultIncludeInHangingLine(member, showDaughter);
    }

    /** NO_BIO_DESCENDANTS 成员本人及其子孙 id（按 parentMemberId 递归展开）。 */
    public Set<Long> excludedDescendantIds(List<LineMember> members) {
        // Builds a child index from parentMemberId; a parent id not present in the list still gets
        // an entry.
        Map<Long, LineMember> byId = new HashMap<>();
        Map<Long, List<Long>> children = new HashMap<>();
        for (LineMember m : members) {
            byId.put(m.getId(), m);
            if (m.getParentMemberId() != null) {
                children.computeIfAbsent(m.getParentMemberId(), k -> new ArrayList<>()).add(m.getId());
            }
        }
        Set<Long> excluded = new HashSet<>();
        // Each flagged member adds itself and its whole subtree, e.g. A (NO_BIO_DESCENDANTS) → B →
        // C gives {A, B, C}. Flagged members nested inside a subtree merge into the same set.
        for (LineMember m : members) {
            if ("NO_BIO_DESCENDANTS".equals(normalizeCode(m.getBookOutputOverrideCode()))) {
                collectDescendants(m.getId(), children, excluded);
                excluded.add(m.getId());
            }
        }
        return excluded;
    }

    /**
     * Depth-first recursion whose depth equals the subtree height; a member with no children ends
     * the branch.
     */
    private void collectDescendants(Long rootId, Map<Long, List<Long>> children, Set<Long> out) {
        List<Long> kids = children.get(rootId);
        if (kids == null) {
            return;
        }
        for (Long kid : kids) {
            out.add(kid);
            collectDescendants(kid, children, out);
        }
    }

    /**
     * 谱书出表未配置时默认出表。
     */
    private boolean defaultIncludeInLineageTable(LineMember member) {
        return true;
    }

    /**
     * Attached members never hang by default. MALE_DING always hangs, FEMALE_BIO hangs only with
     * showDaughter, and every other kind stays off the chart.
     */
    private boolean defaultIncludeInHangingLine(LineMember member, boolean showDaughter) {
        if (member.getAttachedToMemberId() != null) {
            return false;
        }
        String kind = member.getNodeKind();
        if ("MALE_DING".equals(kind)) {
            return true;
        }
        return showDaughter && "FEMALE_BIO".equals(kind);
    }

    /**
     * Only trims; the codes are then matched case-sensitively.
     */
    private String normalizeCode(String code) {
        if (code == null || code.isBlank()) {
            return null;
        }
        return code.trim();
    }
}
