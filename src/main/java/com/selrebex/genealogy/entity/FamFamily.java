/*
 * Maps one row of fam_family to a mutable JPA entity holding a family's descriptive text, owner,
 * settings and status flags, with only getters and setters. Several flags are stored as Integer
 * columns rather than booleans, and the owner, marriage match codes and import source are
 * referenced by bare ids with no mapped associations. Apart from hasGeneratedHdPdf, no field has
 * an initial value, so each of the other non-nullable columns must be set before the entity is
 * persisted.
 */
package com.selrebex.genealogy.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

@Entity
@Table(name = "fam_family")
public class FamFamily {
    /**
     * Assigned by the database on insert; it is null on a new instance until persisted and
     * flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Non-nullable; this mapping does not check the id against any user row.
     */
    @Column(name = "owner_user_id", nullable = false)
    private Long ownerUserId;

    @Column(name = "family_name", nullable = false, length = 128)
    private String familyName;

    /**
     * Non-nullable and capped at 16 characters, much shorter than the 128 allowed for familyName.
     */
    @Column(nullable = false, length = 16)
    private String surname;

    @Column(name = "founder_name", length = 64)
    private String founderName;

    @Column(name = "hall_name", length = 128)
    private String hallName;

    @Column(name = "county_name", length = 128)
    private String countyName;

    @Column(name = "location_text", length = 256)
    private String locationText;

    /**
     * Declared as a text column, so it is not bound by a length attribute like the other strings.
     */
    @Column(name = "intro_text", columnDefinition = "text")
    private String introText;

    /**
     * Both default match code ids are nullable, so a family may leave either unset.
     */
    @Column(name = "default_wife_marriage_match_code_id")
    private Long defaultWifeMarriageMatchCodeId;

    @Column(name = "default_son_in_law_marriage_match_code_id")
    private Long defaultSonInLawMarriageMatchCodeId;

    @Column(nullable = false, length = 16)
    private String visibility;

    /**
     * An Integer flag with no initial value, unlike hasGeneratedHdPdf; a new instance holds null
     * here and must be given a value before insert.
     */
    @Column(name = "is_sample", nullable = false)
    private Integer isSample;

    @Column(name = "sample_note", length = 256)
    private String sampleNote;

    /**
     * Nullable bare id; the mapping does not tie it to another fam_family row.
     */
    @Column(name = "import_source_family_id")
    private Long importSourceFamilyId;

    @Column(nullable = false, length = 32)
    private String status;

    /** 是否已生成过本家谱的高清 PDF。 */
    @Column(name = "has_generated_hd_pdf", nullable = false)
    private Integer hasGeneratedHdPdf = 0;

    /**
     * Neither timestamp is set by the entity, so callers fill both on insert and must update
     * updatedAt themselves on changes.
     */
    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt;

    @Column(name = "updated_at", nullable = false)
    private LocalDateTime updatedAt;

    /**
     * Flags are returned as stored Integers, so callers comparing them must handle null on a
     * freshly constructed instance, except hasGeneratedHdPdf, which starts at 0.
     */
    public Long getId() { return id; }
    public Long getOwnerUserId() { return ownerUserId; }
    public String getFamilyName() { return familyName; }
    public String getSurname() { return surname; }
    public String getFounderName() { return founderName; }
    public String getHallName() { return hallName; }
    public String getCountyName() { return countyName; }
    public String getLocationText() { return locationText; }
    public String getIntroText() { return introText; }
    public Long getDefaultWifeMarriageMatchCodeId() { return defaultWifeMarriageMatchCodeId; }
    public Long getDefaultSonInLawMarriageMatchCodeId() { return defaultSonInLawMarriageMatchCodeId; }
    public String getVisibility() { return visibility; }
    public Integer getIsSample() { return isSample; }
    public String getSampleNote() { return sampleNote; }
    public Long getImportSourceFamilyId() { return importSourceFamilyId; }
    public String getStatus() { return status; }
    public Integer getHasGeneratedHdPdf() { return hasGeneratedHdPdf; }
    public LocalDateTime getCreatedAt() { return createdAt; }
    public LocalDateTime getUpdatedAt() { return updatedAt; }

    public void setId(Long id) { this.id = id; }
    public void setOwnerUserId(Long ownerUserId) { this.ownerUserId = ownerUserId; }
    public void setFamilyName(String familyName) { this.familyName = familyName; }
    public void setSurname(String surname) { this.surname = surname; }
    public void setFounderName(String founderName) { this.founderName = founderName; }
    public void setHallName(String hallName) { this.hallName = hallName; }
    public void setCountyName(String countyName) { this.countyName = countyName; }
    public void setLocationText(String locationText) { this.locationText = locationText; }
    public void setIntroText(String introText) { this.introText = introText; }
    public void setDefaultWifeMarriageMatchCodeId(Long defaultWifeMarriageMatchCodeId) { this.defaultWifeMarriageMatchCodeId = defaultWifeMarriageMatchCodeId; }
    public void setDefaultSonInLawMarriageMatchCodeId(Long defaultSonInLawMarriageMatchCodeId) { this.defaultSonInLawMarriageMatchCodeId = defaultSonInLawMarriageMatchCodeId; }
    public void setVisibility(String visibility) { this.visibility = visibility; }
    public void setIsSample(Integer isSample) { this.isSample = isSample; }
    public void setSampleNote(String sampleNote) { this.sampleNote = sampleNote; }
    public void setImportSourceFamilyId(Long importSourceFamilyId) { this.importSourceFamilyId = importSourceFamilyId; }
    public void setStatus(String status) { this.status = status; }
    public void setHasGeneratedHdPdf(Integer hasGeneratedHdPdf) { this.hasGeneratedHdPdf = hasGeneratedHdPdf; }
    public void setCreatedAt(LocalDateTime createdAt) { this.createdAt = createdAt; }
    public void setUpdatedAt(LocalDateTime updatedAt) { this.updatedAt = updatedAt; }
}
