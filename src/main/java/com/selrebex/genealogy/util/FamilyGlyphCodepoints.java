/*
 * Hands out private-use codepoints for glyphs a family creates, keeping the lowest sixteen
 * reserved and allocating upward from FIRST through LAST.
 */
package com.selrebex.genealogy.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * 家族造字码位分配：PUA 子区间 {@value RESERVED_MIN}..{@value RESERVED_MAX} 保留，
 * {@value FIRST}..{@value LAST} 可自动分配。
 */
public final class FamilyGlyphCodepoints {

    public static final int RESERVED_MIN = 0xE000;
    public static final int RESERVED_MAX = 0xE00F;
    public static final int FIRST = 0xE010;
    public static final int LAST = 0xF8FF;

    private FamilyGlyphCodepoints() {
    }

    public static boolean isAssignable(int codepoint) {
        return codepoint >= FIRST && codepoint <= LAST;
    }

    /**
     * Scans upward from FIRST and returns the first codepoint not in used, so gaps get refilled;
     * e.g. used {0xE010, 0xE012} yields 0xE011. Null counts as empty, used values outside the
     * range have no effect, and a full range of 6384 throws.
     */
    public static int allocateNext(Collection<Integer> used) {
        Set<Integer> taken = used == null ? Set.of() : new HashSet<>(used);
        for (int cp = FIRST; cp <= LAST; cp++) {
            if (!taken.contains(cp)) {
                return cp;
            }
        }
        throw new IllegalArgumentException("本家族造字已满（私用区 " + (LAST - FIRST + 1) + " 个）");
    }

    public static String toChar(int codepoint) {
        return new String(Character.toChars(codepoint));
    }
}
