/*
 * JPA entity mapped to line_member, where each row is one node of a family tree. It belongs to a
 * family by a plain id and to a lineage through a lazy many-to-one link. Other rows are referenced
 * by raw ids (parent, attached member, avatar asset, gender code and users), not by mapped
 * relations. Sibling order, lineage display order, generation number, name parts, a living flag, a
 * record status and a deletion time sit beside the audit columns. Accessors do no work, so links
 * between rows stay consistent only through calling code and the database.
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
 * Entity with one mapped relation, the lineage. Every other reference is a bare id that callers
 * must resolve themselves.
 */
@Entity
@Table(name = "line_member")
public class LineMember {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Stored as a plain id, independent of the lineage link. Nothing in this class checks that it
     * matches the family of the lineage it points to.
     */
    @Column(name = "family_id", nullable = false)
    private Long familyId;

    /**
     * Lazy fetch means getLineage may return a proxy that loads on first access, which needs an
     * open persistence context. Being optional=false and non-null, the lineage must be set before
     * the first save.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "lineage_id", nullable = false)
    private LineLineage lineage;

    @Column(name = "node_kind", nullable = false, length = 32)
    private String nodeKind;

    @Column(name = "gender_code_id")
    private Long genderCodeId;

    /**
     * A plain id, not a mapped relation, so reaching the parent needs a separate lookup and
     * deleting the parent leaves this value unchanged.
     */
    @Column(name = "parent_member_id")
    private Long parentMemberId;

    /**
     * Not null and given no initialiser, so every new member needs an explicit sort value before
     * it is saved.
     */
    @Column(name = "sibling_sort", nullable = false)
    private Integer siblingSort;

    /**
     * Nullable and unrelated to siblingSort, so a member can have a sibling position without a
     * lineage-wide display position.
     */
    @Column(name = "lineage_display_order")
    private Integer lineageDisplayOrder;

    @Column(name = "generation_no")
    private Integer generationNo;

    /**
     * This and attachmentRole are separate nullable columns. Nothing here requires them to be set
     * or cleared together.
     */
    @Column(name = "attached_to_member_id")
    private Long attachedToMemberId;

    @Column(name = "attachment_role", length = 32)
    private String attachmentRole;

    /**
     * The column limits are 16 for surname, 64 for given name and 96 for full name. The full name
     * is a separate column that setting surname or given name does not update, so callers must
     * keep the three in step.
     */
    @Column(name = "display_surname", length = 16)
    private String displaySurname;

    @Column(name = "display_given", length = 64)
    private String displayGiven;

    @Column(name = "display_full_name", length = 96)
    private String displayFullName;

    @Column(name = "avatar_asset_id")
    private Long avatarAssetId;

    /**
     * Integer column that is not null and has no initialiser, so it must be set before insert.
     */
    @Column(name = "is_living", nullable = false)
    private Integer isLiving;

    @Column(name = "book_output_override_code", length = 64)
    private String bookOutputOverrideCode;

    /**
     * Status and deletedAt are independent columns. Setting a deletion time does not change the
     * record status, and neither change removes the row.
     */
    @Column(name = "record_status", nullable = false, length = 32)
    private String recordStatus;

    @Column(name = "deleted_at")
    private LocalDateTime deletedAt;

    /**
     * Nullable audit links to users, stored as bare ids and never filled in by this class.
     */
    @Column(name = "created_by_user_id")
    private Long createdByUserId;

    @Column(name = "updated_by_user_id")
    private Long updatedByUserId;

    /**
     * Required timestamps with no automatic population here, so callers set both before the first
     * insert.
     */
    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt;

    @Column(name = "updated_at", nullable = false)
    private LocalDateTime updatedAt;

    /**
     * Plain getters. getLineage may hand back an uninitialised proxy, as noted on the field.
     */
    public Long getId() {
        return id;
    }

    public Long getFamilyId() {
        return familyId;
    }

    public LineLineage getLineage() {
        return lineage;
    }

    public String getNodeKind() {
        return nodeKind;
    }

    public Long getGenderCodeId() {
        return genderCodeId;
    }

    public Long getParentMemberId() {
        return parentMemberId;
    }

    public Integer getSiblingSort() {
        return siblingSort;
    }

    public Integer getLineageDisplayOrder() {
        return lineageDisplayOrder;
    }

    public Integer getGenerationNo() {
        return generationNo;
    }

    public Long getAttachedToMemberId() {
        return attachedToMemberId;
    }

    public String getAttachmentRole() {
        return attachmentRole;
    }

    public String getDisplaySurname() {
        return displaySurname;
    }

    public String getDisplayGiven() {
        return displayGiven;
    }

    public String getDisplayFullName() {
        return displayFullName;
    }

    public Long getAvatarAssetId() {
        return avatarAssetId;
    }

    public Integer getIsLiving() {
        return isLiving;
    }

    public String getBookOutputOverrideCode() {
        return bookOutputOverrideCode;
    }

    public String getRecordStatus() {
        return recordStatus;
    }

    public LocalDateTime getDeletedAt() {
        return deletedAt;
    }

    public Long getCreatedByUserId() {
        return createdByUserId;
    }

    public Long getUpdatedByUserId() {
        return updatedByUserId;
    }

    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    public LocalDateTime getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Plain setters with no validation. setLineage only replaces the reference, and the foreign
     * key is written on the next flush.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public void setFamilyId(Long familyId) {
        this.familyId = familyId;
    }

    public void setLineage(LineLineage lineage) {
        this.lineage = lineage;
    }

    public void setNodeKind(String nodeKind) {
        this.nodeKind = nodeKind;
    }

    public void setGenderCodeId(Long genderCodeId) {
        this.genderCodeId = genderCodeId;
    }

    public void setParentMemberId(Long parentMemberId) {
        this.parentMemberId = parentMemberId;
    }

    public void setSiblingSort(Integer siblingSort) {
        this.siblingSort = siblingSort;
    }

    public void setLineageDisplayOrder(Integer lineageDisplayOrder) {
        this.lineageDisplayOrder = lineageDisplayOrder;
    }

    public void setGenerationNo(Integer generationNo) {
        this.generationNo = generationNo;
    }

    public void setAttachedToMemberId(Long attachedToMemberId) {
        this.attachedToMemberId = attachedToMemberId;
    }

    public void setAttachmentRole(String attachmentRole) {
        this.attachmentRole = attachmentRole;
    }

    public void setDisplaySurname(String displaySurname) {
        this.displaySurname = displaySurname;
    }

    public void setDisplayGiven(String displayGiven) {
        this.displayGiven = displayGiven;
    }

    public void setDisplayFullName(String displayFullName) {
        this.displayFullName = displayFullName;
    }

    public void setAvatarAssetId(Long avatarAssetId) {
        this.avatarAssetId = avatarAssetId;
    }

    public void setIsLiving(Integer isLiving) {
        this.isLiving = isLiving;
    }

    public void setBookOutputOverrideCode(String bookOutputOverrideCode) {
        this.bookOutputOverrideCode = bookOutputOverrideCode;
    }

    public void setRecordStatus(String recordStatus) {
        this.recordStatus = recordStatus;
    }

    public void setDeletedAt(LocalDateTime deletedAt) {
        this.deletedAt = deletedAt;
    }

    public void setCreatedByUserId(Long createdByUserId) {
        this.createdByUserId = createdByUserId;
    }

    public void setUpdatedByUserId(Long updatedByUserId) {
        this.updatedByUserId = updatedByUserId;
    }

    public void setCreatedAt(LocalDateTime createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(LocalDateTime updatedAt) {
        this.updatedAt = updatedAt;
    }
}
