/*
 * Maps one row of doc_asset to a mutable JPA entity with a plain getter and setter per column and
 * no other logic. Ids of related rows are kept as bare Long columns rather than mapped
 * associations, so reading an asset loads no family, group or user, and this mapping enforces no
 * link between them. Because the annotations sit on fields, the persistence provider reads and
 * writes the fields directly rather than going through the accessors.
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
@Table(name = "doc_asset")
public class DocAsset {
    /**
     * The database assigns the key on insert, so id stays null on a new instance until it is
     * persisted and flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * One of only three columns declared non-nullable here, together with url and createdAt; scope
     * is capped at 16 characters.
     */
    @Column(nullable = false, length = 16)
    private String scope;

    @Column(name = "family_id")
    private Long familyId;

    @Column(name = "group_id")
    private Long groupId;

    /**
     * Nullable like familyId and groupId; the entity itself does not require any of the three to
     * be set, whatever the scope value is.
     */
    @Column(name = "origin_family_id")
    private Long originFamilyId;

    @Column(name = "catalog_key", length = 128)
    private String catalogKey;

    @Column(name = "asset_name", length = 128)
    private String assetName;

    @Column(nullable = false, length = 512)
    private String url;

    @Column(name = "mime_type", length = 128)
    private String mimeType;

    @Column(name = "size_bytes")
    private Long sizeBytes;

    /**
     * Sized at 64 characters, which fits a hex-encoded 256-bit digest.
     */
    @Column(name = "checksum_sm3", length = 64)
    private String checksumSm3;

    @Column(name = "created_by_user_id")
    private Long createdByUserId;

    /**
     * Nothing in the entity fills this in, so callers must set it before persisting.
     */
    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt;

    public Long getId() { return id; }
    public String getScope() { return scope; }
    public Long getFamilyId() { return familyId; }
    public Long getGroupId() { return groupId; }
    public Long getOriginFamilyId() { return originFamilyId; }
    public String getCatalogKey() { return catalogKey; }
    public String getAssetName() { return assetName; }
    public String getUrl() { return url; }
    public String getMimeType() { return mimeType; }
    public Long getSizeBytes() { return sizeBytes; }
    public String getChecksumSm3() { return checksumSm3; }
    public Long getCreatedByUserId() { return createdByUserId; }
    public LocalDateTime getCreatedAt() { return createdAt; }

    public void setId(Long id) { this.id = id; }
    public void setScope(String scope) { this.scope = scope; }
    public void setFamilyId(Long familyId) { this.familyId = familyId; }
    public void setGroupId(Long groupId) { this.groupId = groupId; }
    public void setOriginFamilyId(Long originFamilyId) { this.originFamilyId = originFamilyId; }
    public void setCatalogKey(String catalogKey) { this.catalogKey = catalogKey; }
    public void setAssetName(String assetName) { this.assetName = assetName; }
    public void setUrl(String url) { this.url = url; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }
    public void setSizeBytes(Long sizeBytes) { this.sizeBytes = sizeBytes; }
    public void setChecksumSm3(String checksumSm3) { this.checksumSm3 = checksumSm3; }
    public void setCreatedByUserId(Long createdByUserId) { this.createdByUserId = createdByUserId; }
    public void setCreatedAt(LocalDateTime createdAt) { this.createdAt = createdAt; }
}
