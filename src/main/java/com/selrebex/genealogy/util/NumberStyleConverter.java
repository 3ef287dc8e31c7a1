/*
 * Rewrites numbers in export text into the style named by the layout settings' contentNumberStyle
 * field, either toward Arabic digits or toward Chinese numerals. The public entry points
 * convertPlain, convertHtml and formatCount first check applies and resolveStyle, and they return
 * their input unchanged for the original style. Text goes through convertWithProtectedRegions,
 * which uses stash to swap protected spans for private-use placeholder characters, runs
 * convertCore and then puts the spans back. convertCore hands off to toArabic or toChinese, each a
 * fixed sequence of regex passes through the local replaceAll helper, so each pass sees the output
 * of the one before it.
 */
package com.selrebex.genealogy.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 按排版设置对导出文本中的数字做风格转换：
 * <ul>
 *     <li>original — 不转换</li>
 *     <li>arabic — 转为阿拉伯数字</li>
 *     <li>chinese_zero — 转为汉字数字</li>
 *     <li>chinese_circle — 转为汉字数字</li>
 * </ul>
 */
public final class NumberStyleConverter {

    /**
     * Accepted values of contentNumberStyle; resolveStyle maps any other value to ORIGINAL.
     */
    public static final String ORIGINAL = "original";
    public static final String ARABIC = "arabic";
    public static final String CHINESE_CIRCLE = "chinese_circle";
    public static final String CHINESE_ZERO = "chinese_zero";

    /**
     * Glyph tables indexed by digit value 0–9; DIGIT_LING is picked when the style is chinese_zero
     * and DIGIT_CIRCLE otherwise.
     */
    private static final String[] DIGIT_CIRCLE = {"", "", "", "", "", "", "", "", "", ""};
    private static final String[] DIGIT_LING = {"", "", "", "", "", "", "", "", "", ""};

    /**
     * convertHtml replaces each whole match with '>' + converted group 1 + '<', so group 1 must
     * hold only the text between two tags.
     */
    private static final Pattern HTML_TEXT_NODE = Pattern.compile("", Pattern.DOTALL);

    /**
     * Spans matching this are stashed before any other step, so they come through conversion
     * unchanged.
     */
    private static final Pattern PUA_MARK = Pattern.compile("");

    /**
     * Spans held back from conversion when convertPlain runs with protectAge true; HTML conversion
     * does not use it.
     */
    private static final Pattern AGE_SEGMENT = Pattern.compile("");

    /**
     * In toChinese, group 1 goes through Integer.parseInt and is then spelled digit by digit
     * rather than as a counted number.
     */
    private static final Pattern ARABIC_YEAR = Pattern.compile("");

    /** 以汉字逐位书写的年份 */
    private static final Pattern CHINESE_YEAR =
            Pattern.compile("([〇零一二三四五六七八九]{2,4})年");

    /**
     * Group 1 is parsed as the month; a value outside 1–12 leaves the whole match as it was.
     */
    private static final Pattern ARABIC_MONTH = Pattern.compile("");

    /**
     * Group 1 is parsed as the day; a value outside 1–31 leaves the whole match as it was.
     */
    private static final Pattern ARABIC_DAY =
            Pattern.compile("");

    /**
     * In toChinese the whole match is parsed as a long, and only 1–9999 is converted, so an
     * oversized digit run that fails parsing is kept verbatim.
     */
    private static final Pattern ARABIC_NUMBER = Pattern.compile("");

    /** 开头的汉字数字后接量词/单位 */
    private static final Pattern UNIT_AFTER_CN = Pattern.compile(
            "^([〇零一二三四五六七八九十百千廿卅]{1,12})"
                    + "(个|人|名|位|子|女|岁|年|月|日|时|分|卷|页|次|条|项|章|节)");

    /** 受保护片段占位字符的起点（私用区） */
    private static final char HOLD_BASE = '\ue200';

    private NumberStyleConverter() {
    }

    /**
     * Any settings node that is present and not JSON null turns conversion on; which style applies
     * is decided later by resolveStyle.
     */
    public static boolean applies(JsonNode layoutSettings) {
        return layoutSettings != null && !layoutSettings.isNull();
    }

    /**
     * Exact, case-sensitive comparison with no trimming; normalizeDocumentStyle trims before it
     * calls this.
     */
    public static boolean isExplicitStyle(String style) {
        return ORIGINAL.equals(style)
                || ARABIC.equals(style)
                || CHINESE_ZERO.equals(style)
                || CHINESE_CIRCLE.equals(style);
    }

    /**
     * 校验为合法风格，非法则返回 null。
     */
    public static String normalizeDocumentStyle(String raw) {
        if (raw == null) {
            return null;
        }
        // Trimming lets " arabic " through, and it is returned as "arabic".
        String s = raw.trim();
        return isExplicitStyle(s) ? s : null;
    }

    /**
     * 将风格写入排版设置的副本；风格非法时原样返回。
     */
    public static JsonNode withDocumentStyle(JsonNode layoutSettings, String documentStyle) {
        String style = normalizeDocumentStyle(documentStyle);
        if (style == null) {
            // An invalid style returns the caller's own node and not a copy.
            return layoutSettings;
        }
        ObjectNode copy;
        if (layoutSettings != null && layoutSettings.isObject()) {
            // The deep copy leaves the caller's settings untouched; input that is not an object
            // (null, array, text) is replaced by a fresh object holding only the style.
            copy = layoutSettings.deepCopy();
        } else {
            copy = JsonNodeFactory.instance.objectNode();
        }
        copy.put("contentNumberStyle", style);
        return copy;
    }

    public static String resolveStyle(JsonNode layoutSettings) {
        if (layoutSettings == null || layoutSettings.isNull()) {
            return ORIGINAL;
        }
        // path gives a missing node when the field is absent, so asText falls back to ORIGINAL; an
        // explicit "original" or an unknown value also ends as ORIGINAL.
        String s = layoutSettings.path("contentNumberStyle").asText(ORIGINAL).trim();
        if (ARABIC.equals(s) || CHINESE_ZERO.equals(s) || CHINESE_CIRCLE.equals(s)) {
            return s;
        }
        return ORIGINAL;
    }

    /**
     * 纯文本，默认保护年龄片段。
     */
    public static String convertPlain(String text, JsonNode layoutSettings) {
        return convertPlain(text, layoutSettings, true);
    }

    /**
     * @param protectAge 为 true 时年龄片段不参与转换
     */
    public static String convertPlain(String text, JsonNode layoutSettings, boolean protectAge) {
        if (!applies(layoutSettings) || text == null || text.isEmpty()) {
            return text;
        }
        String style = resolveStyle(layoutSettings);
        if (ORIGINAL.equals(style)) {
            return text;
        }
        if (protectAge) {
            // Age spans are stashed together with PUA_MARK spans, then restored after conversion.
            return convertWithProtectedRegions(text, style, AGE_SEGMENT);
        }
        return convertCore(text, style);
    }

    /**
     * HTML 正文：仅改写标签外的文本节点。
     */
    public static String convertHtml(String html, JsonNode layoutSettings) {
        if (!applies(layoutSettings) || html == null || html.isEmpty()) {
            return html;
        }
        String style = resolveStyle(layoutSettings);
        if (ORIGINAL.equals(style)) {
            return html;
        }
        Matcher m = HTML_TEXT_NODE.matcher(html);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String inner = m.group(1);
            // A skipped blank node is not appended here, but its characters are still copied by
            // the next appendReplacement or by appendTail.
            if (inner == null || inner.isBlank()) {
                continue;
            }
            // A null protect pattern means only PUA_MARK spans are held back, so age text inside
            // HTML is converted.
            String converted = convertWithProtectedRegions(inner, style, null);
            m.appendReplacement(sb, ">" + Matcher.quoteReplacement(converted) + "<");
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * 按风格格式化计数；n ≤ 0 返回空串，未设置风格或 original 时返回 null。
     */
    public static String formatCount(int n, JsonNode layoutSettings) {
        // This check comes before the settings check, so n ≤ 0 gives "" even when no settings
        // exist; null means only that no style applies.
        if (n <= 0) {
            return "";
        }
        if (!applies(layoutSettings)) {
            return null;
        }
        String style = resolveStyle(layoutSettings);
        if (ORIGINAL.equals(style)) {
            return null;
        }
        if (ARABIC.equals(style)) {
            return String.valueOf(n);
        }
        boolean useLing = CHINESE_ZERO.equals(style);
        // Values above 9999 come back as Arabic digits from toTraditionalChinese even in the
        // Chinese styles.
        return toTraditionalChinese(n, useLing);
    }

    /**
     * Placeholders are numbered by position in holders across both stash calls: with two PUA marks
     * and one protected span, the marks become HOLD_BASE and HOLD_BASE+1 and the span becomes
     * HOLD_BASE+2.
     */
    private static String convertWithProtectedRegions(String text, String style, Pattern protect) {
        List<String> holders = new ArrayList<>();
        String work = text;
        work = stash(work, PUA_MARK, holders);
        if (protect != null) {
            work = stash(work, protect, holders);
        }
        work = convertCore(work, style);
        for (int i = 0; i < holders.size(); i++) {
            work = work.replace(String.valueOf((char) (HOLD_BASE + i)), holders.get(i));
        }
        return work;
    }

    private static String stash(String text, Pattern pattern, List<String> holders) {
        Matcher m = pattern.matcher(text);
        StringBuffer sb = new StringBuffer();
        // Stops after 200 held spans in total; any later matches stay in the text through
        // appendTail and are converted like the rest.
        while (m.find() && holders.size() < 200) {
            String token = String.valueOf((char) (HOLD_BASE + holders.size()));
            holders.add(m.group());
            m.appendReplacement(sb, Matcher.quoteReplacement(token));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String convertCore(String text, String style) {
        if (ARABIC.equals(style)) {
            return toArabic(text);
        }
        boolean useLing = CHINESE_ZERO.equals(style);
        return toChinese(text, useLing);
    }

    private static String toChinese(String text, boolean useLing) {
        String out = text;
        // Years run before months, days and the general number pass, so a year such as 1985 is
        // spelled with one glyph per digit (digits[1], digits[9], digits[8], digits[5]) instead of
        // the thousands form that the ARABIC_NUMBER pass would produce.
        out = replaceAll(out, ARABIC_YEAR, m -> digitByDigitYear(Integer.parseInt(m.group(1)), useLing) + "");
        // Years already written in Chinese digits are re-spelled glyph by glyph with the chosen
        // table, so 〇 and 零 become the same zero form.
        out = replaceAll(out, CHINESE_YEAR, m -> normalizeChineseYearDigits(m.group(1), useLing) + "");
        out = replaceAll(out, ARABIC_MONTH, m -> {
            int v = Integer.parseInt(m.group(1));
            if (v < 1 || v > 12) {
                return m.group();
            }
            return toTraditionalChinese(v, useLing) + "";
        });
        out = replaceAll(out, ARABIC_DAY, m -> {
            int v = Integer.parseInt(m.group(1));
            if (v < 1 || v > 31) {
                return m.group();
            }
            return toTraditionalChinese(v, useLing) + "";
        });
        out = replaceAll(out, ARABIC_NUMBER, m -> {
            long v;
            try {
                v = Long.parseLong(m.group());
            } catch (NumberFormatException e) {
                return m.group();
            }
            // Zero is left alone, and so is anything above 9999, which toTraditionalChinese could
            // not render as Chinese anyway.
            if (v <= 0 || v > 9999) {
                return m.group();
            }
            return toTraditionalChinese((int) v, useLing);
        });
        out = normalizeTradZeroPlaceholder(out, useLing);
        return out;
    }

    /**
     * 将正文中的汉字数字转为阿拉伯数字。
     */
    private static String toArabic(String text) {
        String out = text;
        // Chinese-digit years are read positionally first; once they are Arabic digits, the later
        // Chinese-numeral patterns can no longer match them.
        out = replaceAll(out, CHINESE_YEAR, m -> {
            // parseDigitYear reads 一九八五 as 1985 and returns null if any glyph is not a digit.
            Integer y = parseDigitYear(m.group(1));
            if (y == null) {
                return m.group();
            }
            return y + "";
        });
        out = out.replace("", "").replace("", "")
                .replace("", "");
        // 1-3 位汉字月/日（含廿、卅）转阿拉伯
        out = replaceAll(out, Pattern.compile("([一二三四五六七八九十廿卅]{1,3})月"), m -> {
            // parseTraditionalChinese handles 廿 and 卅 as 20 and 30, so 廿 alone gives 20 and 十二
            // gives 12, which is kept only when it lies within 1–12.
            Integer v = parseTraditionalChinese(m.group(1));
            if (v == null || v < 1 || v > 12) {
                return m.group();
            }
            return v + "";
        });
        out = replaceAll(out, Pattern.compile("初([一二三四五六七八九十]{1,3})日?"), m -> {
            // For example 初十 gives 10 and 初五 gives 5; anything outside 1–31 is left as matched.
            Integer v = parseTraditionalChinese(m.group(1));
            if (v == null || v < 1 || v > 31) {
                return m.group();
            }
            return v + "";
        });
        out = replaceAll(out, Pattern.compile("([一二三四五六七八九十廿卅]{1,3})日"), m -> {
            Integer v = parseTraditionalChinese(m.group(1));
            if (v == null || v < 1 || v > 31) {
                return m.group();
            }
            return v + "";
        });

        // Anchored with ^, so only a number at the very start of the text is converted, and the
        // unit in group 2 is kept: 三十岁 becomes 30岁.
        out = replaceAll(out, UNIT_AFTER_CN, m -> {
            Integer v = parseTraditionalChinese(m.group(1));
            if (v == null) {
                return m.group();
            }
            return v + m.group(2);
        });
        // 带千/百/十/廿/卅位的独立汉字数字
        out = replaceAll(out, Pattern.compile(
                "(?<![〇零一二三四五六七八九十百千廿卅])"
                        + "([一二三四五六七八九]?千)?"
                        + "([一二三四五六七八九]?百[〇零]?[一二三四五六七八九]?)?"
                        + "([一二三四五六七八九]?十[一二三四五六七八九]?|廿[一二三四五六七八九]?|卅[一二三四五六七八九]?)"
                        + "(?![〇零一二三四五六七八九十百千廿卅])"), m -> {
            // The lookarounds keep a match from starting or ending inside a longer run of
            // numerals, and the last group needs 十, 廿 or 卅. For example, 三百二十一 matches with 三百 in
            // group 2 and 二十一 in group 3; parsing gives section 3 → total 300, section 2 → 320,
            // then a trailing 1 → 321.
            String whole = m.group();
            if (whole == null || whole.isEmpty()) {
                return whole;
            }
            if (whole.length() < 2 && !whole.contains("") && !whole.contains("") && !whole.contains("")) {
                return whole;
            }
            Integer v = parseTraditionalChinese(whole);
            if (v == null) {
                return whole;
            }
            return String.valueOf(v);
        });
        return out;
    }

    private static String digitByDigitYear(int year, boolean useLing) {
        String[] digits = useLing ? DIGIT_LING : DIGIT_CIRCLE;
        // Negative input clamps to 0 and so yields the single zero glyph.
        String s = String.valueOf(Math.max(0, year));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            int d = s.charAt(i) - '0';
            sb.append(digits[d]);
        }
        return sb.toString();
    }

    /** 将汉字位年逐字统一为目标字形 */
    private static String normalizeChineseYearDigits(String yearDigits, boolean useLing) {
        // Characters that digitCharValue does not recognise are copied unchanged.
        String[] digits = useLing ? DIGIT_LING : DIGIT_CIRCLE;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < yearDigits.length(); i++) {
            char c = yearDigits.charAt(i);
            int d = digitCharValue(c);
            if (d < 0) {
                sb.append(c);
            } else {
                sb.append(digits[d]);
            }
        }
        return sb.toString();
    }

    private static Integer parseDigitYear(String yearDigits) {
        if (yearDigits == null || yearDigits.isEmpty()) {
            return null;
        }
        // Positional base-10 read, for example 二〇二〇 → 2·1000 + 0·100 + 2·10 + 0 = 2020.
        int v = 0;
        for (int i = 0; i < yearDigits.length(); i++) {
            int d = digitCharValue(yearDigits.charAt(i));
            if (d < 0) {
                return null;
            }
            v = v * 10 + d;
        }
        return v;
    }

    private static int digitCharValue(char c) {
        // Unit characters such as 十, 百 and 千 give -1, which callers use to tell digits apart from
        // units.
        return switch (c) {
            case '零', '〇' -> 0;
            case '一' -> 1;
            case '二' -> 2;
            case '三' -> 3;
            case '四' -> 4;
            case '五' -> 5;
            case '六' -> 6;
            case '七' -> 7;
            case '八' -> 8;
            case '九' -> 9;
            default -> -1;
        };
    }

    /**
     * Covers 1–9999: n ≤ 0 gives an empty string, and larger n falls back to Arabic digits. The
     * hundreds and thousands branches recurse on the remainder and insert the zero glyph when a
     * place is skipped, for example 1005 → thousands 1, rest 5 < 100 → head + zero +
     * toTraditionalChinese(5).
     */
    static String toTraditionalChinese(int n, boolean useLing) {
        if (n <= 0) {
            return "";
        }
        if (n > 9999) {
            return String.valueOf(n);
        }
        String zero = useLing ? "" : "";
        String[] d = useLing ? DIGIT_LING : DIGIT_CIRCLE;
        if (n < 10) {
            return d[n];
        }
        if (n == 10) {
            return "";
        }
        if (n < 20) {
            return "" + d[n % 10];
        }
        if (n < 100) {
            int tens = n / 10;
            int ones = n % 10;
            return d[tens] + "" + (ones == 0 ? "" : d[ones]);
        }
        if (n < 1000) {
            int hundreds = n / 100;
            int rest = n % 100;
            String head = d[hundreds] + "";
            if (rest == 0) {
                return head;
            }
            // A remainder under 10 needs the zero glyph, as in 105 → head + zero + d[5]; a
            // remainder of 10–99 recurses without it.
            if (rest < 10) {
                return head + zero + d[rest];
            }
            return head + toTraditionalChinese(rest, useLing);
        }
        int thousands = n / 1000;
        int rest = n % 1000;
        String head = d[thousands] + "";
        if (rest == 0) {
            return head;
        }
        if (rest < 100) {
            return head + zero + toTraditionalChinese(rest, useLing);
        }
        return head + toTraditionalChinese(rest, useLing);
    }

    static Integer parseTraditionalChinese(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        // 零 is folded into 〇 so the two zero forms parse alike.
        String s = text.replace('零', '〇');
        if (s.matches("[〇一二三四五六七八九]+") && !s.contains("") && !s.contains("") && !s.contains("")) {
            return parseDigitYear(s);
        }
        // A digit sets the pending section, and each unit adds section × unit (1 × unit when no
        // digit came before it) and then clears the section.
        int total = 0;
        int section = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int d = digitCharValue(c);
            if (d >= 0) {
                section = d;
            } else {
                switch (c) {
                    case '〇' -> section = 0;
                    case '十' -> {
                        total += (section == 0 ? 1 : section) * 10;
                        section = 0;
                    }
                    case '百' -> {
                        total += (section == 0 ? 1 : section) * 100;
                        section = 0;
                    }
                    case '千' -> {
                        total += (section == 0 ? 1 : section) * 1000;
                        section = 0;
                    }
                    case '廿' -> {
                        total += 20;
                        section = 0;
                    }
                    case '卅' -> {
                        total += 30;
                        section = 0;
                    }
                    default -> {
                        return null;
                    }
                }
            }
        }
        // The last digit after the final unit is added here: 三十五 gives total 30 plus section 5 =
        // 35. A loop total of 0 yields null.
        total += section;
        return total > 0 ? total : null;
    }

    private static String normalizeTradZeroPlaceholder(String text, boolean useLing) {
        if (useLing) {
            return text.replaceAll("", "");
        }
        return text.replaceAll("", "");
    }

    private static String replaceAll(String text, Pattern pattern, Function<Matcher, String> replacer) {
        Matcher m = pattern.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // The replacer's output is quoted, so $ and backslashes in it are inserted literally.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacer.apply(m)));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
