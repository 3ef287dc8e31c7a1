/*
 * Recognises platform administrator accounts by name against a fixed immutable set.
 */
package com.selrebex.genealogy.service;

import java.util.Locale;
import java.util.Set;

/**
 * 平台管理员账号白名单。
 */
public final class PlatformAdminAccounts {

    private static final Set<String> ACCOUNTS = Set.of("system", "admin", "genealogy_admin");

    private PlatformAdminAccounts() {
    }

    public static Set<String> accounts() {
        return ACCOUNTS;
    }

    /**
     * Input is trimmed and lowercased with the root locale, so " Admin " matches. Null or blank
     * input is never an admin.
     */
    public static boolean isPlatformAdmin(String account) {
        if (account == null || account.isBlank()) {
            return false;
        }
        return ACCOUNTS.contains(account.trim().toLowerCase(Locale.ROOT));
    }
}
