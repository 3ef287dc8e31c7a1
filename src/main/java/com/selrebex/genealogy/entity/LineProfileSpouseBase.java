/*
 * Maps the columns shared by the wife and son-in-law profile tables as a JPA mapped superclass, so
 * each subclass table carries these same columns and no table exists for this class itself. Values
 * pass through plain getters and setters with no checks, trimming or defaults. The caller supplies
 * the member id and both timestamps before saving.
 */
package com.selrebex.genealogy.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import java.time.LocalDateTime;

/**
 * Fields shared by the wife and son-in-law profiles (separate tables). The key is member_id,
 * assigned by the caller with no generator. These entities are written as-is into the family
 * backup, so the bean properties here are part of the backup format.
 */
@MappedSuperclass
public abstract class LineProfileSpouseBase {
    /**
     * The primary key is the member id itself, so each subclass table holds at most one profile
     * row per member; nothing in this class fills it in.
     */
    @Id
    @Column(name = "member_id")
    private Long memberId;
    @Column(name = "avatar_asset_id")
    private Long avatarAssetId;
    @Column(length = 16)
    private String surname;
    @Column(name = "given_name", length = 64)
    private String givenName;
    @Column(name = "common_name", length = 64)
    private String commonName;
    /**
     * Any text up to 200 characters is accepted here rather than a date type; nothing in this
     * class parses or validates it, and the same holds for deathDate.
     */
    @Column(name = "birth_date", length = 200)
    private String birthDate;
    @Column(name = "birth_place", length = 128)
    private String birthPlace;
    @Column(length = 128)
    private String school;
    @Column(name = "education_text", length = 64)
    private String educationText;
    @Column(name = "work_unit", length = 128)
    private String workUnit;
    @Column(name = "position_title", length = 128)
    private String positionTitle;
    @Column(name = "death_date", length = 200)
    private String deathDate;
    /**
     * Kept as its own nullable column; nothing here derives it from birthDate or deathDate.
     */
    @Column(name = "age_at_death")
    private Integer ageAtDeath;
    @Column(name = "burial_place", length = 128)
    private String burialPlace;
    @Column(length = 256)
    private String praise;
    @Column(columnDefinition = "text")
    private String intro;
    /**
     * Holds a code id as a plain Long with no JPA association, so nothing at this layer checks
     * that the code exists or belongs to the expected domain; marriageMatchCodeId works the same
     * way.
     */
    @Column(name = "marital_code_id")
    private Long maritalCodeId;
    @Column(name = "marriage_match_code_id")
    private Long marriageMatchCodeId;
    /**
     * Stored next to marriageMatchCodeId as an independent column; nothing here keeps the two
     * consistent.
     */
    @Column(name = "marriage_match_text", length = 128)
    private String marriageMatchText;
    /**
     * A nullable Integer rather than a Boolean, so null stays distinct from any set value; what
     * each number means is decided by callers.
     */
    @Column(name = "is_living_override")
    private Integer isLivingOverride;
    /**
     * Both timestamps are declared not null, but nothing in this class sets them, so callers must
     * fill them before the row is saved.
     */
    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt;
    @Column(name = "updated_at", nullable = false)
    private LocalDateTime updatedAt;

    /**
     * Getters and setters return and store fields as they are, so nulls pass through unchanged in
     * both directions.
     */
    public Long getMemberId() { return memberId; }
    public Long getAvatarAssetId() { return avatarAssetId; }
    public String getSurname() { return surname; }
    public String getGivenName() { return givenName; }
    public String getCommonName() { return commonName; }
    public String getBirthDate() { return birthDate; }
    public String getBirthPlace() { return birthPlace; }
    public String getSchool() { return school; }
    public String getEducationText() { return educationText; }
    public String getWorkUnit() { return workUnit; }
    public String getPositionTitle() { return positionTitle; }
    public String getDeathDate() { return deathDate; }
    public Integer getAgeAtDeath() { return ageAtDeath; }
    public String getBurialPlace() { return burialPlace; }
    public String getPraise() { return praise; }
    public String getIntro() { return intro; }
    public Long getMaritalCodeId() { return maritalCodeId; }
    public Long getMarriageMatchCodeId() { return marriageMatchCodeId; }
    public String getMarriageMatchText() { return marriageMatchText; }
    public Integer getIsLivingOverride() { return isLivingOverride; }
    public LocalDateTime getCreatedAt() { return createdAt; }
    public LocalDateTime getUpdatedAt() { return updatedAt; }

    public void setMemberId(Long memberId) { this.memberId = memberId; }
    public void setAvatarAssetId(Long avatarAssetId) { this.avatarAssetId = avatarAssetId; }
    public void setSurname(String surname) { this.surname = surname; }
    public void setGivenName(String givenName) { this.givenName = givenName; }
    public void setCommonName(String commonName) { this.commonName = commonName; }
    public void setBirthDate(String birthDate) { this.birthDate = birthDate; }
    public void setBirthPlace(String birthPlace) { this.birthPlace = birthPlace; }
    public void setSchool(String school) { this.school = school; }
    public void setEducationText(String educationText) { this.educationText = educationText; }
    public void setWorkUnit(String workUnit) { this.workUnit = workUnit; }
    public void setPositionTitle(String positionTitle) { this.positionTitle = positionTitle; }
    public void setDeathDate(String deathDate) { this.deathDate = deathDate; }
    public void setAgeAtDeath(Integer ageAtDeath) { this.ageAtDeath = ageAtDeath; }
    public void setBurialPlace(String burialPlace) { this.burialPlace = burialPlace; }
    public void setPraise(String praise) { this.praise = praise; }
    public void setIntro(String intro) { this.intro = intro; }
    public void setMaritalCodeId(Long maritalCodeId) { this.maritalCodeId = maritalCodeId; }
    public void setMarriageMatchCodeId(Long marriageMatchCodeId) { this.marriageMatchCodeId = marriageMatchCodeId; }
    public void setMarriageMatchText(String marriageMatchText) { this.marriageMatchText = marriageMatchText; }
    public void setIsLivingOverride(Integer isLivingOverride) { this.isLivingOverride = isLivingOverride; }
    public void setCreatedAt(LocalDateTime createdAt) { this.createdAt = createdAt; }
    public void setUpdatedAt(LocalDateTime updatedAt) { this.updatedAt = updatedAt; }
}
