/*
 * Turns each table, column and sequence name Hibernate asks about into a prefix plus eight hex
 * characters of a salted SHA-256 over the kind and the logical name. Catalog and schema names pass
 * through unchanged. Each result is recorded twice: taken catches two logical names landing on one
 * physical name, and mapping keeps kind:logical to physical for readers such as the schema
 * migrator. The hash depends only on the salt, kind and name, so a given logical name gets the
 * same physical name on every run.
 */
package com.selrebex.genealogy.offline;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.hibernate.boot.model.naming.Identifier;
import org.hibernate.boot.model.naming.PhysicalNamingStrategy;
import org.hibernate.engine.jdbc.env.spi.JdbcEnvironment;

/**
 * 物理名混淆：表/列/序列在库内的名字只剩前缀 + 一个编号（如 t_xxxxxxxx），真实名不落盘。
 * 逻辑名→物理名用相同盐再算一遍就能复现。
 */
public class OfflineNamingStrategy implements PhysicalNamingStrategy {

    /** 改了它，已有库里的物理名就全都对不上了。 */
    private static final String SALT = "zongyuan-offline-naming-v1";

    private static final String TABLE_PREFIX = "t_";
    private static final String COLUMN_PREFIX = "c_";
    private static final String SEQUENCE_PREFIX = "s_";

    /** "种类:逻辑名"→物理名。 */
    private final Map<String, String> mapping = new ConcurrentSkipListMap<>();

    /**
     * 物理名→逻辑名。冲突检查看这一张表：两个名字哈希到同一个物理名就不成立了。
     */
    private final Map<String, String> taken = new ConcurrentHashMap<>();

    @Override
    public Identifier toPhysicalTableName(Identifier name, JdbcEnvironment jdbcEnvironment) {
        return obfuscate("table", TABLE_PREFIX, name);
    }

    @Override
    public Identifier toPhysicalColumnName(Identifier name, JdbcEnvironment jdbcEnvironment) {
        return obfuscate("column", COLUMN_PREFIX, name);
    }

    @Override
    public Identifier toPhysicalSequenceName(Identifier name, JdbcEnvironment jdbcEnvironment) {
        return obfuscate("sequence", SEQUENCE_PREFIX, name);
    }

    @Override
    public Identifier toPhysicalCatalogName(Identifier name, JdbcEnvironment jdbcEnvironment) {
        // catalog/schema 原样保留。
        return name;
    }

    @Override
    public Identifier toPhysicalSchemaName(Identifier name, JdbcEnvironment jdbcEnvironment) {
        return name;
    }

    /** 已算过的映射的只读视图。 */
    public Map<String, String> mapping() {
        return Collections.unmodifiableMap(mapping);
    }

    private Identifier obfuscate(String kind, String prefix, Identifier name) {
        if (name == null) {
            return null;
        }
        String logical = name.getText();
        // The kind is part of the hashed input, so a table and a column with the same logical name
        // get different hashes, not just different prefixes.
        String physical = prefix + shortHash(kind + ":" + logical);
        // putIfAbsent 返回先占了这个物理名的逻辑名（若有）。
        String previous = taken.putIfAbsent(physical, logical);
        // Asking again for the same logical name finds that name in taken and passes; only a
        // different name on the same physical name fails.
        if (previous != null && !previous.equals(logical)) {
            // 两个不同的逻辑名撞到同一物理名：拒绝继续。
            throw new IllegalStateException(
                    "单机版物理名冲突：" + previous + " 与 " + logical + " 都映射到 " + physical);
        }
        mapping.put(kind + ":" + logical, physical);
        return Identifier.toIdentifier(physical);
    }

    /**
     * 对 {@code 盐 + "|" + 输入} 做 SHA-256，取前 4 字节，即 8 个十六进制字符。
     */
    private static String shortHash(String input) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((SALT + "|" + input).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(8);
            for (int i = 0; i < 4; i++) {
                // %02x on a byte gives two digits even for a negative byte, so the result is
                // always 8 characters: 4 bytes, or 32 bits.
                hex.append(String.format("%02x", digest[i]));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("JVM 不支持 SHA-256", e);
        }
    }

}
