/*
 * A JPA entity for one document directory of a family. Directories hold DocDocument rows through
 * their directoryId, are ordered by sortOrder, and are flagged by isSystem as built in or user
 * made. Rows are never removed through this class; status marks them live or deleted, so every
 * query for visible directories has to filter on status.
 */
package com.selrebex.genealogy.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * 文献目录. Deleting sets status to "deleted" instead of removing the row.
 */
@Entity
@Table(name = "doc_directory")
public class DocDirectory {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Required: every directory belongs to exactly one family, and documents under it repeat the
     * same family id.
     */
    @Column(name = "family_id", nullable = false)
    private Long familyId;

    @Column(name = "directory_name", nullable = false, length = 128)
    private String directoryName;

    /**
     * The display order among a family's directories; values are assigned by callers and may have
     * gaps.
     */
    @Column(name = "sort_order", nullable = false)
    private Integer sortOrder;

    /**
     * An integer flag, 1 or 0 by convention, telling directories seeded by the system from those
     * users created.
     */
    @Column(name = "is_system", nullable = false)
    private Integer isSystem;

    /** "active" or "deleted". */
    @Column(nullable = false, length = 16)
    private String status;

    /**
     * Both timestamps are set by callers, not by JPA annotations, so an update that skips
     * setUpdatedAt leaves the old time.
     */
    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt;

    @Column(name = "updated_at", nullable = false)
    private LocalDateTime updatedAt;

    public Long getId() { return id; }
    public Long getFamilyId() { return familyId; }
    public String getDirectoryName() { return directoryName; }
    public Integer getSortOrder() { return sortOrder; }
    public Integer getIsSystem() { return isSystem; }
    public String getStatus() { return status; }
    public LocalDateTime getCreatedAt() { return createdAt; }
    public LocalDateTime getUpdatedAt() { return updatedAt; }

    public void setId(Long id) { this.id = id; }
    public void setFamilyId(Long familyId) { this.familyId = familyId; }
    public void setDirectoryName(String directoryName) { this.directoryName = directoryName; }
    public void setSortOrder(Integer sortOrder) { this.sortOrder = sortOrder; }
    public void setIsSystem(Integer isSystem) { this.isSystem = isSystem; }
    /**
     * Setting "deleted" hides the directory only from queries that check status; the row and its
     * documents stay in the table.
     */
    public void setStatus(String status) { this.status = status; }
    public void setCreatedAt(LocalDateTime createdAt) { this.createdAt = createdAt; }
    public void setUpdatedAt(LocalDateTime updatedAt) { this.updatedAt = updatedAt; }
}
