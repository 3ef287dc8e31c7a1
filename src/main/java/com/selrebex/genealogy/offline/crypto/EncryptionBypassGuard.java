/*
 * Stops offline startup when the data directory already holds keystore.json but
 * app.offline.encryption.enabled is not true. The check runs during bean-factory post-processing,
 * before the data source bean can open the database, and it resolves the same data-dir property
 * and keystore.json path as EncryptedDataSourceConfig.
 */
package com.selrebex.genealogy.offline.crypto;

import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Profile;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 拦住「带着设过数据口令的数据目录以未加密方式运行」这条路。
 *
 * <p>数据目录里已有密钥库，说明它曾在加密模式下使用过；此时若未启用加密就启动，
 * 可能会建出明文数据文件，因此直接拒绝启动。</p>
 */
@Component
@Profile("offline")
public class EncryptionBypassGuard implements BeanFactoryPostProcessor, EnvironmentAware {

    /**
     * Set by Spring through EnvironmentAware before postProcessBeanFactory is called.
     */
    private Environment environment;

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    /**
     * Runs before any bean is created, so the data source has not yet opened (or created) the
     * database file; throwing here makes startup fail.
     */
    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
        Path keystoreFile = Path.of(environment.getProperty("app.offline.data-dir"))
                .toAbsolutePath().normalize().resolve("keystore.json");
        // A missing property counts as disabled, so only an explicit true skips the refusal.
        boolean encryptionEnabled = environment.getProperty("app.offline.encryption.enabled", Boolean.class, false);
        // With encryption enabled nothing is checked here, and a directory without a keystore also
        // passes.
        if (!encryptionEnabled && Files.isRegularFile(keystoreFile)) {
            throw new IllegalStateException(
                    "这个数据目录已经设过数据口令（" + keystoreFile + "），但本次启动没有启用加密。"
                            + "继续下去可能会建出一个明文的数据文件，而您会以为它是加密的。"
                            + "请通过正常方式启动单机版。");
        }
    }
}
