/*
 * Walks from a starting member down through its descendants, depth-first with an explicit stack,
 * and gives each child it reaches a relative row number, a gap kind, a gap label and a flag for
 * showing the absolute generation. The result map is keyed by member id. Each child's entry is
 * built from its parent's entry and generation number before the child is pushed, so every popped
 * id already has an entry. A child reached through several parents keeps the entry from whichever
 * parent is popped first.
 */
package com.selrebex.genealogy.service;

import com.selrebex.genealogy.entity.LineMember;
import com.selrebex.genealogy.util.GenerationLabelFormatter;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 从起始谱主沿亲子边（深度优先）向子孙方向推算相对世代行号，用于跳世代缺口检测。
 * 父子代差 &gt; 1 时视为上跳，标签优先取子节点 profile 上的 generationGapLabelText。
 */
public final class LineageGenerationGapCalculator {

    public enum GapKind {
        NONE,
        /** 子世代号比父大 2 及以上（中间有缺代） */
        UP,
        /** 子世代号不大于父 */
        DOWN
    }

    /**
     * @param relRow        相对世代序号（1 起，第 1 世为起始谱主）
     * @param gapKind       与父节点世代号的断裂类型
     * @param gapLabel      仅 UP 时有占位文字，其余为空串
     * @param showAbsGen    世代号与按相对行推算的世代号不一致时为 true
     */
    public record GapInfo(int relRow, GapKind gapKind, String gapLabel, boolean showAbsGen) {}

    private LineageGenerationGapCalculator() {}

    /**
     * @param startMember 起始谱主
     * @param scopeIds    可选；若非 null 则只沿此集合内节点扩散
     * @param byId        节点表
     * @param childrenByParent 父→子列表
     * @param profiles    聚合 profile（读 generationGapLabelText）
     */
    public static Map<Long, GapInfo> compute(
            LineMember startMember,
            Set<Long> scopeIds,
            Map<Long, LineMember> byId,
            Map<Long, List<Long>> childrenByParent,
            Map<Long, Map<String, Object>> profiles) {
        Map<Long, GapInfo> out = new HashMap<>();
        if (startMember == null) return out;
        // A start member with no generation number counts as generation 1. Parents with no number
        // later fall back to this value too.
        int startGen = startMember.getGenerationNo() == null ? 1 : startMember.getGenerationNo();
        out.put(startMember.getId(), new GapInfo(1, GapKind.NONE, "", false));
        Deque<Long> stack = new ArrayDeque<>();
        stack.push(startMember.getId());
        while (!stack.isEmpty()) {
            Long pid = stack.pop();
            GapInfo pInfo = out.get(pid);
            LineMember parent = byId.get(pid);
            // A parent missing from byId is skipped, so none of its children are explored.
            if (pInfo == null || parent == null) continue;
            int pGen = parent.getGenerationNo() == null ? startGen : parent.getGenerationNo();
            for (Long cid : childrenByParent.getOrDefault(pid, List.of())) {
                if (scopeIds != null && !scopeIds.contains(cid)) continue;
                LineMember child = byId.get(cid);
                // The out.containsKey check makes each member be visited once, which also keeps a
                // cycle in childrenByParent from looping forever.
                if (child == null || out.containsKey(cid)) continue;
                // A child with no generation number is taken to be one below its parent, so delta
                // is 1 and it counts as NONE.
                int cGen = child.getGenerationNo() == null ? pGen + 1 : child.getGenerationNo();
                int delta = cGen - pGen;
                GapKind kind;
                int relRow;
                String label = "";
                if (delta >= 2) {
                    kind = GapKind.UP;
                    // The row skips by the full delta so that it stays aligned with generation
                    // numbers. For example, a parent on row 3 with generation 5 and a child with
                    // generation 8 gives delta 3, relRow 6, and a label for generations 6 to 7.
                    relRow = pInfo.relRow() + delta;
                    // The profile value is trimmed, and a blank value or the text "null" falls
                    // back to the default label.
                    String custom = profiles == null ? null : str(profiles.getOrDefault(cid, Map.of()).get("generationGapLabelText"));
                    label = custom != null && !custom.isEmpty() ? custom : defaultGapLabel(pGen, cGen);
                } else if (delta == 1) {
                    kind = GapKind.NONE;
                    relRow = pInfo.relRow() + 1;
                } else {
                    kind = GapKind.DOWN;
                    relRow = pInfo.relRow() + 1;
                }
                // The child's number is compared with startGen + relRow - 1. With startGen 10, a
                // parent on row 2 with generation 11, and a DOWN child with generation 11, relRow
                // is 3 and the expected number is 12, so the flag is true.
                boolean showAbsGen = cGen != (startGen + relRow - 1);
                out.put(cid, new GapInfo(relRow, kind, label, showAbsGen));
                stack.push(cid);
            }
        }
        return out;
    }

    /**
     * 父子世代差判定（与 {@link #compute} 边界一致）：delta ≤ 0 为 DOWN，delta == 1 为 NONE，delta ≥ 2 为 UP。
     */
    public static GapKind gapKindOf(LineMember member, LineMember parent) {
        // Unlike compute, a missing member or a missing generation number is not filled in here.
        // Such a case simply reports NONE.
        if (member == null || parent == null) return GapKind.NONE;
        Integer pg = parent.getGenerationNo();
        Integer cg = member.getGenerationNo();
        if (pg == null || cg == null) return GapKind.NONE;
        int delta = cg - pg;
        if (delta >= 2) return GapKind.UP;
        if (delta <= 0) return GapKind.DOWN;
        return GapKind.NONE;
    }

    /**
     * The label names the missing generations from parentGen+1 to childGen-1. For example, parent
     * 3 and child 5 leave only generation 4 missing, so the single-generation form is used.
     */
    public static String defaultGapLabel(int parentGen, int childGen) {
        if (childGen <= parentGen + 1) return "";
        int from = parentGen + 1;
        int to = childGen - 1;
        String fromLabel = GenerationLabelFormatter.formatChineseNumber(from, null);
        if (from == to) return fromLabel + "世未详";
        String toLabel = GenerationLabelFormatter.formatChineseNumber(to, null);
        return fromLabel + "世至" + toLabel + "世未详";
    }

    /**
     * Treats null, blank, and the literal text "null" all as absent.
     */
    private static String str(Object v) {
        if (v == null) return null;
        String s = String.valueOf(v).trim();
        return s.isEmpty() || "null".equals(s) ? null : s;
    }
}
