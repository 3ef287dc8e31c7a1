/*
 * Request body for saving the maintenance notice. The fields are plain values with no validation
 * annotations.
 */
package com.selrebex.genealogy.dto;

import lombok.Data;

/**
 * 维护公告保存请求。message 是自定义文案（空则自动生成）；enabled 为原始开关。
 */
@Data
public class MaintenanceNoticeUpdateRequest {
    /** Primitive, so Lombok generates isEnabled(). */
    private boolean enabled;
    /**
     * The start time as text; nothing here parses or checks its format.
     */
    private String startAt;
    /** Null or non-positive means 5 minutes. */
    private Integer noticeMinutesBefore;
    private String message;
}
