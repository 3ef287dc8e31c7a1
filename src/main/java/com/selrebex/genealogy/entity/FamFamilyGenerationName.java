/*
 * A JPA entity mapping one generation's name characters in a family. Each row pairs a family and
 * generation number with an inner character and an optional outer one, so a generation poem is
 * stored as many rows. No unique constraint is declared here, so duplicates for the same family
 * and generation are prevented only by whatever writes these rows.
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
 * 字辈 of one generation in a family: an inner character and an optional outer one.
 */
@Entity
@Table(name = "fam_family_generation_name")
public class FamFamilyGenerationName {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A plain id column, not an association, so loading a row never loads the family.
     */
    @Column(name = "family_id", nullable = false)
    private Long familyId;

    /**
     * The generation the characters apply to, such as 1 for the first generation.
     */
    @Column(name = "generation_no", nullable = false)
    private Integer generationNo;

    /**
     * Required; length 16 leaves room for more than one character, and no check here limits it to
     * one.
     */
    @Column(name = "name_value", nullable = false, length = 16)
    private String nameValue;

    /** Null when there is no outer character. */
    @Column(name = "outer_name_value", length = 16)
    private String outerNameValue;

    /**
     * Nullable, so rows imported or seeded without a user are allowed.
     */
    @Column(name = "created_by_user_id")
    private Long createdByUserId;

    /**
     * Both timestamps must be set by the caller before insert, as the columns are NOT NULL.
     */
    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt;

    @Column(name = "updated_at", nullable = false)
    private LocalDateTime updatedAt;

    public Long getId() { return id; }
    public Long getFamilyId() { return familyId; }
    public Integer getGenerationNo() { return generationNo; }
    public String getNameValue() { return nameValue; }
    public String getOuterNameValue() { return outerNameValue; }
    public Long getCreatedByUserId() { return createdByUserId; }
    public LocalDateTime getCreatedAt() { return createdAt; }
    public LocalDateTime getUpdatedAt() { return updatedAt; }

    public void setId(Long id) { this.id = id; }
    public void setFamilyId(Long familyId) { this.familyId = familyId; }
    public void setGenerationNo(Integer generationNo) { this.generationNo = generationNo; }
    public void setNameValue(String nameValue) { this.nameValue = nameValue; }
    public void setOuterNameValue(String outerNameValue) { this.outerNameValue = outerNameValue; }
    public void setCreatedByUserId(Long createdByUserId) { this.createdByUserId = createdByUserId; }
    public void setCreatedAt(LocalDateTime createdAt) { this.createdAt = createdAt; }
    public void setUpdatedAt(LocalDateTime updatedAt) { this.updatedAt = updatedAt; }
}
