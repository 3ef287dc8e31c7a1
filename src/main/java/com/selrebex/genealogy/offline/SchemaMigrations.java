package com.selrebex.genealogy.offline;

import java.util.List;

/**
 * 单机版的库结构版本登记簿。
 *
 * <p>版本号从 1 起，每一步都是上一版 +1，不跳号。{@link OfflineSchemaMigrator}
 * 从库里记的版本读起，补上之后的所有步。
 */
public final class SchemaMigrations {

    /** 本软件要求的库结构版本。改结构时在 STEPS 里加一步、并把此值 +1。 */
    public static final int LATEST = 1;

    /** 增量步骤；每步至少一条 SQL，版本号从 2 起逐个递增。 */
    public static final List<Step> STEPS = List.of();

    private SchemaMigrations() {}

    /** 版本号大于 {@code currentVersion} 的步骤（按 STEPS 里的顺序）。 */
    public static List<Step> stepsAfter(int currentVersion) {
        return stepsAfter(currentVersion, STEPS);
    }

    /** 版本号大于 {@code currentVersion} 的步骤。 */
    static List<Step> stepsAfter(int currentVersion, List<Step> steps) {
        // Keeps list order and does not sort. E.g. current 2 with steps v2, v3, v4 yields v3, v4.
        return steps.stream().filter(s -> s.version() > currentVersion).toList();
    }

    /** 校验：步骤版本号 2…LATEST 连续递增，且最后一步就是 LATEST。 */
    public static void validate() {
        validate(STEPS, LATEST);
    }

    /**
     * With STEPS empty and latest 1, the loop never runs and expected stays 1, so validation
     * passes.
     */
    static void validate(List<Step> steps, int latest) {
        if (latest < 1) {
            throw new IllegalStateException("LATEST 至少是 1，实为 " + latest);
        }
        int expected = 1;
        for (Step step : steps) {
            // E.g. steps v2, v4 fail at v4 with "expected 3".
            if (step.version() != expected + 1) {
                throw new IllegalStateException(
                        "迁移步骤版本号必须从 2 起逐个递增，期望 "
                                + (expected + 1) + "，实为 " + step.version());
            }
            if (step.statements().isEmpty()) {
                throw new IllegalStateException("迁移步骤 v" + step.version() + " 一条语句都没有");
            }
            expected = step.version();
        }
        if (expected != latest) {
            throw new IllegalStateException(
                    "LATEST 是 " + latest + "，但步骤表只铺到 v" + expected + "，两者必须一致");
        }
    }

    /**
     * 一次结构变更。
     *
     * @param version     本步落地后的库结构版本
     * @param description 这步做了什么，会写进日志
     * @param statements  按序执行的原生 SQL
     */
    public record Step(int version, String description, List<String> statements) {}
}
