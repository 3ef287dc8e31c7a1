/*
 * Maps the archive table for audit rows, adding the time of archiving to the shared audit columns.
 * Because the id has no generator, each archived row must be given the id of the live row it
 * copies before it is saved.
 */
package com.selrebex.genealogy.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * 归档日志: an archived audit row. The id has no generator; it keeps the live row's id.
 */
@Entity
@Table(name = "ops_audit_log_history")
public class OpsAuditLogHistory extends OpsAuditLogBase {
    /**
     * Assigned by the caller; saving two archive rows with the same id either updates the first or
     * fails on the primary key, depending on how they are persisted.
     */
    @Id
    private Long id;
    /**
     * Required, and separate from the inherited createdAt, so the row keeps both when the action
     * happened and when it was archived.
     */
    @Column(name = "archived_at", nullable = false)
    private LocalDateTime archivedAt;

    public Long getId() { return id; }
    public LocalDateTime getArchivedAt() { return archivedAt; }

    public void setId(Long id) { this.id = id; }
    public void setArchivedAt(LocalDateTime archivedAt) { this.archivedAt = archivedAt; }
}
