/*
 * Holds the fixed module codes used in audit events and maps each one to a Chinese display label.
 */
package com.selrebex.genealogy.audit;

import java.util.Map;

/** Canonical audit module codes and their display labels. */
public final class AuditModules {

    public static final String FAMILY = "family";
    public static final String LINEAGE = "lineage";
    public static final String MEMBER = "member";
    public static final String DOCUMENT = "document";
    public static final String BOOK = "book";
    public static final String COLLABORATOR = "collaborator";
    public static final String ASSET = "asset";
    public static final String TUTORIAL = "tutorial";

    /**
     * Map.of builds an unmodifiable map and rejects duplicate keys when the class loads.
     */
    private static final Map<String, String> LABELS = Map.of(
            FAMILY, "家族",
            LINEAGE, "世系",
            MEMBER, "族丁",
            DOCUMENT, "文献",
            BOOK, "谱书",
            COLLABORATOR, "协作",
            ASSET, "资源",
            TUTORIAL, "教程"
    );

    private AuditModules() {
    }

    public static String labelOf(String moduleCode) {
        if (moduleCode == null) {
            return "";
        }
        // An unknown code is returned unchanged, so "report" gives "report". Null gives an empty
        // string, so the result is never null.
        return LABELS.getOrDefault(moduleCode, moduleCode);
    }
}
