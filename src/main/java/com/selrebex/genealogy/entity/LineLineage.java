/*
 * A JPA entity for a lineage within a family. Unlike most entities here it maps family as a real
 * many-to-one association, so JPQL can navigate l.family. sortOrder orders lineages inside a
 * family and status keeps soft-deleted rows. Every NOT NULL column, including the family
 * reference, must be set before the entity is persisted.
 */
package com.selrebex.genealogy.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * 世系: a lineage inside a family. family is a mapped association because JPQL navigates
 * l.family; status is 'active' for live rows.
 */
@Entity
@Table(name = "line_lineage")
public class LineLineage {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * LAZY means getFamily may return an uninitialised proxy, and reading its fields outside an
     * open persistence context fails. optional=false tells JPA the reference is always present.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "family_id", nullable = false)
    private FamFamily family;
    @Column(name = "lineage_name", nullable = false, length = 128)
    private String lineageName;
    /**
     * Required; it orders lineages within one family, with values assigned by callers.
     */
    @Column(name = "sort_order", nullable = false)
    private Integer sortOrder;
    /**
     * Required, up to 32 characters; only 'active' rows count as live, so queries must filter on
     * it.
     */
    @Column(nullable = false, length = 32)
    private String status;
    /**
     * Both timestamps are required and set by the caller.
     */
    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt;
    @Column(name = "updated_at", nullable = false)
    private LocalDateTime updatedAt;

    public Long getId() { return id; }
    /**
     * Returns the lazy reference as is; calling getId on it usually needs no database access,
     * while other getters may trigger a load.
     */
    public FamFamily getFamily() { return family; }
    public String getLineageName() { return lineageName; }
    public Integer getSortOrder() { return sortOrder; }
    public String getStatus() { return status; }
    public LocalDateTime getCreatedAt() { return createdAt; }
    public LocalDateTime getUpdatedAt() { return updatedAt; }

    public void setId(Long id) { this.id = id; }
    public void setFamily(FamFamily family) { this.family = family; }
    public void setLineageName(String lineageName) { this.lineageName = lineageName; }
    public void setSortOrder(Integer sortOrder) { this.sortOrder = sortOrder; }
    public void setStatus(String status) { this.status = status; }
    public void setCreatedAt(LocalDateTime createdAt) { this.createdAt = createdAt; }
    public void setUpdatedAt(LocalDateTime updatedAt) { this.updatedAt = updatedAt; }
}
