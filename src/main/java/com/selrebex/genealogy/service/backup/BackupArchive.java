/*
 * Reads a decrypted plain ZIP in one streaming pass. Allowlisted JSON entries are buffered in
 * memory, entries matching the asset pattern are copied to files in a fresh temporary directory,
 * and every other non-directory entry is counted and skipped. Running totals enforce entry-count,
 * per-entry, JSON and overall decompressed-size caps. Any failure deletes the temporary directory
 * before rethrowing, and the returned object's asset paths stay valid only until close() deletes
 * it.
 */
package com.selrebex.genealogy.service.backup;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 宗缘家谱备份的读取侧：把 .zyfam 解密出来的 ZIP 解压成 JSON 字节 + 素材文件。
 *
 * <p>读 ZIP 时所有"白名单外"条目（含目录条目、未知/恶意路径）一律忽略、不往磁盘写，
 * 素材只落到一个临时目录，按预期体积上限逐条限流，抵御压缩炸弹与条目洪水。
 * 调用方负责用 {@link #close()} 释放临时目录。
 */
final class BackupArchive implements Closeable {

    private static final Logger log = LoggerFactory.getLogger(BackupArchive.class);

    /** JSON 条目：zip 名 → 内存字节。 */
    private static final Set<String> JSON_ENTRIES = Set.of(
            "manifest.json", "family.json", "generation-names.json",
            "lineages.json", "members.json", "directories.json",
            "documents.json", "pages.json", "page-elements.json",
            "asset-groups.json", "assets.json");
    /**
     * An allowed asset name is exactly one segment under assets/files/, 1 to 100 characters long,
     * using letters, digits, dot, underscore and hyphen; since no slash is allowed, nested paths
     * never match.
     */
    private static final Pattern ASSET_ENTRY =
            Pattern.compile("^assets/files/[A-Za-z0-9._-]{1,100}$");

    /**
     * Counts every non-directory entry, including skipped ones, so a flood of unknown entries is
     * also stopped.
     */
    private static final int MAX_ENTRIES = 100_000;
    /** 硬上限（兜底禁止过度放大）。 */
    private static final long MAX_TOTAL_BYTES = 4L * 1024 * 1024 * 1024; // 4 GB
    /** 最低放行体积：保证中小宗族的合法素材包不被规则卡住。 */
    private static final long MIN_TOTAL_BYTES = 64L * 1024 * 1024; // 64 MB
    /** 压缩比上限：超过视为压缩炸弹。 */
    private static final long MAX_COMPRESSION_RATIO = 200L;
    /** 单条 JSON 条目上限：比 MAX_TOTAL_BYTES 小得多，防恶意过度大 JSON 堆积总量却不触顶。 */
    private static final long MAX_JSON_BYTES = 128L * 1024 * 1024;      // 128 MB
    /** 累积 JSON 上限（所有 JSON 条目之和）。 */
    private static final long MAX_TOTAL_JSON_BYTES = 256L * 1024 * 1024; // 256 MB
    /** 单个素材体积上限。 */
    private static final long MAX_ASSET_BYTES = 200L * 1024 * 1024;     // 200 MB
    private static final int COPY_BUFFER = 64 * 1024;

    private final Map<String, byte[]> jsonEntries;
    private final Map<String, Path> assetFiles;
    private final Path stagingDir;

    private BackupArchive(Map<String, byte[]> jsonEntries, Map<String, Path> assetFiles, Path stagingDir) {
        this.jsonEntries = jsonEntries;
        this.assetFiles = assetFiles;
        this.stagingDir = stagingDir;
    }

    /** 读一个解密后的明文 ZIP 文件；非法/超限抛 IllegalArgumentException。 */
    static BackupArchive read(Path zipPath) throws IOException {
        // Clamped to at least 1 so that an empty file still gives a positive ratio-based cap.
        long zipSize = Math.max(1L, Files.size(zipPath));
        // The decompressed cap is the ZIP size times 200, raised to at least 64 MB and lowered to
        // at most 4 GB: a 1 MB ZIP allows 200 MB, a 100 KB ZIP gets the 64 MB floor, and a 30 MB
        // ZIP is held to 4 GB.
        long totalCap = Math.min(MAX_TOTAL_BYTES, Math.max(MIN_TOTAL_BYTES, zipSize * MAX_COMPRESSION_RATIO));
        // Created before the try block, so the catch below always has a directory to remove.
        Path staging = Files.createTempDirectory("zyfam-assets-");

        Map<String, byte[]> jsonEntries = new HashMap<>();
        Map<String, Path> assetFiles = new HashMap<>();
        long totalBytes = 0;
        long totalJsonBytes = 0;
        int entryCount = 0;
        int skipped = 0;
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipPath))) {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                if (e.isDirectory()) continue;           // 目录条目：跳过，永不写盘
                if (++entryCount > MAX_ENTRIES) throw reject("备份文件条目过多");
                String name = e.getName();
                if (JSON_ENTRIES.contains(name)) {
                    // ZipInputStream reports end of stream at the end of the current entry, so
                    // this reads only this entry's data.
                    byte[] bytes = readLimited(zis, MAX_JSON_BYTES);
                    totalJsonBytes += bytes.length;
                    // JSON bytes count toward both the JSON total and the overall total; a
                    // repeated JSON name replaces the earlier bytes, but both stay counted.
                    if (totalJsonBytes > MAX_TOTAL_JSON_BYTES) throw reject("备份文件数据部分过大");
                    totalBytes += bytes.length;
                    jsonEntries.put(name, bytes);
                } else if (ASSET_ENTRY.matcher(name).matches()) {
                    // The staged file is named from the map's current size, so the entry's own
                    // name never becomes part of a file path.
                    Path target = staging.resolve(assetFiles.size() + ".bin");
                    long written = copyLimited(zis, target, MAX_ASSET_BYTES);
                    totalBytes += written;
                    assetFiles.put(name, target);
                } else {
                    // 白名单外的条目（未知 json / 恶意路径...）一律忽略，记数用于诊断。
                    skipped++;
                    // Skipped entries are never read, so they add nothing to totalBytes and never
                    // reach the cap check below.
                    continue;
                }
                // Checked after each kept entry, so the total can pass the cap by up to one
                // entry's bytes before rejection.
                if (totalBytes > totalCap) throw reject("备份文件解压后体积异常，可能已被篡改");
            }
        } catch (IOException | RuntimeException ex) {
            deleteRecursively(staging);
            throw ex;
        }
        if (skipped > 0) {
            log.warn("导入备份：忽略 {} 个白名单外的压缩包条目", skipped);
        }
        return new BackupArchive(jsonEntries, assetFiles, staging);
    }

    /** 取某个 JSON 条目（不存在返回 null）。 */
    byte[] json(String name) {
        // Returns the stored array itself, not a copy.
        return jsonEntries.get(name);
    }

    /** 取某个素材文件路径（按 zip 内相对路径，如 assets/files/3-xxx.png）。 */
    Path assetFile(String zipPath) {
        return zipPath == null ? null : assetFiles.get(zipPath);
    }

    @Override
    public void close() {
        deleteRecursively(stagingDir);
    }

    /** 读整条目但设硬上限，防过度大条目堆内存。 */
    private static byte[] readLimited(InputStream in, long limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[COPY_BUFFER];
        long total = 0;
        int n;
        // The running sum is checked before writing, so at most limit bytes are ever buffered: an
        // entry of exactly limit bytes passes, and one byte more throws.
        while ((n = in.read(buf)) >= 0) {
            total += n;
            if (total > limit) throw reject("备份文件中存在异常大的数据条目");
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** 把当前 ZIP 条目流式拷贝到目标文件，超过 limit 字节即中断（单素材体积上限）。 */
    private static long copyLimited(InputStream in, Path target, long limit) throws IOException {
        long total = 0;
        byte[] buf = new byte[COPY_BUFFER];
        try (OutputStream out = Files.newOutputStream(target)) {
            int n;
            while ((n = in.read(buf)) >= 0) {
                total += n;
                // On rejection the partial target file stays on disk; the catch in read deletes it
                // along with the staging directory.
                if (total > limit) throw reject("备份文件中存在异常大的素材文件");
                out.write(buf, 0, n);
            }
        }
        return total;
    }

    /** 备份校验失败：入参不是合法的宗缘家谱备份文件。 */
    private static IllegalArgumentException reject(String message) {
        return new IllegalArgumentException(message);
    }

    /** 递归删除临时目录（best-effort，忽略单个删除失败）。 */
    private static void deleteRecursively(Path dir) {
        if (dir == null) return;
        // 先把 walk 物化（逆序 → 文件先于目录），避免边遍历边删。
        List<Path> paths = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(dir)) {
            // A child's path sorts after its parent's, so reverse order puts every path before its
            // parent, and each directory is already empty when its turn comes.
            walk.sorted(Comparator.reverseOrder()).forEach(paths::add);
        } catch (IOException ioException) {
            log.warn("清理备份临时目录失败: {}", dir, ioException);
            // If the walk itself fails, nothing is deleted.
            return;
        }
        for (Path p : paths) {
            try {
                Files.deleteIfExists(p);
            } catch (IOException ignored) {
                // 单个路径删不掉时不算失败，继续清理其余路径。
            }
        }
    }
}
