/*
 * Holds the stored maintenance notice settings with real date-times, while Jackson ignores unknown
 * JSON properties, so extra fields in saved data do not fail reading.
 */
package com.selrebex.genealogy.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;

/**
 * 服务器维护公告状态（不含 customMessage、visible）
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
public class MaintenanceNoticeState {
    private boolean enabled;
    private LocalDateTime startAt;
    private int noticeMinutesBefore;
    private String message;
    private LocalDateTime updatedAt;
}
