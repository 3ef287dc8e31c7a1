/*
 * Brings the database to the schema version this build expects, at startup and before the
 * dictionary seeder and the local user runner. run reads the existing table names and picks one of
 * six paths. It creates every mapped table in an empty file and refuses a file that has tables but
 * no version table. It stamps version 1 when the version table has no row, stops at LATEST and
 * refuses a newer file. Otherwise it backs up, runs the SQL steps after the stored version and
 * stamps LATEST. The version lives in the row with id 1.
 */
package com.selrebex.genealogy.offline;

import com.selrebex.genealogy.entity.OfflineSchemaVersion;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.PersistenceContext;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * 启动时把库拉到"本软件要的结构"：
 * 对照版本表里记的版本和 {@link SchemaMigrations}，补齐差的几版。
 *
 * <p>order 50：在字典播种（100）之前——播种要往字典表里写码值，表得先在。
 */
@Component
@Profile("offline")
@Order(50)
public class OfflineSchemaMigrator implements ApplicationRunner {

    private static final Logger log = LoggerFactory.getLogger(OfflineSchemaMigrator.class);

    /** 版本表的逻辑名；物理名经命名策略混淆，运行时从映射里取。 */
    private static final String VERSION_TABLE_LOGICAL_NAME = "offline_schema_version";

    private final EntityManagerFactory entityManagerFactory;
    private final OfflineDatabaseFiles databaseFiles;
    /**
     * This is the same bean Hibernate uses, so its mapping holds the physical names actually in
     * the database.
     */
    private final OfflineNamingStrategy namingStrategy;

    @PersistenceContext
    private EntityManager entityManager;

    @Value("${app.version:dev}")
    private String appVersion;

    /**
     * 读取版本、迁移、戳上版本号在同一个事务里。
     */
    @Transactional
    @Override
    public void run(ApplicationArguments args) {
        Set<String> tables = existingTables();

        if (tables.isEmpty()) {
            // 全新文件：按当前映射直接建出最新结构。
            createBaseline();
            return;
        }
        // Both sides are compared in lower case, so the case in which the database reports table
        // names does not matter.
        if (!tables.contains(versionTablePhysicalName())) {
            // 有表却没有版本表：不是本软件建的库，不去动它。
            throw new IllegalStateException(
                    "数据文件里有表却找不到版本表，这不是本软件建的库，已停止启动以免损坏其中的数据");
        }

        Integer current = readVersionOrNull();
        if (current == null) {
            // 版本表在但没有版本行：补戳成初始版本。
            stampVersion(1);
            return;
        }
        if (current == SchemaMigrations.LATEST) {
            return;
        }
        if (current > SchemaMigrations.LATEST) {
            // 库比本软件新
            throw new IllegalStateException("数据文件的版本（" + current
                    + "）比当前客户端（" + SchemaMigrations.LATEST + "）还新，请升级客户端后再打开，强行降级会损坏数据");
        }

        // 动结构之前先备份；备份失败会抛异常，不再迁移。
        databaseFiles.backupBeforeMigration(current);
        // Steps run in STEPS order; for example, from version 1 with LATEST 3, steps 2 and 3 run
        // and the row is then stamped 3.
        applySteps(current);
        stampVersion(SchemaMigrations.LATEST);
        log.info("库结构已从版本 {} 迁移到 {}", current, SchemaMigrations.LATEST);
    }

    private void createBaseline() {
        // 只建结构，不播内容（字典码值由播种器处理）。
        entityManagerFactory.unwrap(SessionFactory.class).getSchemaManager().exportMappedObjects(false);
        stampVersion(SchemaMigrations.LATEST);
        log.info("已创建数据文件，库结构版本 {}", SchemaMigrations.LATEST);
    }

    private void applySteps(int fromVersion) {
        for (SchemaMigrations.Step step : SchemaMigrations.stepsAfter(fromVersion)) {
            log.info("应用库结构迁移 v{}：{}", step.version(), step.description());
            for (String sql : step.statements()) {
                // Each statement is native SQL, so it must use the hashed physical names, not
                // entity or field names.
                entityManager.createNativeQuery(sql).executeUpdate();
            }
        }
    }

    private Integer readVersionOrNull() {
        // Id 1 is the only row this class reads or writes.
        OfflineSchemaVersion row = entityManager.find(OfflineSchemaVersion.class, 1L);
        return row == null ? null : row.getSchemaVersion();
    }

    /** 写入或更新唯一的版本行。 */
    private void stampVersion(int version) {
        OfflineSchemaVersion row = entityManager.find(OfflineSchemaVersion.class, 1L);
        if (row == null) {
            row = new OfflineSchemaVersion();
            row.setId(1L);
        }
        row.setSchemaVersion(version);
        row.setAppliedAt(LocalDateTime.now());
        row.setAppliedByAppVersion(appVersion);
        // merge inserts the new row with id 1 or updates the loaded one, and the write belongs to
        // the surrounding transaction.
        entityManager.merge(row);
    }

    /** 版本表的物理名，转成小写以便和 existingTables() 的结果比较。 */
    private String versionTablePhysicalName() {
        // Present only when the version entity is mapped and Hibernate has already resolved its
        // table name.
        String physical = namingStrategy.mapping().get("table:" + VERSION_TABLE_LOGICAL_NAME);
        if (physical == null) {
            throw new IllegalStateException("命名策略里没有版本表的映射：" + VERSION_TABLE_LOGICAL_NAME);
        }
        return physical.toLowerCase(Locale.ROOT);
    }

    /** 库里已有的表（名字一律小写）。 */
    private Set<String> existingTables() {
        Set<String> names = new HashSet<>();
        entityManager.unwrap(Session.class).doWork(connection -> {
            DatabaseMetaData meta = connection.getMetaData();
            // Only objects of type TABLE in the connection's current catalog and schema are
            // listed, so views and tables elsewhere do not make the file look non-empty.
            try (ResultSet rs = meta.getTables(connection.getCatalog(), connection.getSchema(), "%", new String[]{"TABLE"})) {
                while (rs.next()) {
                    names.add(rs.getString("TABLE_NAME").toLowerCase(Locale.ROOT));
                }
            }
        });
        return names;
    }

    /** 供测试与诊断查看迁移步骤。 */
    public static List<SchemaMigrations.Step> steps() {
        return SchemaMigrations.STEPS;
    }

    public OfflineSchemaMigrator(final EntityManagerFactory entityManagerFactory,
                                 final OfflineDatabaseFiles databaseFiles,
                                 final OfflineNamingStrategy namingStrategy) {
        this.entityManagerFactory = entityManagerFactory;
        this.databaseFiles = databaseFiles;
        this.namingStrategy = namingStrategy;
    }

}
