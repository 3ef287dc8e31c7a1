/*
 * Holds one audit-log row for display: when, who, which module and action, which lineage, plus a
 * summary and an entity-deleted flag. Lombok supplies accessors and a builder.
 */
package com.selrebex.genealogy.dto;

import lombok.Builder;
import lombok.Data;

import java.time.LocalDateTime;

@Data
@Builder
public class AuditLogRowDto {
    private Long id;
    private LocalDateTime createdAt;
    private String operatorDisplayName;
    private String moduleCode;
    private String moduleLabel;
    private String summaryZh;
    private String entityNameSnapshot;
    private String action;
    private Long lineageId;
    private String lineageName;
    private boolean entityDeleted;
}
