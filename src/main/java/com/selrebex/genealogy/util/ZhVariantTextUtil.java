/*
 * Compares and replaces text in which a simplified and a traditional Chinese character may count
 * as equal, using opencc4j's ZhConverterUtil. contains and replaceAll walk start positions and
 * call matchLengthAt, which checks the search string character by character through charEquals.
 * equalsExact tries that per-character check first and then compares whole strings after
 * simplifying them. Because matching goes character by character, a match is always exactly
 * search.length() long.
 */
package com.selrebex.genealogy.util;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

/**
 * 简体↔繁体字形等价的文本比较与替换（opencc4j）。
 */
public final class ZhVariantTextUtil {

    private ZhVariantTextUtil() {
    }

    /**
     * 子串包含：文本任意位置接得上即算命中。
     */
    public static boolean contains(String text, String search, boolean caseInsensitive, boolean includeTraditional) {
        if (search == null || search.isEmpty()) {
            return false;
        }
        if (text == null || text.isEmpty()) {
            return false;
        }
        // A match has the same length as search, so only start positions where search still fits
        // are tried.
        for (int i = 0; i <= text.length() - search.length(); i++) {
            if (matchLengthAt(text, i, search, caseInsensitive, includeTraditional) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 全匹配：去除首尾空白后整体比较。
     */
    public static boolean equalsExact(
            String left, String right, boolean caseInsensitive, boolean includeTraditional) {
        String a = left == null ? "" : left.trim();
        String b = right == null ? "" : right.trim();
        if (a.isEmpty() && b.isEmpty()) {
            return true;
        }
        // When the per-character check fails, converting each whole string to simplified form can
        // still find a match, including when the two lengths differ.
        if (a.length() == b.length()
                && matchLengthAt(a, 0, b, caseInsensitive, includeTraditional) == a.length()) {
            return true;
        }
        if (!includeTraditional) {
            if (caseInsensitive) {
                return a.equalsIgnoreCase(b);
            }
            return a.equals(b);
        }
        String aSimple = ZhConverterUtil.toSimple(a);
        String bSimple = ZhConverterUtil.toSimple(b);
        if (caseInsensitive) {
            return aSimple.equalsIgnoreCase(bSimple);
        }
        return aSimple.equals(bSimple);
    }

    public static String replaceAll(
            String text,
            String search,
            String replacement,
            boolean caseInsensitive,
            boolean includeTraditional) {
        if (text == null) {
            return null;
        }
        if (search == null || search.isEmpty()) {
            return text;
        }
        String repl = replacement == null ? "" : replacement;
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        // Matches do not overlap and are taken left to right; the scan jumps past each one, so
        // replacing "aa" in "aaa" swaps once and keeps the final "a".
        while (i < text.length()) {
            int matchLen = matchLengthAt(text, i, search, caseInsensitive, includeTraditional);
            if (matchLen > 0) {
                out.append(repl);
                i += matchLen;
            } else {
                out.append(text.charAt(i));
                i++;
            }
        }
        return out.toString();
    }

    /**
     * @return 匹配字符数；0 表示此处不匹配
     */
    private static int matchLengthAt(
            String text, int start, String search, boolean caseInsensitive, boolean includeTraditional) {
        if (start < 0 || start >= text.length() || search.isEmpty()) {
            return 0;
        }
        if (start + search.length() > text.length()) {
            return 0;
        }
        for (int j = 0; j < search.length(); j++) {
            if (!charEquals(text.charAt(start + j), search.charAt(j), caseInsensitive, includeTraditional)) {
                return 0;
            }
        }
        return search.length();
    }

    private static boolean charEquals(char a, char b, boolean caseInsensitive, boolean includeTraditional) {
        // Case folding compares both lowercase and uppercase forms. With includeTraditional on,
        // each single character is converted both ways, and equal simplified forms or equal
        // traditional forms count as a match.
        if (a == b) {
            return true;
        }
        if (caseInsensitive) {
            if (Character.toLowerCase(a) == Character.toLowerCase(b)) {
                return true;
            }
            if (Character.toUpperCase(a) == Character.toUpperCase(b)) {
                return true;
            }
        }
        if (!includeTraditional) {
            return false;
        }
        String sa = String.valueOf(a);
        String sb = String.valueOf(b);
        String aSimple = ZhConverterUtil.toSimple(sa);
        String bSimple = ZhConverterUtil.toSimple(sb);
        if (aSimple.equals(bSimple)) {
            return true;
        }
        String aTrad = ZhConverterUtil.toTraditional(sa);
        String bTrad = ZhConverterUtil.toTraditional(sb);
        return aTrad.equals(bTrad);
    }
}
