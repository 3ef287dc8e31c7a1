/*
 * Registers MaintenanceProperties as a Spring configuration-properties bean so other components
 * can inject its bound values.
 */
package com.selrebex.genealogy.config;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(MaintenanceProperties.class)
public class MaintenanceConfig {
}
