/*
 * Maps the live audit table, adding only a database-generated id to the columns inherited from
 * OpsAuditLogBase.
 */
package com.selrebex.genealogy.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * 操作日志: live audit rows. Rows older than the retention window move to OpsAuditLogHistory.
 */
@Entity
@Table(name = "ops_audit_log")
public class OpsAuditLog extends OpsAuditLogBase {
    /**
     * Generated by the database on insert, so it is null until the row is saved; archived copies
     * in OpsAuditLogHistory reuse this value as their own key.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    public Long getId() { return id; }

    public void setId(Long id) { this.id = id; }
}
