/*
 * Immutable audit record created through Lombok's builder. Each field is set once, and any field
 * left unset on the builder stays null.
 */
package com.selrebex.genealogy.audit;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class AuditEvent {
    private final Long familyId;
    private final Long lineageId;
    private final String lineageName;
    private final String moduleCode;
    private final String action;
    private final String entityType;
    private final Long entityId;
    private final String entityNameSnapshot;
    private final String summaryZh;
    private final String payloadJson;
}
