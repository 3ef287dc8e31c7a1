/*
 * A JPA entity recording that one user hid one sample family from their own list. A row only
 * exists while the family is hidden, and deleting it shows the family again; other users are
 * unaffected.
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
 * A sample family that one user removed from their own family list.
 */
@Entity
@Table(name = "iam_user_hidden_sample_family")
public class IamUserHiddenSampleFamily {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The user and family ids are both required plain ids. No unique pair is declared here, so
     * hiding the same family twice can store two rows.
     */
    @Column(name = "user_id", nullable = false)
    private Long userId;

    @Column(name = "family_id", nullable = false)
    private Long familyId;

    /**
     * Set once by the caller at insert time; there is no updatedAt, because a row is never edited.
     */
    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt;

    public Long getId() { return id; }
    public Long getUserId() { return userId; }
    public Long getFamilyId() { return familyId; }
    public LocalDateTime getCreatedAt() { return createdAt; }

    public void setId(Long id) { this.id = id; }
    public void setUserId(Long userId) { this.userId = userId; }
    public void setFamilyId(Long familyId) { this.familyId = familyId; }
    public void setCreatedAt(LocalDateTime createdAt) { this.createdAt = createdAt; }
}
