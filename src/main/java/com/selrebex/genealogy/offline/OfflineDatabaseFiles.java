/*
 * Locates the H2 database file under the configured data directory and copies it into a backups
 * subfolder before a schema migration, keeping only a few copies. backupBeforeMigration resolves
 * the file through databaseFile and copies it under a name carrying the old version and a
 * timestamp. It then calls pruneOldBackups, which orders the folder's backups using backupVersion
 * and deletes all but the first KEEP_BACKUPS.
 */
package com.selrebex.genealogy.offline;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * 数据文件的位置约定 + 迁移前备份。
 */
@Component
@Profile("offline")
public class OfflineDatabaseFiles {

    private static final Logger log = LoggerFactory.getLogger(OfflineDatabaseFiles.class);

    /** H2 MVStore 文件后缀。 */
    private static final String DB_SUFFIX = ".mv.db";

    /**
     * The fields are fixed-width and zero-padded, so two stamps compare as strings in the same
     * order as in time.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /** 最多留几份迁移备份；再多就删掉排在后面的。 */
    private static final int KEEP_BACKUPS = 3;

    private final Path dataDir;
    private final String databaseName;

    public OfflineDatabaseFiles(@Value("${app.offline.data-dir}") String dataDir,
                                @Value("${app.offline.database-name:genealogy}") String databaseName) {
        // Resolved once at construction, so every path derived from it is absolute.
        this.dataDir = Path.of(dataDir).toAbsolutePath().normalize();
        this.databaseName = databaseName;
    }

    /** 数据文件本体。 */
    public Path databaseFile() {
        return dataDir.resolve(databaseName + DB_SUFFIX);
    }

    /**
     * 迁移前的整库文件拷贝。库文件不存在就什么都不做。
     *
     * @return 备份文件位置；没备份（库文件不存在）返回 null
     */
    public Path backupBeforeMigration(int fromVersion) {
        Path source = databaseFile();
        if (!Files.exists(source)) {
            log.info("未找到库文件 {}，跳过迁移前备份", source);
            return null;
        }
        Path backupDir = dataDir.resolve("backups");
        // For database name genealogy and version 3 this gives genealogy-v3-<stamp>.mv.db, which
        // backupVersion later parses back to 3.
        Path target = backupDir.resolve(databaseName + "-v" + fromVersion + "-"
                + LocalDateTime.now().format(STAMP) + DB_SUFFIX);
        try {
            Files.createDirectories(backupDir);
            // REPLACE_EXISTING covers a second backup of the same version within the same second,
            // whose name would be identical.
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // 拿不到拷贝就不迁移：抛出后本次升级中止。
            throw new UncheckedIOException("迁移前备份失败，已中止本次升级：" + target, e);
        }
        log.info("迁移前已备份库文件到 {}", target);
        // Pruning runs only after a successful copy, so the new backup is already in the folder
        // and counts toward the limit.
        pruneOldBackups(backupDir);
        return target;
    }

    private void pruneOldBackups(Path backupDir) {
        try (Stream<Path> stream = Files.list(backupDir)) {
            List<Path> backups = stream
                    .filter(p -> p.getFileName().toString().startsWith(databaseName + "-v"))
                    // 按版本号（数值）再按文件名降序，保留排在最前的几份
                    .sorted(Comparator.comparingLong(this::backupVersion)
                            .thenComparing((Path p) -> p.getFileName().toString()).reversed())
                    .toList();
            // Only the first three in descending version order survive, so v10 sorts before v9.
            // For one version, the fixed-width stamp puts the newest first.
            for (Path old : backups.stream().skip(KEEP_BACKUPS).toList()) {
                Files.deleteIfExists(old);
            }
        } catch (IOException e) {
            // 清理失败不影响本次迁移
            log.warn("清理旧备份失败，不影响本次升级", e);
        }
    }

    /** The number after {@code <databaseName>-v} in a backup's name; -1 when it is not a number. */
    private long backupVersion(Path backup) {
        // Skips the database name plus the two characters of -v. The filter in pruneOldBackups
        // ensures every name passed here starts with that prefix, so the substring is in range.
        String rest = backup.getFileName().toString().substring(databaseName.length() + 2);
        int dash = rest.indexOf('-');
        try {
            return Long.parseLong(dash < 0 ? rest : rest.substring(0, dash));
        } catch (NumberFormatException e) {
            // A non-numeric version sorts as -1, below every real version, so such a file lands at
            // the end of the descending order and is among the first deleted.
            return -1;
        }
    }
}
