/*
 * Deletes rows from a fixed set of database tables through native SQL. The table name is checked
 * against the whitelist before it is concatenated into the statement, then against a cached set of
 * real table names read once from JDBC metadata. A missing table therefore returns 0 instead of
 * raising an SQL error.
 */
package com.selrebex.genealogy.service;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 按白名单清理遗留表数据。
 * <p>
 * 白名单：{@code line_member_parent_relation}、
 * {@code doc_template}、{@code doc_template_apply_log}、{@code doc_font}、{@code ops_backup_job}。
 * <p>
 * 首次使用时通过 {@code DatabaseMetaData} 探测当前库的真实表清单并缓存下来：
 * <ul>
 *   <li>不在白名单内的表会抛异常；</li>
 *   <li>白名单内但当前库不存在的表静默跳过，返回 0。</li>
 * </ul>
 */
@Component
public class LegacyTableCleaner {

    private static final Logger log = LoggerFactory.getLogger(LegacyTableCleaner.class);

    /** 允许清理的遗留表白名单。 */
    private static final Set<String> CLEANABLE = Set.of(
            "line_member_parent_relation",
            "doc_template",
            "doc_template_apply_log",
            "doc_font",
            "ops_backup_job");

    @PersistenceContext
    private EntityManager entityManager;

    /** 缓存当前库的真实表清单（小写），避免对不存在的遗留表执行 DELETE。 */
    private volatile Set<String> existingTables;

    /**
     * 删除遗留表中满足条件的行。
     *
     * @param table       白名单表名
     * @param whereClause 不含 WHERE 的条件片段（使用 {@code ?1、?2...} 占位符）
     * @param params      与占位符一一对应
     * @return 删除行数；表不存在时返回 0
     */
    public int deleteFrom(String table, String whereClause, Object... params) {
        // Exact string match, so the caller must pass the lowercase name.
        if (!CLEANABLE.contains(table)) {
            throw new IllegalArgumentException("不在遗留表白名单内: " + table);
        }
        if (!exists(table)) {
            return 0;
        }
        // The clause is used as given. Values bind by position: params[0] fills every ?1,
        // params[1] fills ?2.
        Query query = entityManager.createNativeQuery("DELETE FROM " + table + " WHERE " + whereClause);
        for (int i = 0; i < params.length; i++) {
            query.setParameter(i + 1, params[i]);
        }
        return query.executeUpdate();
    }

    private boolean exists(String table) {
        // Double-checked locking on the volatile field loads the set once per instance. It is
        // never refreshed, so tables created later remain unknown.
        Set<String> tables = existingTables;
        if (tables == null) {
            synchronized (this) {
                if (existingTables == null) {
                    existingTables = loadTableNames();
                }
                tables = existingTables;
            }
        }
        return tables.contains(table);
    }

    private Set<String> loadTableNames() {
        Set<String> names = new HashSet<>();
        Session session = entityManager.unwrap(Session.class);
        session.doWork(connection -> {
            DatabaseMetaData meta = connection.getMetaData();
            // Lists only base tables of the current catalog across all schemas; views are
            // excluded.
            try (ResultSet rs = meta.getTables(connection.getCatalog(), null, "%", new String[]{"TABLE"})) {
                while (rs.next()) {
                    names.add(rs.getString("TABLE_NAME").toLowerCase(Locale.ROOT));
                }
            }
        });
        log.debug("遗留表探测完成，当前库共 {} 张表", names.size());
        return names;
    }
}
