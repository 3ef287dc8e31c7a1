/*
 * A JPA entity for one document inside a directory. familyId and directoryId tie it to its family
 * and DocDirectory, sortOrder orders it among its siblings, and sizeOptionKey and
 * contentNumberStyle hold optional layout choices. Status soft-deletes it, so deleting a directory
 * does not by itself change its documents' status. All values are set through setters with no
 * checks, so NOT NULL columns must be filled before the entity is saved.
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
 * 谱文 inside a directory. Soft-deleted through status like DocDirectory.
 */
@Entity
@Table(name = "doc_document")
public class DocDocument {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Kept even though the directory also knows its family, so documents can be queried by family
     * without a join; the two must agree.
     */
    @Column(name = "family_id", nullable = false)
    private Long familyId;

    /**
     * A plain id rather than a mapped association, so JPA neither checks that the directory exists
     * nor cascades changes to the document.
     */
    @Column(name = "directory_id", nullable = false)
    private Long directoryId;

    @Column(name = "document_name", nullable = false, length = 128)
    private String documentName;

    /**
     * A free-form type key of up to 32 characters; this class does not restrict its values.
     */
    @Column(name = "document_type", nullable = false, length = 32)
    private String documentType;

    /**
     * Order within the directory; two documents may share a value, and then their relative order
     * depends on the query.
     */
    @Column(name = "sort_order", nullable = false)
    private Integer sortOrder;

    /**
     * Nullable: null means no page size option has been chosen for the document.
     */
    @Column(name = "size_option_key", length = 32)
    private String sizeOptionKey;

    /**
     * Nullable like sizeOptionKey; it holds a style key for numbering content, with no values
     * fixed here.
     */
    @Column(name = "content_number_style", length = 32)
    private String contentNumberStyle;

    /**
     * The same active or deleted convention as DocDirectory, and it is required.
     */
    @Column(nullable = false, length = 16)
    private String status;

    /**
     * Both timestamps are required and set by callers.
     */
    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt;

    @Column(name = "updated_at", nullable = false)
    private LocalDateTime updatedAt;

    public Long getId() { return id; }
    public Long getFamilyId() { return familyId; }
    public Long getDirectoryId() { return directoryId; }
    public String getDocumentName() { return documentName; }
    public String getDocumentType() { return documentType; }
    public Integer getSortOrder() { return sortOrder; }
    public String getSizeOptionKey() { return sizeOptionKey; }
    public String getContentNumberStyle() { return contentNumberStyle; }
    public String getStatus() { return status; }
    public LocalDateTime getCreatedAt() { return createdAt; }
    public LocalDateTime getUpdatedAt() { return updatedAt; }

    public void setId(Long id) { this.id = id; }
    public void setFamilyId(Long familyId) { this.familyId = familyId; }
    public void setDirectoryId(Long directoryId) { this.directoryId = directoryId; }
    public void setDocumentName(String documentName) { this.documentName = documentName; }
    public void setDocumentType(String documentType) { this.documentType = documentType; }
    public void setSortOrder(Integer sortOrder) { this.sortOrder = sortOrder; }
    public void setSizeOptionKey(String sizeOptionKey) { this.sizeOptionKey = sizeOptionKey; }
    public void setContentNumberStyle(String contentNumberStyle) { this.contentNumberStyle = contentNumberStyle; }
    public void setStatus(String status) { this.status = status; }
    public void setCreatedAt(LocalDateTime createdAt) { this.createdAt = createdAt; }
    public void setUpdatedAt(LocalDateTime updatedAt) { this.updatedAt = updatedAt; }
}
