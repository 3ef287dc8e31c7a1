/*
 * Answers one launcher request per call. handle reads the action field, sends it to one of six
 * private operations, and turns every outcome into a JSON object whose ok field is true or false,
 * including any thrown exception. All operations share one keystore and the normalized data
 * directory fixed at construction. status and checkPassword only read, while setup, changePassword
 * and recover write the keystore. Setup refuses to run once a keystore exists. changePassword and
 * recover first unlock the master key and then reseal it under the new password, and password
 * chars and master key bytes are overwritten with zeros after use.
 */
package com.selrebex.genealogy.offline.setup;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.selrebex.genealogy.offline.crypto.KeyUnlockException;
import com.selrebex.genealogy.offline.crypto.OfflineKeystore;
import com.selrebex.genealogy.offline.crypto.RecoveryKey;
import com.selrebex.genealogy.offline.crypto.RecoveryKeyFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * 离线版启动器用到的设置操作：查询状态、检查口令、首次建立、校验口令、改口令，
 * 以及用恢复密钥重设口令。
 */
public final class OfflineSetup {

    /**
     * Shared by all instances; the static success and failure helpers use it to build response
     * nodes.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final OfflineKeystore keystore;
    private final Path dataDir;
    private final String appVersion;

    /**
     * The keystore always sits at keystore.json inside the given data directory, the same path
     * rollback deletes.
     */
    public OfflineSetup(Path dataDir, String appVersion) {
        this(dataDir, appVersion, new OfflineKeystore(dataDir.resolve("keystore.json")));
    }

    /**
     * Lets a caller in the package supply its own keystore. The data directory is made absolute
     * and normalized, so status and the colocation check work with a full path.
     */
    OfflineSetup(Path dataDir, String appVersion, OfflineKeystore keystore) {
        this.dataDir = dataDir.toAbsolutePath().normalize();
        this.appVersion = appVersion;
        this.keystore = keystore;
    }

    /** 处理启动器的一次请求。任何出错都变成 {@code ok:false} 的应答，绝不让启动器跟着崩。 */
    public ObjectNode handle(JsonNode request) {
        // A missing or JSON-null action gives null here. Switching on null throws
        // NullPointerException, which the catch below turns into a failure response.
        String action = text(request, "action");
        try {
            return switch (action) {
                case "status" -> status();
                case "check-password" -> checkPassword(text(request, "password"));
                case "setup" -> setup(request);
                case "verify-password" -> verifyPassword(text(request, "password"));
                case "change-password" -> changePassword(request);
                case "recover" -> recover(request);
                default -> failure("不认识的操作：" + action);
            };
        } catch (Exception e) {
            // Some exceptions carry no message, so toString is used instead to keep the error
            // field filled.
            return failure(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    /** 报告密钥库是否已经建立，以及数据目录在哪里。 */
    private ObjectNode status() {
        ObjectNode out = success();
        out.put("initialized", keystore.exists());
        out.put("dataDir", dataDir.toString());
        return out;
    }

    /** 只按口令规则检查并给出应答，不动密钥库，也不写文件。 */
    private ObjectNode checkPassword(String password) {
        // This always answers ok:true, whether or not the password passes; accepted carries the
        // verdict, and an absent error or warning is written as JSON null.
        PasswordPolicy.Result result = PasswordPolicy.check(password);
        ObjectNode out = success();
        out.put("accepted", result.accepted());
        out.put("error", result.error());
        out.put("warning", result.warning());
        return out;
    }

    /**
     * The checks run in order, and any one that fails returns before anything is written: no
     * existing keystore, a password that passes the policy, and a recovery path that is valid and
     * not a directory. Only then is a recovery key generated, the keystore created and the key
     * file written. The formatted key is returned to the launcher.
     */
    private ObjectNode setup(JsonNode request) throws IOException {
        if (keystore.exists()) {
            return failure("这台电脑上已经建过数据文件了，不能重复建立");
        }
        String password = text(request, "password");
        PasswordPolicy.Result policy = PasswordPolicy.check(password);
        if (!policy.accepted()) {
            return failure(policy.error());
        }

        String rawPath = text(request, "recoveryPath");
        if (rawPath == null || rawPath.isBlank()) {
            return failure("请先选择恢复密钥文件的保存位置");
        }
        Path recoveryPath;
        try {
            // A relative path resolves against the process working directory, not the data
            // directory.
            recoveryPath = Path.of(rawPath).toAbsolutePath().normalize();
        } catch (InvalidPathException e) {
            return failure("保存位置不是一个有效的路径：" + rawPath);
        }
        // A file that does not exist yet is accepted; only an existing directory is refused.
        if (Files.isDirectory(recoveryPath)) {
            return failure("保存位置是一个文件夹，请指定文件名");
        }

        String familyName = text(request, "familyName");
        // The key is generated once, so the value sealed into the keystore is the same one written
        // to the file and returned below.
        RecoveryKey recoveryKey = RecoveryKey.generate();
        char[] passwordChars = password.toCharArray();
        byte[] masterKey = null;
        try {
            // 先建好密钥库，再写恢复密钥文件；任一步失败都删掉密钥库。
            masterKey = keystore.create(passwordChars, recoveryKey);
            RecoveryKeyFile.write(recoveryPath, recoveryKey, familyName, appVersion);
        } catch (IOException | RuntimeException e) {
            // Removes any keystore that create left behind before rethrowing, so a later setup is
            // not blocked by the exists check. handle then turns the exception into a failure.
            rollback();
            throw e;
        } finally {
            Arrays.fill(passwordChars, '\0');
            if (masterKey != null) {
                Arrays.fill(masterKey, (byte) 0);
            }
        }

        ObjectNode out = success();
        out.put("recoveryKey", recoveryKey.formatted());
        out.put("lastFour", recoveryKey.lastFour());
        out.put("recoveryPath", recoveryPath.toString());
        // Reports whether the recovery file was saved next to genealogy.mv.db, as judged by
        // RecoveryKeyFile.sitsNextToData.
        out.put("colocated", RecoveryKeyFile.sitsNextToData(recoveryPath, databaseFile()));
        out.put("warning", policy.warning());
        return out;
    }

    /** 用口令试着解开密钥库，只回报成败。 */
    private ObjectNode verifyPassword(String password) {
        // The policy is not applied here because an existing password only has to unlock; empty
        // input is refused without touching the keystore.
        if (password == null || password.isEmpty()) {
            return failure("请输入数据口令");
        }
        char[] chars = password.toCharArray();
        try {
            // The master key is only needed as proof that the unlock worked, so it is zeroed at
            // once.
            byte[] mk = keystore.unlockWithPassword(chars);
            Arrays.fill(mk, (byte) 0);
            ObjectNode out = success();
            out.put("unlocked", true);
            return out;
        } catch (KeyUnlockException e) {
            return unlockFailure(e);
        } finally {
            Arrays.fill(chars, '\0');
        }
    }

    /**
     * The current password only has to be non-empty, while the new one must pass the full policy.
     * Both checks run before the keystore is touched, and a wrong current password ends in
     * unlockFailure without rewriting anything.
     */
    private ObjectNode changePassword(JsonNode request) {
        String current = text(request, "currentPassword");
        String next = text(request, "newPassword");
        if (current == null || current.isEmpty()) {
            return failure("请输入当前的数据口令");
        }
        PasswordPolicy.Result policy = PasswordPolicy.check(next);
        if (!policy.accepted()) {
            return failure(policy.error());
        }
        char[] currentChars = current.toCharArray();
        char[] nextChars = next.toCharArray();
        byte[] masterKey = null;
        try {
            // Order matters: changePassword needs the plaintext master key, which only a
            // successful unlock supplies.
            masterKey = keystore.unlockWithPassword(currentChars);
            keystore.changePassword(masterKey, nextChars);
        } catch (KeyUnlockException e) {
            return unlockFailure(e);
        } finally {
            Arrays.fill(currentChars, '\0');
            Arrays.fill(nextChars, '\0');
            if (masterKey != null) {
                Arrays.fill(masterKey, (byte) 0);
            }
        }
        ObjectNode out = success();
        out.put("warning", policy.warning());
        return out;
    }

    /**
     * Takes either a typed recovery key or a path to a .zykey file. If both are given, the typed
     * key wins. It then applies the password policy and reseals the master key under the new
     * password.
     */
    private ObjectNode recover(JsonNode request) throws IOException {
        RecoveryKey recoveryKey;
        // Parse or read problems thrown as IllegalArgumentException become failures carrying their
        // message; other exceptions go up to handle.
        try {
            String typed = text(request, "recoveryKey");
            String fromFile = text(request, "recoveryFile");
            if (typed != null && !typed.isBlank()) {
                recoveryKey = RecoveryKey.parse(typed);
            } else if (fromFile != null && !fromFile.isBlank()) {
                // Unlike recoveryPath in setup, this path is used as given, without being made
                // absolute or normalized.
                Path file = Path.of(fromFile);
                if (!Files.isReadable(file)) {
                    return failure("打不开这个文件：" + fromFile);
                }
                recoveryKey = RecoveryKeyFile.read(file);
            } else {
                return failure("请输入恢复密钥，或选择您保存的 .zykey 恢复密钥文件");
            }
        } catch (IllegalArgumentException e) {
            return failure(e.getMessage());
        }

        String next = text(request, "newPassword");
        PasswordPolicy.Result policy = PasswordPolicy.check(next);
        if (!policy.accepted()) {
            return failure(policy.error());
        }
        char[] nextChars = next.toCharArray();
        byte[] masterKey = null;
        try {
            // 用恢复密钥解开主密钥，再用新口令重新封存。
            masterKey = keystore.unlockWithRecoveryKey(recoveryKey);
            keystore.changePassword(masterKey, nextChars);
        } catch (KeyUnlockException e) {
            return unlockFailure(e);
        } finally {
            Arrays.fill(nextChars, '\0');
            recoveryKey.wipe();
            if (masterKey != null) {
                Arrays.fill(masterKey, (byte) 0);
            }
        }
        ObjectNode out = success();
        out.put("warning", policy.warning());
        return out;
    }

    /**
     * Adds the enum name of the unlock failure's reason next to the readable error, so the
     * launcher can tell the causes apart.
     */
    private static ObjectNode unlockFailure(KeyUnlockException e) {
        ObjectNode out = failure(e.getMessage());
        out.put("reason", e.getReason().name());
        return out;
    }

    /** 比较两段文字是否相同，忽略大小写与空白。 */
    public static boolean lastFourMatches(String expected, String typed) {
        // A null on either side never matches.
        if (expected == null || typed == null) {
            return false;
        }
        // All whitespace is stripped from both sides before a case-insensitive compare, so
        // expected "AB 12" and typed "ab12" match.
        return expected.replaceAll("\\s", "").equalsIgnoreCase(typed.replaceAll("\\s", ""));
    }

    /**
     * Used only to judge whether the recovery file sits next to the data.
     */
    private Path databaseFile() {
        return dataDir.resolve("genealogy.mv.db");
    }

    /** 建立失败时删掉半成品的密钥库文件。 */
    private void rollback() {
        // A failed delete is swallowed so that the setup exception is the one rethrown.
        try {
            Files.deleteIfExists(dataDir.resolve("keystore.json"));
        } catch (IOException ignored) {
            // 删不掉时不再处理。
        }
    }

    private static ObjectNode success() {
        ObjectNode node = MAPPER.createObjectNode();
        node.put("ok", true);
        return node;
    }

    private static ObjectNode failure(String message) {
        ObjectNode node = MAPPER.createObjectNode();
        node.put("ok", false);
        node.put("error", message);
        return node;
    }

    /**
     * Returns null for a null request, a missing field or a JSON null. Any other node goes through
     * asText, so the number 5 comes back as "5".
     */
    private static String text(JsonNode request, String field) {
        JsonNode node = request == null ? null : request.get(field);
        return node == null || node.isNull() ? null : node.asText();
    }
}
