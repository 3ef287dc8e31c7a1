/*
 * An immutable page of audit-log rows together with the page number, page size, total row count
 * and page count.
 */
package com.selrebex.genealogy.dto;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/** 操作日志分页结果；page 从 1 开始。 */
@Value
@Builder
public class AuditLogPageDto {
    List<AuditLogRowDto> items;
    int page;
    int size;
    long total;
    int totalPages;
}
