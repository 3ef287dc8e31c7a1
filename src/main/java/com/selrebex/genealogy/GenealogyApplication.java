/*
 * Boots the Spring application from this package, so component scanning and auto-configuration
 * start here, and the scheduling annotation lets @Scheduled methods run on their timers.
 */
package com.selrebex.genealogy;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Entry point of the backend. Scheduling is enabled for the monthly audit-log archive.
 */
@SpringBootApplication
@EnableScheduling
public class GenealogyApplication {

    public static void main(String[] args) {
        SpringApplication.run(GenealogyApplication.class, args);
    }
}
