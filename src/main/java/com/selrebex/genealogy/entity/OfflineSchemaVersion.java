/*
 * Maps a single-row record of the offline schema version and when and by which application version
 * it was applied. Because the id is fixed rather than generated, saving again with the same id
 * updates that row instead of adding a history.
 */
package com.selrebex.genealogy.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * The single row (id 1) recording which offline schema version the database is at. The table name
 * is looked up by OfflineSchemaMigrator and must not change.
 */
@Entity
@Table(name = "offline_schema_version")
public class OfflineSchemaVersion {
    /** No generator: the migrator always uses id 1. */
    @Id
    private Long id;

    /**
     * Required, so a row cannot record an application without a version number.
     */
    @Column(name = "schema_version", nullable = false)
    private Integer schemaVersion;

    @Column(name = "applied_at", nullable = false)
    private LocalDateTime appliedAt;

    /**
     * Optional and capped at 64 characters; appliedAt, by contrast, must always be set.
     */
    @Column(name = "applied_by_app_version", length = 64)
    private String appliedByAppVersion;

    public Long getId() { return id; }
    public Integer getSchemaVersion() { return schemaVersion; }
    public LocalDateTime getAppliedAt() { return appliedAt; }
    public String getAppliedByAppVersion() { return appliedByAppVersion; }

    public void setId(Long id) { this.id = id; }
    public void setSchemaVersion(Integer schemaVersion) { this.schemaVersion = schemaVersion; }
    public void setAppliedAt(LocalDateTime appliedAt) { this.appliedAt = appliedAt; }
    public void setAppliedByAppVersion(String appliedByAppVersion) { this.appliedByAppVersion = appliedByAppVersion; }
}
