/*
 * Wraps a plain ZIP in an AES-GCM container and unwraps it again; the container holds an 8-byte
 * magic, a random 12-byte IV, then the ciphertext with a 16-byte tag. The key is the SHA-256
 * digest of a secret string. Sealing always uses the portable secret. Opening tries the portable
 * secret and then the two legacy ones in order, stopping at the first that decrypts and
 * authenticates. The byte-array seal and open round-trip through temporary files and delete them
 * afterwards, so every path ends in the streaming file methods.
 */
package com.selrebex.genealogy.service.backup;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 宗缘家谱备份文件（.zyfam）的封装/解封。
 *
 * <p>.zyfam 在标准 ZIP（"PK" 魔数开头）外层再加一层 AES-256-GCM 加密容器。
 *
 * <p>文件结构：
 * <pre>
 *   [8]  magic = "ZYFAM" + 0x01 + 0x00*2   // 与明文 ZIP 魔数区分
 *   [12] AES-GCM iv
 *   [..] ciphertext + 16 字节 GCM tag       // 明文 = 标准 .zip
 * </pre>
 *
 * <p><b>多密钥</b>：新导出用可携带的固定格式密钥；解封时依次尝试
 * 可携带格式密钥 → 两个历史密钥。GCM 认证标签保证文件完整性：任何改动都导致解密失败。
 *
 * <p>明文 ZIP 的条目校验由下游 {@code BackupArchive} 完成。</p>
 */
public final class FamilyBackupFormat {

    /** 备份文件格式标识。 */
    public static final String FORMAT_ID = "zyfam-v1";

    /** 备份文件统一后缀。 */
    public static final String FILE_EXTENSION = ".zyfam";

    /** 加密容器魔数：与明文 ZIP "PK" 头区分。 */
    public static final byte[] MAGIC = {'Z', 'Y', 'F', 'A', 'M', 1, 0, 0};
    /** 新导出默认使用的可携带格式密钥。 */
    private static final String PORTABLE_FORMAT_SECRET = "PORTABLE_FORMAT_SECRET_PLACEHOLDER";
    /** 历史密钥，仅用于解密旧版本生成的存量 .zyfam，绝不用于新导出。 */
    private static final List<String> LEGACY_SECRETS = List.of(
            "LEGACY_SECRET_1_PLACEHOLDER",
            "LEGACY_SECRET_2_PLACEHOLDER");

    private static final int IV_LENGTH = 12;     // GCM 推荐 96-bit IV
    /**
     * A 128-bit tag means 16 bytes appended after the ciphertext; TAG_BITS / 8 also feeds the
     * minimum-size checks.
     */
    private static final int TAG_BITS = 128;
    private static final int BUFFER_SIZE = 64 * 1024;

    private FamilyBackupFormat() {}

    /** 判断一段字节是否为 .zyfam（头部魔数匹配）。用于导入时自动识别。 */
    public static boolean looksLikeZyfam(byte[] bytes) {
        // The smallest possible container is 8 + 12 + 16 = 36 bytes, since even an empty plaintext
        // yields a 16-byte tag. Only the magic is compared here; anything wrong in the IV or
        // ciphertext surfaces during decryption.
        if (bytes == null || bytes.length < MAGIC.length + IV_LENGTH + TAG_BITS / 8) return false;
        return Arrays.equals(Arrays.copyOf(bytes, MAGIC.length), MAGIC);
    }

    /** 文件版本的魔数判断（无需整读入内存）。 */
    public static boolean looksLikeZyfam(Path path) throws IOException {
        if (path == null || !Files.isRegularFile(path)) return false;
        // Uses the same 36-byte floor, computed as a long to match Files.size; passing it also
        // guarantees that readExact returns a full 8 bytes.
        if (Files.size(path) < MAGIC.length + IV_LENGTH + TAG_BITS / 8L) return false;
        byte[] head = readExact(path, MAGIC.length);
        return Arrays.equals(head, MAGIC);
    }

    /**
     * 把明文 ZIP 字节加密封装成 .zyfam 字节数组（重载，走文件中转）。
     *
     * @param zipBytes 标准 ZIP 字节
     * @return 加密后的 .zyfam 字节
     */
    public static byte[] seal(byte[] zipBytes) {
        try {
            Path zip = Files.createTempFile("zyfam-seal-", ".zip");
            Path out = Files.createTempFile("zyfam-seal-", FILE_EXTENSION);
            try {
                Files.write(zip, zipBytes);
                sealToFile(zip, out);
                // The sealed bytes are read back before the finally block deletes both temporary
                // files.
                return Files.readAllBytes(out);
            } finally {
                Files.deleteIfExists(zip);
                Files.deleteIfExists(out);
            }
        } catch (IOException e) {
            // I/O trouble is reported unchecked, so callers of the byte-array seal need not handle
            // IOException.
            throw new IllegalStateException("家族备份加密失败", e);
        }
    }

    /** 文件版本的 seal：输出文件为 {@code [MAGIC][iv][ciphertext+tag]}，内存占用恒定。 */
    public static void sealToFile(Path zipPath, Path outPath) throws IOException {
        sealToFileWithSecret(zipPath, outPath, PORTABLE_FORMAT_SECRET);
    }

    /** 校验并解密 .zyfam 字节，返回内层明文 ZIP 字节（重载，走文件中转）。 */
    public static byte[] open(byte[] sealed) {
        if (!looksLikeZyfam(sealed)) {
            throw new IllegalArgumentException("不是有效的宗源家谱备份文件（.zyfam）");
        }
        try {
            Path sealedPath = Files.createTempFile("zyfam-open-", FILE_EXTENSION);
            Path zipPath = Files.createTempFile("zyfam-open-", ".zip");
            try {
                Files.write(sealedPath, sealed);
                openToFile(sealedPath, zipPath);
                return Files.readAllBytes(zipPath);
            } finally {
                Files.deleteIfExists(sealedPath);
                Files.deleteIfExists(zipPath);
            }
        } catch (IOException e) {
            // Disk errors while staging get the same message as a failed decryption. The
            // IllegalArgumentException from openToFile passes through untouched, because it is not
            // an IOException.
            throw new IllegalArgumentException("备份文件无法解密，可能已损坏或不是本系统导出的文件", e);
        }
    }

    /**
     * 文件版本的 open：先校验魔数，再依次尝试密钥解密到 zipOut。
     * 全部失败统一抛 IllegalArgumentException（密钥不匹配 / 损坏 / 被篡改，GCM tag 必败）。
     */
    public static void openToFile(Path sealedPath, Path zipOutPath) throws IOException {
        if (!looksLikeZyfam(sealedPath)) {
            throw new IllegalArgumentException("不是有效的宗源家谱备份文件（.zyfam）");
        }
        IOException last = null;
        // Each attempt reopens the sealed file and rewrites zipOutPath from the start, so output
        // from a failed attempt is replaced once a later key succeeds. A wrong key fails the GCM
        // tag check and surfaces as an exception caught below.
        for (String secret : allSecrets()) {
            try {
                openToFileWithSecret(sealedPath, zipOutPath, secret);
                return;
            } catch (IOException | GeneralSecurityException e) {
                // GeneralSecurityException is wrapped so that a single variable can hold the
                // cause; only the last attempt's failure is kept.
                last = e instanceof IOException io ? io : new IOException(e);
            }
        }
        throw new IllegalArgumentException("备份文件无法解密，可能已损坏或不是本系统导出的文件", last);
    }

    private static List<String> allSecrets() {
        // Order matters: the portable secret comes first, so current exports open on the first
        // attempt, and the legacy keys are tried only after it fails.
        return List.of(PORTABLE_FORMAT_SECRET, LEGACY_SECRETS.get(0), LEGACY_SECRETS.get(1));
    }

    private static void sealToFileWithSecret(Path zipPath, Path outPath, String secret) throws IOException {
        try {
            byte[] key = deriveKey(secret);
            byte[] iv = new byte[IV_LENGTH];
            // Every seal needs a fresh random IV, because all new exports share one key, and
            // reusing an IV under the same GCM key breaks its guarantees.
            new SecureRandom().nextBytes(iv);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));

            try (InputStream in = Files.newInputStream(zipPath);
                 OutputStream fos = Files.newOutputStream(outPath)) {
                // The magic and IV are written in the clear ahead of the cipher stream, because
                // opening needs them before it can build the cipher.
                fos.write(MAGIC);
                fos.write(iv);
                // Closing the cipher stream runs the final cipher step, which appends the 16-byte
                // tag; without that close, the file could not be opened.
                try (CipherOutputStream cos = new CipherOutputStream(fos, cipher)) {
                    in.transferTo(cos);
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("家族备份加密失败", e);
        }
    }

    private static void openToFileWithSecret(Path sealedPath, Path zipOutPath, String secret)
            throws IOException, GeneralSecurityException {
        byte[] key = deriveKey(secret);
        try (InputStream in = Files.newInputStream(sealedPath)) {
            byte[] magic = in.readNBytes(MAGIC.length);
            // Reported as a GeneralSecurityException so that openToFile treats it like any other
            // failed attempt.
            if (!Arrays.equals(magic, MAGIC)) throw new GeneralSecurityException("magic mismatch");
            byte[] iv = in.readNBytes(IV_LENGTH);
            // readNBytes returns fewer bytes at end of file, so a short read means a truncated
            // header.
            if (iv.length != IV_LENGTH) throw new GeneralSecurityException("iv truncated");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
            try (CipherInputStream cis = new CipherInputStream(in, cipher);
                 OutputStream out = Files.newOutputStream(zipOutPath)) {
                byte[] buf = new byte[BUFFER_SIZE];
                int n;
                while ((n = cis.read(buf)) >= 0) out.write(buf, 0, n);
            }
        }
    }

    /** 读文件头部固定长度字节。 */
    private static byte[] readExact(Path path, int len) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            return in.readNBytes(len);
        }
    }

    private static byte[] deriveKey(String secret) throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The 32-byte SHA-256 digest gives an AES-256 key, and the same secret always yields the
        // same key.
        return digest.digest(secret.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 包一层让 {@code close()} 同时删掉底层文件 —— 把临时文件的生命周期绑到流关闭上。
     */
    public static InputStream inputStreamDeletingOnClose(Path path) throws IOException {
        InputStream in = Files.newInputStream(path);
        return new FilterInputStream(in) {
            @Override
            public void close() throws IOException {
                // The file is deleted in finally, so it is removed even if closing the stream
                // throws; a failed delete is ignored.
                try {
                    super.close();
                } finally {
                    try {
                        Files.deleteIfExists(path);
                    } catch (IOException ignored) {
                        // best-effort 清理临时文件
                    }
                }
            }
        };
    }
}
