/*
 * Binds the single property app.maintenance.file from Spring configuration, the path of the
 * maintenance notice JSON.
 */
package com.selrebex.genealogy.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/** 维护公告配置；file 为空时使用 data/maintenance-notice.json。 */
@Data
@ConfigurationProperties(prefix = "app.maintenance")
public class MaintenanceProperties {
    private String file;
}
