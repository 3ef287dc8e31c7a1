/*
 * Maps one row of doc_page, which carries a family id, a document id and a page index, to a
 * mutable JPA entity with only getters and setters. Page settings and render data are held as JSON
 * text in two longtext columns, so this mapping does not check their structure and whoever reads
 * them must parse them. The document and thumbnail are referenced by bare ids, not associations,
 * so loading a page loads neither.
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
@Table(name = "doc_page")
public class DocPage {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "family_id", nullable = false)
    private Long familyId;

    @Column(name = "document_id", nullable = false)
    private Long documentId;

    /**
     * Non-nullable, but the mapping declares no uniqueness, so nothing here stops two pages of one
     * document sharing an index.
     */
    @Column(name = "page_index", nullable = false)
    private Integer pageIndex;

    @Column(name = "page_title", length = 128)
    private String pageTitle;

    @Column(name = "size_option_key", length = 32)
    private String sizeOptionKey;

    /**
     * Stored as longtext with no length limit imposed by the mapping, unlike the length-capped
     * string columns.
     */
    @Column(name = "page_settings_json", columnDefinition = "longtext")
    private String pageSettingsJson;

    @Column(name = "render_json", columnDefinition = "longtext")
    private String renderJson;

    /**
     * Nullable, so a page can exist without a thumbnail.
     */
    @Column(name = "thumbnail_asset_id")
    private Long thumbnailAssetId;

    /**
     * Both timestamps are non-nullable and the entity sets neither, so callers must fill createdAt
     * and updatedAt, and refresh updatedAt on each change.
     */
    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt;

    @Column(name = "updated_at", nullable = false)
    private LocalDateTime updatedAt;

    public Long getId() { return id; }
    public Long getFamilyId() { return familyId; }
    public Long getDocumentId() { return documentId; }
    public Integer getPageIndex() { return pageIndex; }
    public String getPageTitle() { return pageTitle; }
    public String getSizeOptionKey() { return sizeOptionKey; }
    public String getPageSettingsJson() { return pageSettingsJson; }
    public String getRenderJson() { return renderJson; }
    public Long getThumbnailAssetId() { return thumbnailAssetId; }
    public LocalDateTime getCreatedAt() { return createdAt; }
    public LocalDateTime getUpdatedAt() { return updatedAt; }

    public void setId(Long id) { this.id = id; }
    public void setFamilyId(Long familyId) { this.familyId = familyId; }
    public void setDocumentId(Long documentId) { this.documentId = documentId; }
    public void setPageIndex(Integer pageIndex) { this.pageIndex = pageIndex; }
    public void setPageTitle(String pageTitle) { this.pageTitle = pageTitle; }
    public void setSizeOptionKey(String sizeOptionKey) { this.sizeOptionKey = sizeOptionKey; }
    public void setPageSettingsJson(String pageSettingsJson) { this.pageSettingsJson = pageSettingsJson; }
    public void setRenderJson(String renderJson) { this.renderJson = renderJson; }
    public void setThumbnailAssetId(Long thumbnailAssetId) { this.thumbnailAssetId = thumbnailAssetId; }
    public void setCreatedAt(LocalDateTime createdAt) { this.createdAt = createdAt; }
    public void setUpdatedAt(LocalDateTime updatedAt) { this.updatedAt = updatedAt; }
}
