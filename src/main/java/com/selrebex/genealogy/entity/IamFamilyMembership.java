/*
 * A JPA entity linking a user to a family with a role. The pair of familyId and userId identifies
 * a collaboration, roleCode sets what the user may do, and status marks whether the link is live.
 * Both ids are plain columns, not associations, so reading a membership never loads the user or
 * family. Uniqueness of the pair is not declared in this class.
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
 * 协作者: a user's role in a family. Removal changes status rather than deleting the row.
 */
@Entity
@Table(name = "iam_family_membership")
public class IamFamilyMembership {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Both ids are required; nothing here checks that the family or user exists.
     */
    @Column(name = "family_id", nullable = false)
    private Long familyId;

    @Column(name = "user_id", nullable = false)
    private Long userId;

    /**
     * Up to 32 characters; the meaning of each code lives with the code that checks roles.
     */
    @Column(name = "role_code", nullable = false, length = 32)
    private String roleCode;

    /**
     * Required, and removal changes this value, so permission checks must look at status as well
     * as existence.
     */
    @Column(nullable = false, length = 16)
    private String status;

    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt;

    @Column(name = "updated_at", nullable = false)
    private LocalDateTime updatedAt;

    public Long getId() { return id; }
    public Long getFamilyId() { return familyId; }
    public Long getUserId() { return userId; }
    public String getRoleCode() { return roleCode; }
    public String getStatus() { return status; }
    public LocalDateTime getCreatedAt() { return createdAt; }
    public LocalDateTime getUpdatedAt() { return updatedAt; }

    public void setId(Long id) { this.id = id; }
    public void setFamilyId(Long familyId) { this.familyId = familyId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public void setRoleCode(String roleCode) { this.roleCode = roleCode; }
    public void setStatus(String status) { this.status = status; }
    public void setCreatedAt(LocalDateTime createdAt) { this.createdAt = createdAt; }
    public void setUpdatedAt(LocalDateTime updatedAt) { this.updatedAt = updatedAt; }
}
