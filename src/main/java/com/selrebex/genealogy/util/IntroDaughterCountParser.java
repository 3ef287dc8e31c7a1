/*
 * Estimates a daughter count from free biography text. It finds phrases where a birth or adoption
 * verb is followed by 女 and a numeral, or by a numeral and then 女, and adds the numbers from every
 * match of both patterns.
 */
package com.selrebex.genealogy.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 从简介文本中提取女儿总数（「生女N」「生N女」等写法，含抚/撫、养/養、育有）。
 */
public final class IntroDaughterCountParser {

    private static final String NUM = "[〇零一二三四五六七八九十百千廿卅\\d]+";
    private static final String VERB = "(?:生|抚|撫|养|養|育有)";
    private static final Pattern SUFFIX_NUM = Pattern.compile(VERB + "女(" + NUM + ")");
    private static final Pattern INFIX_NUM = Pattern.compile(VERB + "(" + NUM + ")女");

    private IntroDaughterCountParser() {
    }

    /**
     * The two patterns are summed independently, so 生女二 followed later by 抚一女 yields 3.
     */
    public static int sumFromIntro(String intro) {
        if (intro == null || intro.isBlank()) {
            return 0;
        }
        int sum = 0;
        sum += sumMatches(SUFFIX_NUM, intro);
        sum += sumMatches(INFIX_NUM, intro);
        return sum;
    }

    private static int sumMatches(Pattern pattern, String text) {
        int sum = 0;
        Matcher m = pattern.matcher(text);
        while (m.find()) {
            // Tokens that fail to parse, or that parse to zero or less, are skipped instead of
            // failing the whole sum.
            Integer n = parseCountToken(m.group(1));
            if (n != null && n > 0) {
                sum += n;
            }
        }
        return sum;
    }

    private static Integer parseCountToken(String token) {
        if (token == null || token.isBlank()) {
            return null;
        }
        String t = token.trim();
        // Pure ASCII-digit tokens go through parseInt, and a value too large for int yields null;
        // tokens containing Chinese numerals go to NumberStyleConverter.
        if (t.matches("\\d+")) {
            try {
                return Integer.parseInt(t);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return NumberStyleConverter.parseTraditionalChinese(t);
    }
}
