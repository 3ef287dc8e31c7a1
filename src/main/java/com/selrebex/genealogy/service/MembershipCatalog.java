/*
 * Holds the fixed table of purchasable membership products. A static initializer builds it once
 * and indexes it two ways, by product code and by tier, so an order's package code and a user's
 * tier resolve to the same definition. Free-tier limits and per-tier people caps are plain
 * constants. titleOf also supplies display names for tiers that have no product entry.
 */
package com.selrebex.genealogy.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 可购买会员商品的纯配置目录：编码、档位、名称、年费、人数上限展示。
 *
 * <p>「终身免年费版」（TIER_LIFETIME）不在售，故不在本目录内。</p>
 */
public final class MembershipCatalog {

    // ---- 档位编码 ----

    /** 免费版。 */
    public static final String TIER_FREE = "free";
    /** 家族版（≤2000 人），年费 99 元。 */
    public static final String TIER_FAMILY = "family";
    /** 至尊版（≤10000 人），年费 199 元。 */
    public static final String TIER_SUPREME = "supreme";
    /** 谱商版（不限人数），年费 299 元。 */
    public static final String TIER_MERCHANT = "merchant";
    /** 终身免年费，不在售。 */
    public static final String TIER_LIFETIME = "lifetime";

    // ---- 可购买的商品编码 ----

    public static final String CODE_FAMILY = "membership_family";
    public static final String CODE_SUPREME = "membership_supreme";
    public static final String CODE_MERCHANT = "membership_merchant";

    // ---- 免费版上限 ----

    /** 免费版人数上限。 */
    public static final int FREE_PEOPLE_CAP = 20;
    /** 免费版预览上限。 */
    public static final int FREE_PREVIEW_CAP = 10;
    /** 免费版证明下载次数上限。 */
    public static final int FREE_PROOF_DOWNLOAD_CAP = 5;
    /** 免费版字形上限。 */
    public static final int FREE_GLYPH_CAP = 2;
    /** 免费版创建的家族数上限。 */
    public static final int FREE_FAMILY_CAP = 1;

    /** 家族版人数上限。 */
    public static final int FAMILY_PEOPLE_CAP = 2000;
    /** 至尊版人数上限。 */
    public static final int SUPREME_PEOPLE_CAP = 10000;

    /** 可购买的会员商品定义：code / tier / 名称 / 说明 / 展示人数上限 / 是否不限人数 / 售价（分）/ 描述。 */
    public record MembershipDef(String code, String tier, String title, String subtitle,
                                int peopleCap, boolean unlimited, int amountFen, String description) {
    }

    /**
     * Both maps keep insertion order, so purchasable() lists products as family, supreme,
     * merchant. They are filled only during class initialization and only read afterwards.
     */
    private static final Map<String, MembershipDef> BY_CODE = new LinkedHashMap<>();
    private static final Map<String, MembershipDef> BY_TIER = new LinkedHashMap<>();

    static {
        // Prices are in fen, so 9900 is 99 yuan.
        put(new MembershipDef(CODE_FAMILY, TIER_FAMILY, "家族版", "适合编修 2000 人以内家谱",
                FAMILY_PEOPLE_CAP, false, 9900, "修谱会员-家族版（一年）"));
        put(new MembershipDef(CODE_SUPREME, TIER_SUPREME, "至尊版", "适合大家族修谱，10000 人以内",
                SUPREME_PEOPLE_CAP, false, 19900, "修谱会员-至尊版（一年）"));
        // The merchant tier stores peopleCap 0 with unlimited true, so callers must check
        // unlimited before treating peopleCap as a limit.
        put(new MembershipDef(CODE_MERCHANT, TIER_MERCHANT, "谱商版", "适合修谱机构使用，不限人数",
                0, true, 29900, "修谱会员-谱商版（一年）"));
    }

    private MembershipCatalog() {
    }

    /**
     * Each definition is indexed in both maps, and a repeated code or tier would overwrite the
     * earlier entry.
     */
    private static void put(MembershipDef def) {
        BY_CODE.put(def.code(), def);
        BY_TIER.put(def.tier(), def);
    }

    /**
     * Returns null for an unknown code.
     */
    public static MembershipDef get(String packageCode) {
        return BY_CODE.get(packageCode);
    }

    public static MembershipDef byTier(String tier) {
        return BY_TIER.get(tier);
    }

    /**
     * Null is rejected explicitly before the map lookup.
     */
    public static boolean isMembership(String packageCode) {
        return packageCode != null && BY_CODE.containsKey(packageCode);
    }

    /** 全部可购买会员商品。 */
    public static List<MembershipDef> purchasable() {
        // Returns a new list on each call, so callers can modify it without changing the catalog.
        return new ArrayList<>(BY_CODE.values());
    }

    /** 档位 → 展示名（含免费版/终身版等非在售档位）。 */
    public static String titleOf(String tier) {
        // Lifetime is checked first because it has no catalog entry. Null, blank, free and any
        // unrecognised tier all fall back to the free title.
        if (TIER_LIFETIME.equals(tier)) return "终身免年费版";
        if (TIER_FREE.equals(tier) || tier == null || tier.isBlank()) return "免费版";
        MembershipDef def = BY_TIER.get(tier);
        return def == null ? "免费版" : def.title();
    }
}
