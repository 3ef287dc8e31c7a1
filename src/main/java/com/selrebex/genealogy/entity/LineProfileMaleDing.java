/*
 * A JPA entity holding one male member's profile, keyed by the member's id so each member has at
 * most one row. It stores names, dates, places, contact details, family links and free text as
 * plain columns. Dates are text, and father, mother and marital status are plain ids rather than
 * associations. There is no id generator, and no validation runs in the accessors, so callers must
 * assign memberId and fill createdAt and updatedAt before persisting.
 */
package com.selrebex.genealogy.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * 男丁资料: one row per male member, keyed by member_id (assigned by the caller, no generator).
 * Same fields as LineProfileFemaleBioDaughter; Jackson writes it as-is into the family backup.
 */
@Entity
@Table(name = "line_profile_male_ding")
public class LineProfileMaleDing {
    @Id
    @Column(name = "member_id")
    private Long memberId;
    /**
     * An id of an uploaded asset used as the avatar; it is not a mapped association, so a deleted
     * asset leaves this id in place.
     */
    @Column(name = "avatar_asset_id")
    private Long avatarAssetId;
    /**
     * Length 16 for the surname versus 64 for the given name; these lengths are column metadata,
     * and nothing here trims longer input.
     */
    @Column(length = 16)
    private String surname;
    @Column(name = "given_name", length = 64)
    private String givenName;
    /**
     * Courtesy name and art name, each up to 64 characters, both optional.
     */
    @Column(length = 64)
    private String zi;
    @Column(length = 64)
    private String hao;
    /**
     * Free-text labels for ranking and birth order; they are stored as entered and never derived
     * from other fields.
     */
    @Column(name = "lineage_rank_text", length = 64)
    private String lineageRankText;
    @Column(name = "birth_order_label", length = 64)
    private String birthOrderLabel;
    @Column(name = "common_name", length = 64)
    private String commonName;
    /**
     * Held as text of up to 200 characters rather than a date type, so partial or lunar-style
     * dates fit, but the database cannot sort or compare them as dates.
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
    /**
     * Free text like birthDate; nothing links it to ageAtDeath or to the living override.
     */
    @Column(name = "death_date", length = 200)
    private String deathDate;
    /**
     * A boxed Integer, so null means no age is recorded; it is stored as given and never computed
     * from the two dates.
     */
    @Column(name = "age_at_death")
    private Integer ageAtDeath;
    @Column(name = "burial_place", length = 128)
    private String burialPlace;
    /**
     * An optional eulogy line of up to 256 characters.
     */
    @Column(length = 256)
    private String praise;
    @Column(name = "ancestral_home", length = 128)
    private String ancestralHome;
    /**
     * A residence of up to 256 characters, twice the length allowed for birth and burial places.
     */
    @Column(name = "current_residence", length = 256)
    private String currentResidence;
    /**
     * Contact fields of 100 and 50 characters with no format check; they are personal data and
     * appear wherever this entity is written out.
     */
    @Column(length = 100)
    private String phone;
    @Column(length = 50)
    private String wechat;
    /**
     * Mapped to a text column, so the introduction has no length limit set by this mapping.
     */
    @Column(columnDefinition = "text")
    private String intro;
    /**
     * A plain id for a marital status code; it is not a foreign-key association, so the code row
     * is looked up separately.
     */
    @Column(name = "marital_code_id")
    private Long maritalCodeId;
    /**
     * The father's member id, or null for an unknown or root ancestor; JPA does not check that the
     * member exists.
     */
    @Column(name = "father_member_id")
    private Long fatherMemberId;
    /**
     * Nullable like the father link; the batch mother-association feature works on this kind of
     * link.
     */
    @Column(name = "mother_member_id")
    private Long motherMemberId;
    /**
     * Up to 20 characters of free text describing the birth relation, stored as entered.
     */
    @Column(name = "birth_relation_text", length = 20)
    private String birthRelationText;
    /**
     * A stored label text; it is not recalculated when generation numbers change.
     */
    @Column(name = "generation_gap_label_text", length = 64)
    private String generationGapLabelText;
    /**
     * The same 42-character limit as the spouse profile's honor title.
     */
    @Column(name = "honor_title", length = 42)
    private String honorTitle;
    /**
     * Boxed, so null is a stored state distinct from any number; the codes it holds are
     * interpreted by whatever reads them.
     */
    @Column(name = "is_living_override")
    private Integer isLivingOverride;
    /**
     * Both timestamps are required; because there is no lifecycle callback, an update must set
     * updatedAt itself.
     */
    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt;
    @Column(name = "updated_at", nullable = false)
    private LocalDateTime updatedAt;

    /**
     * Plain getters; Jackson serialises the entity through them, so adding a getter adds a field
     * to every JSON written from this class.
     */
    public Long getMemberId() { return memberId; }
    public Long getAvatarAssetId() { return avatarAssetId; }
    public String getSurname() { return surname; }
    public String getGivenName() { return givenName; }
    public String getZi() { return zi; }
    public String getHao() { return hao; }
    public String getLineageRankText() { return lineageRankText; }
    public String getBirthOrderLabel() { return birthOrderLabel; }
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
    public String getAncestralHome() { return ancestralHome; }
    public String getCurrentResidence() { return currentResidence; }
    public String getPhone() { return phone; }
    public String getWechat() { return wechat; }
    public String getIntro() { return intro; }
    public Long getMaritalCodeId() { return maritalCodeId; }
    public Long getFatherMemberId() { return fatherMemberId; }
    public Long getMotherMemberId() { return motherMemberId; }
    public String getBirthRelationText() { return birthRelationText; }
    public String getGenerationGapLabelText() { return generationGapLabelText; }
    public String getHonorTitle() { return honorTitle; }
    public Integer getIsLivingOverride() { return isLivingOverride; }
    public LocalDateTime getCreatedAt() { return createdAt; }
    public LocalDateTime getUpdatedAt() { return updatedAt; }

    /**
     * Plain setters with no checks; null is accepted everywhere, and a null in a NOT NULL column
     * fails only when the row is flushed.
     */
    public void setMemberId(Long memberId) { this.memberId = memberId; }
    public void setAvatarAssetId(Long avatarAssetId) { this.avatarAssetId = avatarAssetId; }
    public void setSurname(String surname) { this.surname = surname; }
    public void setGivenName(String givenName) { this.givenName = givenName; }
    public void setZi(String zi) { this.zi = zi; }
    public void setHao(String hao) { this.hao = hao; }
    public void setLineageRankText(String lineageRankText) { this.lineageRankText = lineageRankText; }
    public void setBirthOrderLabel(String birthOrderLabel) { this.birthOrderLabel = birthOrderLabel; }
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
    public void setAncestralHome(String ancestralHome) { this.ancestralHome = ancestralHome; }
    public void setCurrentResidence(String currentResidence) { this.currentResidence = currentResidence; }
    public void setPhone(String phone) { this.phone = phone; }
    public void setWechat(String wechat) { this.wechat = wechat; }
    public void setIntro(String intro) { this.intro = intro; }
    public void setMaritalCodeId(Long maritalCodeId) { this.maritalCodeId = maritalCodeId; }
    public void setFatherMemberId(Long fatherMemberId) { this.fatherMemberId = fatherMemberId; }
    public void setMotherMemberId(Long motherMemberId) { this.motherMemberId = motherMemberId; }
    public void setBirthRelationText(String birthRelationText) { this.birthRelationText = birthRelationText; }
    public void setGenerationGapLabelText(String generationGapLabelText) { this.generationGapLabelText = generationGapLabelText; }
    public void setHonorTitle(String honorTitle) { this.honorTitle = honorTitle; }
    public void setIsLivingOverride(Integer isLivingOverride) { this.isLivingOverride = isLivingOverride; }
    public void setCreatedAt(LocalDateTime createdAt) { this.createdAt = createdAt; }
    public void setUpdatedAt(LocalDateTime updatedAt) { this.updatedAt = updatedAt; }
}
