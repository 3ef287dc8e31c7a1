/*
 * Maintenance notice as sent to clients, with times as strings and the wait until start as
 * seconds.
 */
package com.selrebex.genealogy.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 维护公告对外响应
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class MaintenanceNoticeDto {
    private boolean enabled;
    private boolean visible;
    private String phase;
    private String startAt;
    /**
     * Lead time in minutes before startAt.
     */
    private int noticeMinutesBefore;
    private String message;
    private String customMessage;
    private long secondsUntilStart;
    private String serverTime;
}
