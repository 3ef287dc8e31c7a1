/*
 * A JPA entity for one image group row in doc_asset_group. Scope decides whether familyId is
 * meaningful, sortOrder orders groups within a scope, and the integer default flag marks the group
 * new images fall back to. The entity has plain getters and setters with no checks, so callers
 * must fill every nullable = false column before persisting, and they must keep scope and familyId
 * consistent themselves.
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
 * An image group. Scope is "family", "global" or "system"; only family groups carry a familyId.
 */
@Entity
@Table(name = "doc_asset_group")
public class DocAssetGroup {
    /**
     * IDENTITY lets the database assign the key on insert, so id stays null until the entity is
     * persisted, and Hibernate issues the insert at once to read it back.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Length 16 is column metadata only; values such as "family", "global" or "system" fit, and
     * nothing here rejects other text.
     */
    @Column(nullable = false, length = 16)
    private String scope;

    /**
     * Nullable because global and system groups belong to no family; nothing in this class stops a
     * family group from being saved without one.
     */
    @Column(name = "family_id")
    private Long familyId;

    @Column(name = "group_name", nullable = false, length = 128)
    private String groupName;

    /**
     * A boxed Integer, but the column is NOT NULL, so the creator must set it; the ordering among
     * groups is whatever callers assign.
     */
    @Column(name = "sort_order", nullable = false)
    private Integer sortOrder;

    /** 1 marks the default group of its scope, 0 otherwise. */
    @Column(name = "is_system_default", nullable = false)
    private Integer isSystemDefault;

    /**
     * Nullable, so groups created without a user, such as seeded defaults, can still be stored.
     */
    @Column(name = "created_by_user_id")
    private Long createdByUserId;

    /**
     * Neither timestamp is filled automatically here; callers set both, and the second one on
     * every change.
     */
    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt;

    @Column(name = "updated_at", nullable = false)
    private LocalDateTime updatedAt;

    public Long getId() { return id; }
    public String getScope() { return scope; }
    public Long getFamilyId() { return familyId; }
    public String getGroupName() { return groupName; }
    public Integer getSortOrder() { return sortOrder; }
    public Integer getIsSystemDefault() { return isSystemDefault; }
    public Long getCreatedByUserId() { return createdByUserId; }
    public LocalDateTime getCreatedAt() { return createdAt; }
    public LocalDateTime getUpdatedAt() { return updatedAt; }

    public void setId(Long id) { this.id = id; }
    public void setScope(String scope) { this.scope = scope; }
    public void setFamilyId(Long familyId) { this.familyId = familyId; }
    public void setGroupName(String groupName) { this.groupName = groupName; }
    public void setSortOrder(Integer sortOrder) { this.sortOrder = sortOrder; }
    public void setIsSystemDefault(Integer isSystemDefault) { this.isSystemDefault = isSystemDefault; }
    public void setCreatedByUserId(Long createdByUserId) { this.createdByUserId = createdByUserId; }
    public void setCreatedAt(LocalDateTime createdAt) { this.createdAt = createdAt; }
    public void setUpdatedAt(LocalDateTime updatedAt) { this.updatedAt = updatedAt; }
}
