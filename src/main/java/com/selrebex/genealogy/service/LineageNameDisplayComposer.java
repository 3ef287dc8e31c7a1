/*
 * Builds a member's display name from a surname, a given name and JSON layout settings. Female-bio
 * nodes follow the chosen daughter mode. Members of kind FEMALE_SPOUSE_OF_MALE get the bare given
 * name. Everyone else, and daughters under FOLLOW_RULES, get the living or deceased display mode
 * from the settings, which defaults to given_only. Deceased members who are not female-bio may
 * then get a suffix that depends on the length of the given name.
 */
package com.selrebex.genealogy.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.selrebex.genealogy.entity.LineMember;

/**
 * 按「生死 + 显示模式 + 已故后缀」组装展示名。
 */
public final class LineageNameDisplayComposer {

    /**
     * 女系姓名展示策略。
     * <ul>
     *   <li>{@link #LEGACY}：姓+名，不加后缀</li>
     *   <li>{@link #HIDE_SURNAME}：隐藏姓氏</li>
     *   <li>{@link #FOLLOW_RULES}：按布局的生死显示模式组装，但不追加已故后缀</li>
     * </ul>
     */
    public enum DaughterNameMode {
        LEGACY,
        HIDE_SURNAME,
        FOLLOW_RULES
    }

    private LineageNameDisplayComposer() {}

    public static String computeNameDisplay(LineMember member, String surname, String given, JsonNode layoutSettings) {
        // Callers without a daughter mode get LEGACY, which means surname plus given name for
        // female-bio members.
        return computeNameDisplay(member, surname, given, layoutSettings, DaughterNameMode.LEGACY);
    }

    public static String computeNameDisplay(
            LineMember member, String surname, String given, JsonNode layoutSettings, DaughterNameMode daughterMode) {
        // A blank given name yields an empty string whatever the mode. Otherwise the given name is
        // returned untrimmed.
        if (given == null || given.trim().isEmpty()) return "";
        if (member == null) return given;
        boolean female = isFemaleBio(member);
        if (female) {
            if (daughterMode == null || daughterMode == DaughterNameMode.LEGACY) {
                return formatSurnameGiven(nullToEmpty(surname), given);
            }
            if (daughterMode == DaughterNameMode.HIDE_SURNAME) {
                return given;
            }
            // FOLLOW_RULES：女系按与男系相同的显示模式处理，但不加已故后缀
        } else if (!appliesNameDisplayRules(member)) {
            // Reached only for FEMALE_SPOUSE_OF_MALE members, because female-bio members were
            // handled in the branch above.
            return given;
        }
        boolean living = isLiving(member);
        String mode = living
                ? layoutText(layoutSettings, "nameDisplayLiving", "given_only")
                : layoutText(layoutSettings, "nameDisplayDeceased", "given_only");
        String base = applyDisplayMode(mode, nullToEmpty(surname), given);
        // Female-bio members that reach this point under FOLLOW_RULES never get the deceased
        // suffix.
        if (!living && !female) {
            base = appendDeceasedSuffix(base, given, layoutSettings);
        }
        return base;
    }

    static boolean isFemaleBio(LineMember member) {
        return "FEMALE_BIO".equals(member.getNodeKind());
    }

    static boolean appliesNameDisplayRules(LineMember member) {
        String nodeKind = member.getNodeKind();
        return !isFemaleBio(member) && !"FEMALE_SPOUSE_OF_MALE".equals(nodeKind);
    }

    static boolean isLiving(LineMember member) {
        Integer living = member.getIsLiving();
        // A null flag counts as living, so only an explicit 0 marks a member as deceased.
        return living == null || living != 0;
    }

    /**
     * Unknown modes fall back to the given name. Under surname_if_single_given, a one-character
     * given name is prefixed with the surname, while a two-character one is returned alone.
     */
    static String applyDisplayMode(String mode, String surname, String given) {
        if (mode == null || mode.isBlank() || "given_only".equals(mode)) {
            return given;
        }
        if ("surname_given".equals(mode)) {
            return formatSurnameGiven(surname, given);
        }
        if ("surname_if_single_given".equals(mode)) {
            if (given.length() == 1) {
                return formatSurnameGiven(surname, given);
            }
            return given;
        }
        return given;
    }

    static String formatSurnameGiven(String surname, String given) {
        // An empty surname yields only the given name, with no separator in either case.
        return surname.isEmpty() ? given : surname + given;
    }

    static String appendDeceasedSuffix(String base, String given, JsonNode layoutSettings) {
        if (base.isEmpty()) return base;
        int len = given.length();
        // Length is counted in Java chars. When a suffix is enabled but its text is blank or
        // missing, 公 is used.
        if (len == 1 && layoutBool(layoutSettings, "deceasedSingleSuffixEnabled")) {
            return base + layoutText(layoutSettings, "deceasedSingleSuffix", "公");
        }
        if (len >= 2 && layoutBool(layoutSettings, "deceasedMultiSuffixEnabled")) {
            return base + layoutText(layoutSettings, "deceasedMultiSuffix", "公");
        }
        return base;
    }

    /**
     * A missing settings object, a missing or null key, or blank text all yield the default.
     * Non-text nodes are read through asText.
     */
    private static String layoutText(JsonNode layoutSettings, String key, String defaultValue) {
        if (layoutSettings == null || layoutSettings.isMissingNode()) return defaultValue;
        JsonNode node = layoutSettings.get(key);
        if (node == null || node.isNull()) return defaultValue;
        String text = node.asText("").trim();
        return text.isEmpty() ? defaultValue : text;
    }

    private static boolean layoutBool(JsonNode layoutSettings, String key) {
        if (layoutSettings == null || layoutSettings.isMissingNode()) return false;
        JsonNode node = layoutSettings.get(key);
        // An absent key means false. Other nodes are converted by Jackson's asBoolean with false
        // as the fallback.
        return node != null && node.asBoolean(false);
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
