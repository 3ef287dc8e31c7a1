/*
 * Builds display titles for the index, hanging-line chart and lineage table modules from a stored
 * title, a catalog prefix and a fixed suffix. isPlaceholder decides whether a title counts as
 * unset. catalogPrefix uses it to pick the first real title in priority order. resolveModuleTitle
 * uses it, through isStaleAutoTitle, to replace a stored title that was auto-built from a
 * placeholder or from an earlier prefix with the current prefix plus suffix.
 */
package com.selrebex.genealogy.service;

/**
 * 检索表 / 吊线图 / 世系表标题。
 */
public final class LineageCatalogTitles {

    public static final String SUFFIX_INDEX = "检索表";
    public static final String SUFFIX_DIAOXIAN = "吊线图";
    public static final String SUFFIX_SHIXI = "世系表";

    private LineageCatalogTitles() {
    }

    /**
     * Null, blank and a fixed set of default names all count as unset; the match is on the trimmed
     * text, so " 未命名 " is a placeholder too.
     */
    public static boolean isPlaceholder(String raw) {
        if (raw == null) {
            return true;
        }
        String t = raw.trim();
        if (t.isEmpty()) {
            return true;
        }
        return "未命名".equals(t)
                || "未命名总谱".equals(t)
                || "未命名世系".equals(t)
                || "未命名谱眉".equals(t)
                || "总谱分谱标题".equals(t)
                || "世系谱眉名".equals(t);
    }

    /**
     * 按「总谱标题 → 眉题 → 世系名」取分谱目录前缀。
     */
    public static String catalogPrefix(String totalTitle, String eyebrowTitle, String nodeTitle) {
        // The first real title wins and is returned trimmed; when all three are placeholders the
        // empty string comes back, which resolveModuleTitle treats as no prefix.
        if (!isPlaceholder(totalTitle)) {
            return totalTitle.trim();
        }
        if (!isPlaceholder(eyebrowTitle)) {
            return eyebrowTitle.trim();
        }
        if (!isPlaceholder(nodeTitle)) {
            return nodeTitle.trim();
        }
        return "";
    }

    /**
     * Without a previous prefix, only blank stored titles and titles auto-built from a placeholder
     * fall back.
     */
    public static String resolveModuleTitle(String stored, String prefix, String suffix) {
        return resolveModuleTitle(stored, null, prefix, suffix);
    }

    /**
     * 解析检索表 / 吊线图 / 世系表展示标题。
     *
     * @param previousPrefix 世系重命名前的目录前缀，用于修正「旧自动标题」
     */
    public static String resolveModuleTitle(
        String stored,
        String previousPrefix,
        String prefix,
        String suffix
    ) {
        // With prefix "X" and suffix "世系表" the fallback is "X世系表"; a null or blank prefix leaves
        // just "世系表".
        String fallback = prefix == null || prefix.isBlank() ? suffix : prefix + suffix;
        if (stored == null || stored.isBlank()) {
            return fallback;
        }
        String t = stored.trim();
        if (isStaleAutoTitle(t, suffix)) {
            return fallback;
        }
        if (previousPrefix != null
            && !previousPrefix.equals(prefix)
            && t.equals(previousPrefix + suffix)) {
            return fallback;
        }
        return t;
    }

    /** 「未命名世系检索表」等占位前缀的自动标题，改名后应改用新前缀 */
    static boolean isStaleAutoTitle(String stored, String suffix) {
        if (stored == null || suffix == null || !stored.endsWith(suffix)) {
            return false;
        }
        // "未命名世系检索表" with suffix "检索表" leaves "未命名世系", which is a placeholder, so the result is
        // true.
        String prefix = stored.substring(0, stored.length() - suffix.length());
        return isPlaceholder(prefix);
    }
}
