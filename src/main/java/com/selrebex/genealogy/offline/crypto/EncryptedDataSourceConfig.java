/*
 * Builds the offline profile's DataSource only when app.offline.encryption.enabled is true. The
 * startup password unlocks keystore.json in the data directory, the recovered master key becomes
 * the H2 file password, and a Hikari pool is opened on the encrypted database file. The master key
 * is only held between unlockWithPassword and buildDataSource, and it is zeroed once the pool has
 * its string form.
 */
package com.selrebex.genealogy.offline.crypto;

import com.zaxxer.hikari.HikariDataSource;

import java.nio.file.Path;
import java.util.Arrays;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * offline 模式的加密数据源。
 *
 * <p>启动时先用口令解锁密钥库拿到主密钥，再用主密钥拼出 H2 加密连接的口令
 * （「文件口令 + 空格 + 用户口令」）。这些都是运行时才知道的，所以数据源在这里手工建立。</p>
 */
@Configuration
@Profile("offline")
@ConditionalOnProperty(name = "app.offline.encryption.enabled", havingValue = "true")
public class EncryptedDataSourceConfig {

    private static final Logger log = LoggerFactory.getLogger(EncryptedDataSourceConfig.class);

    @Bean
    public DataSource dataSource(@Value("${app.offline.data-dir}") String dataDir,
                                 @Value("${app.offline.database-name:genealogy}") String databaseName,
                                 @Value("${app.offline.unlock-password:}") String unlockPassword) {
        // 启用了加密却没有口令，无法解锁，直接拒绝启动。
        if (unlockPassword.isEmpty()) {
            // The property defaults to the empty string, so leaving it unset ends here and aborts
            // context startup.
            throw new IllegalStateException("启用了数据加密但没有收到口令。口令应由外壳在启动后端时"
                    + "通过 app.offline.unlock-password 传入，不要写进配置文件");
        }

        // The keystore and the database file share this one normalized directory, e.g. data-dir
        // "data" with the default name gives /abs/data/keystore.json and /abs/data/genealogy.
        Path dir = Path.of(dataDir).toAbsolutePath().normalize();
        OfflineKeystore keystore = new OfflineKeystore(dir.resolve("keystore.json"));

        char[] password = unlockPassword.toCharArray();
        byte[] masterKey = null;
        try {
            // A missing keystore.json fails in the keystore read with NOT_INITIALIZED, so this
            // path never creates one, and a wrong password or different machine also stops startup
            // here.
            masterKey = keystore.unlockWithPassword(password); // KeyUnlockException 直接向上抛
            return buildDataSource(dir.resolve(databaseName), masterKey);
        } finally {
            // 清的是口令和主密钥本身。拼连接口令时已经生成了 String，那份副本清不掉。
            Arrays.fill(password, '\0');
            // Still null only when unlocking threw before assigning.
            if (masterKey != null) {
                Arrays.fill(masterKey, (byte) 0);
            }
        }
    }

    // 连接池开在这里而不是走 spring.datasource.*，因为 JDBC URL 和口令都是运行时才得到的，
    // yml 里写不出来它们。
    private DataSource buildDataSource(Path databasePath, byte[] masterKey) {
        HikariDataSource dataSource = new HikariDataSource();
        dataSource.setDriverClassName("org.h2.Driver");
        // Yields e.g.
        // jdbc:h2:file:/abs/data/genealogy;MODE=MySQL;DB_CLOSE_ON_EXIT=FALSE;CIPHER=AES.
        dataSource.setJdbcUrl(EncryptedH2Url
                .withCipher("jdbc:h2:file:" + databasePath + ";MODE=MySQL;DB_CLOSE_ON_EXIT=FALSE"));
        dataSource.setUsername("sa");
        // With an empty user password the result is the 44-character base64 of the 32-byte key
        // followed by one trailing space.
        dataSource.setPassword(EncryptedH2Url.composePassword(masterKey, ""));
        dataSource.setMaximumPoolSize(4);
        log.info("已打开加密数据文件 {}", databasePath);
        return dataSource;
    }
}
