package com.selrebex.genealogy.offline.crypto;

import java.util.Base64;

/**
 * 拼 H2 加密数据库的 JDBC URL 和连接口令。
 */
public final class EncryptedH2Url {

    private EncryptedH2Url() {
    }

    /** 给一条 H2 文件库的 JDBC URL 补上 {@code CIPHER=AES}；URL 里已经声明了就别动。 */
    public static String withCipher(String jdbcUrl) {
        // An existing CIPHER= setting is kept as it is. Otherwise, for example,
        // "...;DB_CLOSE_ON_EXIT=FALSE" gains ";CIPHER=AES".
        if (jdbcUrl.contains("CIPHER=")) {
            return jdbcUrl;
        }
        return jdbcUrl + ";CIPHER=AES";
    }

    /**
     * 组装 H2 连接口令：{@code <base64(主密钥)> <用户口令>}。
     *
     * <p>H2 以空格切分文件口令和用户口令。base64 字符表里没有空格，所以这个空格就是唯一的分界。
     * 用户口令为 {@code null} 时按空串处理。</p>
     */
    public static String composePassword(byte[] masterKey, String userPassword) {
        String filePassword = Base64.getEncoder().encodeToString(masterKey);
        if (filePassword.indexOf(' ') >= 0) {
            // 正常的 base64 不会出现空格；出现了说明文件口令会被 H2 切错。
            throw new IllegalStateException("文件口令里出现了空格，会被 H2 切成两段");
        }
        // A 32-byte master key encodes to 44 base64 characters. An empty user password therefore
        // gives 44 characters plus a trailing space.
        return filePassword + " " + (userPassword == null ? "" : userPassword);
    }
}
