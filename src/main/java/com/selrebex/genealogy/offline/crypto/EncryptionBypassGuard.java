package com.selrebex.genealogy.offline.crypto;

import jakarta.annotation.PostConstruct;

import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * 拦住「带着设过数据口令的数据目录以未加密方式运行」这条路。
 *
 * <p>数据目录里已有密钥库，说明它曾在加密模式下使用过；此时若未启用加密就启动，
 * 可能会建出明文数据文件，因此直接拒绝启动。</p>
 */
@Component
@Profile("offline")
public class EncryptionBypassGuard {

    private final Path keystoreFile;
    private final boolean encryptionEnabled;

    public EncryptionBypassGuard(@Value("${app.offline.data-dir}") String dataDir,
                                 @Value("${app.offline.encryption.enabled:false}") boolean encryptionEnabled) {
        // Must resolve to the same file as EncryptedDataSourceConfig. Both normalize the absolute
        // data-dir path before resolving keystore.json.
        this.keystoreFile = Path.of(dataDir).toAbsolutePath().normalize().resolve("keystore.json");
        this.encryptionEnabled = encryptionEnabled;
    }

    /**
     * Runs while the context is starting, so throwing here makes startup fail.
     */
    @PostConstruct
    void check() {
        // The enabled flag defaults to false, so a missing property counts as unencrypted.
        if (!encryptionEnabled && Files.isRegularFile(keystoreFile)) {
            throw new IllegalStateException(
                    "这个数据目录已经设过数据口令（" + keystoreFile + "），但本次启动没有启用加密。"
                            + "继续下去可能会建出一个明文的数据文件，而您会以为它是加密的。"
                            + "请通过正常方式启动单机版。");
        }
    }
}
