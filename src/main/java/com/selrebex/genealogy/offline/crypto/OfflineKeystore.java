/*
 * Keeps one random 32-byte master key in a JSON file, wrapped twice with AES-GCM: under a PBKDF2
 * key from the password plus the current machine factor, and under a PBKDF2 key from the recovery
 * key alone. create writes the first document, and the unlock methods read it and unwrap one copy.
 * The change methods take an already unlocked master key, rewrap one copy under fresh salt and
 * rewrite the whole file by atomic rename. Derived KEKs are zeroed inside wrap and unwrap, while
 * returned master keys are the caller's to clear.
 */
package com.selrebex.genealogy.offline.crypto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 离线版的密钥库：保存被包装过的数据库主密钥（MK）。
 *
 * <p>MK 随机生成，分别用口令派生的 KEK（盐里掺入本机因子）和恢复密钥派生的 KEK
 * 以 AES-GCM 包装后写入 JSON 文件。换口令或换恢复密钥只需重新包装 MK，数据库文件不受影响。
 * 另存一份机器指纹，用来区分「口令不对」和「换了电脑」。</p>
 */
public final class OfflineKeystore {

    private static final Logger log = LoggerFactory.getLogger(OfflineKeystore.class);

    /**
     * read rejects any document whose format field differs from this.
     */
    private static final String FORMAT = "zongyuan-offline-keystore";
    private static final int FORMAT_VERSION = 1;
    /**
     * 32 bytes gives an AES-256 master key, which wraps to 48 bytes (key plus 16-byte tag).
     */
    private static final int MK_BYTES = 32;
    private static final int SALT_BYTES = 16;
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final String KDF_ALGORITHM = "PBKDF2WithHmacSHA256";

    /** PBKDF2 的默认迭代次数。 */
    public static final int DEFAULT_KDF_ITERATIONS = 600_000;

    /**
     * Shared source for master keys, salts and IVs.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final ObjectMapper MAPPER =
            new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    private final Path file;
    /**
     * Used only when create builds a document; read documents carry their own count, so a
     * forTesting instance still opens files written with the default and vice versa.
     */
    private final int kdfIterations;

    public OfflineKeystore(Path file) {
        this(file, DEFAULT_KDF_ITERATIONS);
    }

    /**
     * 可指定迭代次数，供 {@link #forTesting(Path, int)} 使用。
     */
    private OfflineKeystore(Path file, int kdfIterations) {
        this.file = file;
        this.kdfIterations = kdfIterations;
    }

    /**
     * The count chosen here is written into each file this instance creates and is then used for
     * every later derivation on that file.
     */
    public static OfflineKeystore forTesting(Path file, int kdfIterations) {
        return new OfflineKeystore(file, kdfIterations);
    }

    public boolean exists() {
        return Files.isRegularFile(file);
    }

    /**
     * 密钥库不存在时新建：生成主密钥，用口令和恢复密钥分别包装后写入文件。
     *
     * @return 新生成的主密钥；用完尽快清零
     */
    public byte[] create(char[] password, RecoveryKey recoveryKey) {
        // Refusing here keeps the master key already wrapped in the file from being replaced by a
        // new random one.
        if (exists()) {
            throw new IllegalStateException("密钥库已存在，不能重复创建：" + file);
        }

        byte[] mk = new byte[MK_BYTES];
        RANDOM.nextBytes(mk);

        Document doc = new Document();
        doc.format = FORMAT;
        doc.version = FORMAT_VERSION;
        doc.kdfAlgorithm = KDF_ALGORITHM;
        doc.kdfIterations = kdfIterations;
        doc.createdAt = Instant.now().toString();

        doc.passwordSalt = randomSalt();
        // passwordKek reads doc.kdfIterations and doc.passwordSalt, so both must be set before
        // this call.
        doc.passwordWrapped = wrap(mk, passwordKek(password, doc));

        doc.recoverySalt = randomSalt();
        doc.recoveryWrapped = wrap(mk, recoveryKek(recoveryKey, doc));

        doc.machineSalt = randomSalt();
        // Uses the same MachineFactor.current() value that passwordKek just mixed into the
        // password salt.
        doc.machineFingerprint = fingerprint(doc.machineSalt);

        write(doc);
        // wrap does not clear mk, so the caller holds the only live copy and must zero it.
        return mk;
    }

    /**
     * 用口令解锁，返回主密钥。
     */
    public byte[] unlockWithPassword(char[] password) {
        Document doc = read();
        try {
            // Succeeds only when both the password and the current machine factor equal those used
            // at wrap time.
            return unwrap(doc.passwordWrapped, passwordKek(password, doc));
        } catch (GeneralSecurityException e) {
            // GCM 校验失败分不清是口令错还是换了电脑（口令 KEK 掺了本机因子），靠机器指纹区分。
            if (!fingerprint(doc.machineSalt).equals(doc.machineFingerprint)) {
                throw new KeyUnlockException(KeyUnlockException.Reason.DIFFERENT_MACHINE,
                        "这个数据文件是在另一台电脑上建立的，本机口令打不开它，请改用恢复密钥", e);
            }
            throw new KeyUnlockException(KeyUnlockException.Reason.WRONG_PASSWORD, "口令不对", e);
        }
    }

    /**
     * 用恢复密钥解锁，返回主密钥。
     */
    public byte[] unlockWithRecoveryKey(RecoveryKey recoveryKey) {
        Document doc = read();
        try {
            // The recovery KEK does not depend on the machine, so a tag failure has only one
            // reported reason.
            return unwrap(doc.recoveryWrapped, recoveryKek(recoveryKey, doc));
        } catch (GeneralSecurityException e) {
            throw new KeyUnlockException(KeyUnlockException.Reason.WRONG_RECOVERY_KEY,
                    "恢复密钥打不开这个数据文件", e);
        }
    }

    /**
     * 换口令：用新口令重新包装主密钥；数据库文件不受影响，不需要解密再重加密。
     *
     * <p>同时按本机重新生成机器指纹。</p>
     *
     * @param masterKey 已经解锁拿到的主密钥
     */
    public void changePassword(byte[] masterKey, char[] newPassword) {
        // read throws when the file is missing, so changes need an existing keystore; the recovery
        // copy and createdAt are kept as read.
        Document doc = read();
        doc.passwordSalt = randomSalt();
        doc.passwordWrapped = wrap(masterKey, passwordKek(newPassword, doc));
        // The new password wrap is bound to this machine's factor, so the fingerprint is refreshed
        // with it; left stale after moving machines, a later wrong password here would be reported
        // as DIFFERENT_MACHINE.
        doc.machineSalt = randomSalt();
        doc.machineFingerprint = fingerprint(doc.machineSalt);
        doc.updatedAt = Instant.now().toString();
        write(doc);
    }

    /** 换恢复密钥，旧的恢复密钥随之作废。 */
    public void changeRecoveryKey(byte[] masterKey, RecoveryKey newRecoveryKey) {
        // Machine fields stay as they are because the recovery KEK never uses the machine factor.
        Document doc = read();
        doc.recoverySalt = randomSalt();
        doc.recoveryWrapped = wrap(masterKey, recoveryKek(newRecoveryKey, doc));
        doc.updatedAt = Instant.now().toString();
        write(doc);
    }

    private byte[] passwordKek(char[] password, Document doc) {
        // Salt is the 16 random bytes followed by the UTF-8 bytes of the machine factor, so one
        // password gives different KEKs under different factors.
        byte[] salt = concat(decode(doc.passwordSalt), MachineFactor.current().getBytes(StandardCharsets.UTF_8));
        return pbkdf2(password, salt, doc.kdfIterations);
    }

    private byte[] recoveryKek(RecoveryKey recoveryKey, Document doc) {
        // 恢复密钥不掺机器因子，这样在别的电脑上也能解锁。
        char[] asChars = toChars(recoveryKey.bytes());
        try {
            return pbkdf2(asChars, decode(doc.recoverySalt), doc.kdfIterations);
        } finally {
            Arrays.fill(asChars, '\0');
        }
    }

    // ---------- 低层：KDF、包裹、指纹 ----------

    private static byte[] pbkdf2(char[] secret, byte[] salt, int iterations) {
        // A 256-bit output makes each KEK an AES-256 key.
        PBEKeySpec spec = new PBEKeySpec(secret, salt, iterations, 256);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(KDF_ALGORITHM);
            return factory.generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("派生密钥失败", e);
        } finally {
            // PBEKeySpec 内部复制了一份口令，用完清掉
            spec.clearPassword();
        }
    }

    /** AES-GCM：MK 被 KEK 包裹。12 字节随机 IV + 128 位标签。用完清零 KEK。 */
    private static Wrapped wrap(byte[] plaintext, byte[] kek) {
        try {
            byte[] iv = new byte[IV_BYTES];
            // A fresh 12-byte IV per wrap means rewrapping the same master key under the same KEK
            // never reuses an IV.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kek, "AES"), new GCMParameterSpec(TAG_BITS, iv));
            Wrapped wrapped = new Wrapped();
            wrapped.iv = encode(iv);
            wrapped.ciphertext = encode(cipher.doFinal(plaintext));
            return wrapped;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("包装主密钥失败", e);
        } finally {
            Arrays.fill(kek, (byte) 0);
        }
    }

    /** KEK 不对时 GCM 校验失败，抛出 {@link GeneralSecurityException}。用完清零 KEK。 */
    private static byte[] unwrap(Wrapped wrapped, byte[] kek) throws GeneralSecurityException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(kek, "AES"),
                    new GCMParameterSpec(TAG_BITS, decode(wrapped.iv)));
            // A tag mismatch throws AEADBadTagException, a GeneralSecurityException; malformed
            // base64 in the file instead surfaces from decode as IllegalArgumentException.
            return cipher.doFinal(decode(wrapped.ciphertext));
        } finally {
            Arrays.fill(kek, (byte) 0);
        }
    }

    /** 机器指纹：HMAC 是为了不明文存硬件标识，验证时重算比对即可。 */
    private static String fingerprint(String saltB64) {
        try {
            // Keyed by the stored random salt, so the same machine gives different fingerprints in
            // different keystores, and only recomputation can compare them.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(decode(saltB64), "HmacSHA256"));
            return encode(mac.doFinal(MachineFactor.current().getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("计算机器指纹失败", e);
        }
    }

    // ---------- 文件读写 ----------

    private Document read() {
        // Every read-based operation reports a missing file as NOT_INITIALIZED.
        if (!exists()) {
            throw new KeyUnlockException(KeyUnlockException.Reason.NOT_INITIALIZED, "还没有建立数据文件：" + file);
        }
        Document doc;
        try {
            doc = MAPPER.readValue(Files.readAllBytes(file), Document.class);
        } catch (IOException e) {
            // Jackson parse errors are IOExceptions, so malformed JSON is reported as CORRUPTED as
            // well.
            throw new KeyUnlockException(KeyUnlockException.Reason.CORRUPTED, "密钥库文件读不了，可能已损坏：" + file, e);
        }
        if (!FORMAT.equals(doc.format) || doc.passwordWrapped == null || doc.recoveryWrapped == null
                || doc.passwordSalt == null || doc.recoverySalt == null || doc.kdfIterations <= 0) {
            throw new KeyUnlockException(KeyUnlockException.Reason.CORRUPTED, "密钥库文件内容不完整：" + file);
        }
        // A missing version reads as 0 and passes, so only versions above 1 are refused.
        if (doc.version > FORMAT_VERSION) {
            throw new KeyUnlockException(KeyUnlockException.Reason.CORRUPTED,
                    "密钥库版本（" + doc.version + "）比当前客户端新，请升级客户端");
        }
        return doc;
    }

    /** 先写同目录的临时文件再原子改名：写到一半掉电最多丢一次改密，不会把好库写花。 */
    private void write(Document doc) {
        try {
            Path parent = file.toAbsolutePath().getParent();
            Files.createDirectories(parent);
            // Placing the temp file in the target directory keeps the rename on one file system,
            // which ATOMIC_MOVE needs.
            Path temp = Files.createTempFile(parent, "keystore", ".tmp");
            try {
                Files.write(temp, MAPPER.writeValueAsBytes(doc));
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } finally {
                // After a successful move the temp path is gone and this does nothing; after a
                // failed write or move it removes the leftover.
                Files.deleteIfExists(temp);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("写入密钥库失败：" + file, e);
        }
    }

    // ---------- 小工具 ----------

    private static String randomSalt() {
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        return encode(salt);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static char[] toChars(byte[] data) {
        char[] out = new char[data.length];
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xFF keeps negative bytes unsigned, e.g. byte -1 becomes char 255
            // rather than 0xFFFF.
            out[i] = (char) (data[i] & 0xFF);
        }
        return out;
    }

    private static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    private static byte[] decode(String text) {
        return Base64.getDecoder().decode(text);
    }

    /** 密钥库文件的 JSON 结构，未知字段忽略。 */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static final class Document {
        public String format;
        public int version;
        public String kdfAlgorithm;
        /**
         * Both KEK derivations read this stored count, not the instance field.
         */
        public int kdfIterations;

        public String passwordSalt;
        public Wrapped passwordWrapped;

        public String recoverySalt;
        public Wrapped recoveryWrapped;

        /**
         * Random key for the fingerprint HMAC; refreshed by create and changePassword only.
         */
        public String machineSalt;
        public String machineFingerprint;

        public String createdAt;
        /**
         * Stays null until a change method runs.
         */
        public String updatedAt;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    static final class Wrapped {
        /**
         * Both fields are base64: a 12-byte IV and a 48-byte ciphertext with tag.
         */
        public String iv;
        public String ciphertext;
    }
}
