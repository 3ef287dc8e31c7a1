/*
 * Turns a generation number into a display label in one of five formats, writing numbers as
 * Chinese numerals in which selected tens can be swapped for single traditional characters.
 * fromLayout reads the layout JSON once into an Opts record. formatLabel and formatRange pass that
 * record through formatNumber for the digits and through wrapFormat, or their own switch, for the
 * surrounding text. putIntoPayload writes the same normalized settings back out as JSON.
 */
package com.selrebex.genealogy.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 家族世代号显示：中文数字、传统字改换、di_n_shi / shici_n / di_n_dai / custom 等格式。
 */
public final class GenerationLabelFormatter {

    public static final String FORMAT_N_SHI = "n_shi";
    public static final String FORMAT_DI_N_SHI = "di_n_shi";
    public static final String FORMAT_SHICI_N = "shici_n";
    public static final String FORMAT_DI_N_DAI = "di_n_dai";
    public static final String FORMAT_CUSTOM = "custom";

    /**
     * Paired by index with TRAD_CHARS: each tens value here maps to the character at the same
     * position, and tradCharOf does the lookup.
     */
    private static final int[] TRAD_TENS = {20, 30, 40, 50, 60, 70, 80, 90};
    private static final String[] TRAD_CHARS = {"\u5eff", "\u5345", "\u534c", "\u5729", "\u5706", "\u8fdb", "\u67af", "\u67a0"};
    private static final String[] DIGITS = {"〇", "一", "二", "三", "四", "五", "六", "七", "八", "九"};

    private GenerationLabelFormatter() {
    }

    /**
     * A missing or non-array genTraditionalTens falls back to {20}. An array, even an empty one,
     * is used as given after dropping values that have no traditional character; e.g. [20, 35, 30]
     * becomes {20, 30}. Unknown formats become n_shi, any numStyle other than arabic becomes
     * chinese, and prefix and suffix are cut to three chars.
     */
    public static Opts fromLayout(JsonNode layoutSettings) {
        Set<Integer> tens = new LinkedHashSet<>();
        if (layoutSettings != null && layoutSettings.path("genTraditionalTens").isArray()) {
            for (JsonNode n : layoutSettings.path("genTraditionalTens")) {
                int v = n.asInt(0);
                if (tradCharOf(v) != null) {
                    tens.add(v);
                }
            }
        } else {
            tens.add(20);
        }
        String format = normalizeFormat(layoutSettings == null ? null : layoutSettings.path("genFormat").asText(null));
        String numStyle = "arabic".equals(layoutSettings == null ? null : layoutSettings.path("genFormatNumStyle").asText(null))
            ? "arabic" : "chinese";
        String prefix = layoutSettings == null ? "" : layoutSettings.path("genFormatPrefix").asText("");
        String suffix = layoutSettings == null ? "" : layoutSettings.path("genFormatSuffix").asText("");
        if (prefix == null) {
            prefix = "";
        }
        if (suffix == null) {
            suffix = "";
        }
        if (prefix.length() > 3) {
            prefix = prefix.substring(0, 3);
        }
        if (suffix.length() > 3) {
            suffix = suffix.substring(0, 3);
        }
        return new Opts(tens, format, numStyle, prefix, suffix);
    }

    /** 将世代号显示设置写入 payload */
    public static void putIntoPayload(ObjectNode root, JsonNode layoutSettings) {
        // A null root is skipped silently; otherwise keys with these names are replaced with the
        // normalized values.
        if (root == null) {
            return;
        }
        Opts opts = fromLayout(layoutSettings);
        ArrayNode arr = root.putArray("genTraditionalTens");
        for (Integer t : opts.traditionalTens) {
            arr.add(t);
        }
        root.put("genFormat", opts.format);
        root.put("genFormatNumStyle", opts.numStyle);
        root.put("genFormatPrefix", opts.prefix);
        root.put("genFormatSuffix", opts.suffix);
        root.put("genBorderStyle", normalizeBorderStyle(
            layoutSettings == null ? null : layoutSettings.path("genBorderStyle").asText(null)));
    }

    /** 规范化世代边框样式，未知值回退为 thin */
    public static String normalizeBorderStyle(String raw) {
        // Matching is exact after trimming, so a case variant such as Double falls back to thin.
        if (raw == null || raw.isBlank()) {
            return "thin";
        }
        String v = raw.trim();
        return switch (v) {
            case "double", "rounded", "rounded_double", "none", "beige",
                "color1", "color2", "color3", "color4", "color5", "color6" -> v;
            default -> "thin";
        };
    }

    public static String formatLabel(int generation, JsonNode layoutSettings) {
        return formatLabel(generation, fromLayout(layoutSettings));
    }

    public static String formatLabel(int generation, Opts opts) {
        // Generations below 1 produce an empty label rather than an error.
        if (generation < 1) {
            return "";
        }
        String num = formatNumber(generation, opts);
        return wrapFormat(num, opts);
    }

    public static String formatRange(int startGen, int endGen, JsonNode layoutSettings) {
        return formatRange(startGen, endGen, fromLayout(layoutSettings));
    }

    public static String formatRange(int startGen, int endGen, Opts opts) {
        // Reversed or non-positive ranges give an empty string. A one-generation range reuses
        // formatLabel, so 5..5 in n_shi gives 五世 rather than 五至五世.
        if (startGen < 1 || endGen < startGen) {
            return "";
        }
        if (startGen == endGen) {
            return formatLabel(startGen, opts);
        }
        String a = formatNumber(startGen, opts);
        String b = formatNumber(endGen, opts);
        // Mirrors wrapFormat but places 至 between the two numbers inside the same frame; e.g.
        // di_n_shi with 3..12 gives 第三至十二世.
        return switch (opts.format) {
            case FORMAT_DI_N_SHI -> "第" + a + "至" + b + "世";
            case FORMAT_SHICI_N -> "世次" + a + "至" + b;
            case FORMAT_DI_N_DAI -> "第" + a + "至" + b + "代";
            case FORMAT_CUSTOM -> opts.prefix + a + "至" + b + opts.suffix;
            default -> a + "至" + b + "世";
        };
    }

    public static String formatChineseNumber(int generation, Set<Integer> traditionalTens) {
        if (generation < 1) {
            return "";
        }
        // Above 999 the number is returned as Arabic digits, so the numeral logic below only
        // handles 1..999.
        if (generation > 999) {
            return String.valueOf(generation);
        }
        if (generation > 99) {
            String head = DIGITS[generation / 100] + "百";
            int rest = generation % 100;
            if (rest == 0) {
                return head;
            }
            // A small remainder gets a 〇 inserted, e.g. 105 gives 一百〇五. Remainders 10..19 keep the
            // explicit 一十 that toChinese drops for standalone teens, e.g. 112 gives 一百一十二.
            if (rest < 10) {
                return head + "〇" + DIGITS[rest];
            }
            if (rest < 20) {
                return head + "一十" + (rest == 10 ? "" : DIGITS[rest % 10]);
            }
            // Remainders from 20 to 99 recurse, so the traditional tens swap also applies inside
            // hundreds; e.g. 123 becomes 一百 plus the swapped form of 二十三 when 20 is selected.
            return head + formatChineseNumber(rest, traditionalTens);
        }
        String base = toChinese(generation);
        // Only non-round numbers from 21 up are swapped, so 20 and 30 stay 二十 and 三十. With 20
        // selected, 23 has 二十 replaced by the paired traditional character, which is then followed
        // by 三.
        if (generation >= 20 && generation % 10 != 0) {
            int tens = (generation / 10) * 10;
            String trad = tradCharOf(tens);
            if (trad != null && traditionalTens != null && traditionalTens.contains(tens)) {
                String digit = DIGITS[tens / 10];
                return base.replace(digit + "十", trad);
            }
        }
        return base;
    }

    private static String formatNumber(int generation, Opts opts) {
        // Arabic digits apply only to the custom format; in every other format numStyle is ignored
        // and Chinese numerals are used.
        boolean arabic = FORMAT_CUSTOM.equals(opts.format) && "arabic".equals(opts.numStyle);
        if (arabic) {
            return String.valueOf(generation);
        }
        return formatChineseNumber(generation, opts.traditionalTens);
    }

    private static String wrapFormat(String num, Opts opts) {
        return switch (opts.format) {
            case FORMAT_DI_N_SHI -> "第" + num + "世";
            case FORMAT_SHICI_N -> "世次" + num;
            case FORMAT_DI_N_DAI -> "第" + num + "代";
            case FORMAT_CUSTOM -> opts.prefix + num + opts.suffix;
            default -> num + "世";
        };
    }

    private static String toChinese(int n) {
        // Standalone teens omit the leading 一, e.g. 14 gives 十四; callers pass values from 1 to 99.
        if (n == 10) {
            return "十";
        }
        if (n < 10) {
            return DIGITS[n];
        }
        if (n < 20) {
            return "十" + DIGITS[n % 10];
        }
        if (n % 10 == 0) {
            return DIGITS[n / 10] + "十";
        }
        return DIGITS[n / 10] + "十" + DIGITS[n % 10];
    }

    /**
     * Returns null for any value not in TRAD_TENS, which is how fromLayout discards unsupported
     * tens.
     */
    private static String tradCharOf(int tens) {
        for (int i = 0; i < TRAD_TENS.length; i++) {
            if (TRAD_TENS[i] == tens) {
                return TRAD_CHARS[i];
            }
        }
        return null;
    }

    private static String normalizeFormat(String raw) {
        // Accepts the canonical keys plus camelCase and Chinese aliases after trimming; blank or
        // unknown input becomes n_shi, the plain N世 form.
        if (raw == null || raw.isBlank()) {
            return FORMAT_N_SHI;
        }
        return switch (raw.trim()) {
            case FORMAT_DI_N_SHI, "diNShi", "第N世" -> FORMAT_DI_N_SHI;
            case FORMAT_SHICI_N, "shiCiN", "世次N" -> FORMAT_SHICI_N;
            case FORMAT_DI_N_DAI, "diNDai", "第N代" -> FORMAT_DI_N_DAI;
            case FORMAT_CUSTOM, "自定义" -> FORMAT_CUSTOM;
            default -> FORMAT_N_SHI;
        };
    }

    /**
     * traditionalTens keeps the insertion order of the layout array, but formatting only tests
     * membership.
     */
    public record Opts(Set<Integer> traditionalTens, String format, String numStyle, String prefix, String suffix) {
    }
}
