/*
 * Registers the hashing naming strategy as a bean, so JPA setup can apply it and the schema
 * migrator can read its computed mapping from the same instance.
 */
package com.selrebex.genealogy.offline;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * 单机版注册物理名混淆的命名策略。
 */
@Configuration
@Profile("offline")
public class OfflineNamingConfig {

    @Bean
    public OfflineNamingStrategy offlineNamingStrategy() {
        return new OfflineNamingStrategy();
    }

}
