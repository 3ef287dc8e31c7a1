/*
 * The current system version string and the time it was last set, built or constructed through
 * Lombok.
 */
package com.selrebex.genealogy.dto;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** 系统版本号；未设置时 updatedAt 为 null。 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SystemVersionDto {
    private String version;
    private LocalDateTime updatedAt;
}
