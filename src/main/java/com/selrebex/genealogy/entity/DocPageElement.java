/*
 * Maps one row of doc_page_element to a mutable JPA entity that only holds column values.
 * Placement is stored as five BigDecimal columns with two decimal places, stacking order as an
 * integer, and the element's content and style as JSON text whose shape this mapping does not
 * check. Page, asset and font are referenced by bare ids, so loading an element loads none of
 * them.
 */
package com.selrebex.genealogy.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDateTime;

@Entity
@Table(name = "doc_page_element")
public class DocPageElement {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "family_id", nullable = false)
    private Long familyId;

    @Column(name = "page_id", nullable = false)
    private Long pageId;

    @Column(name = "element_type", nullable = false, length = 32)
    private String elementType;

    /**
     * Non-nullable with no default, so each new element needs an explicit stacking value; the
     * mapping does not keep values unique within a page.
     */
    @Column(name = "z_index", nullable = false)
    private Integer zIndex;

    /**
     * Precision 10 and scale 2 allow eight digits before the point and two after, so the largest
     * storable value is 99999999.99; the same limits apply to the other four decimal columns.
     */
    @Column(name = "x_mm", nullable = false, precision = 10, scale = 2)
    private BigDecimal xMm;

    @Column(name = "y_mm", nullable = false, precision = 10, scale = 2)
    private BigDecimal yMm;

    @Column(name = "w_mm", nullable = false, precision = 10, scale = 2)
    private BigDecimal wMm;

    @Column(name = "h_mm", nullable = false, precision = 10, scale = 2)
    private BigDecimal hMm;

    /**
     * Non-nullable like the four placement columns, so an unrotated element still needs an
     * explicit zero, for example BigDecimal.ZERO.
     */
    @Column(name = "rotate_deg", nullable = false, precision = 10, scale = 2)
    private BigDecimal rotateDeg;

    /**
     * Optional, as are assetId, fontId and the two JSON columns, so an element may carry none of
     * them.
     */
    @Column(name = "writing_mode", length = 16)
    private String writingMode;

    @Column(name = "asset_id")
    private Long assetId;

    @Column(name = "font_id")
    private Long fontId;

    @Column(name = "content_json", columnDefinition = "longtext")
    private String contentJson;

    @Column(name = "style_json", columnDefinition = "longtext")
    private String styleJson;

    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt;

    @Column(name = "updated_at", nullable = false)
    private LocalDateTime updatedAt;

    /**
     * Annotations are on fields, so persistence uses field access and these accessor names, such
     * as getZIndex and getXMm, do not affect the column mapping.
     */
    public Long getId() { return id; }
    public Long getFamilyId() { return familyId; }
    public Long getPageId() { return pageId; }
    public String getElementType() { return elementType; }
    public Integer getZIndex() { return zIndex; }
    public BigDecimal getXMm() { return xMm; }
    public BigDecimal getYMm() { return yMm; }
    public BigDecimal getWMm() { return wMm; }
    public BigDecimal getHMm() { return hMm; }
    public BigDecimal getRotateDeg() { return rotateDeg; }
    public String getWritingMode() { return writingMode; }
    public Long getAssetId() { return assetId; }
    public Long getFontId() { return fontId; }
    public String getContentJson() { return contentJson; }
    public String getStyleJson() { return styleJson; }
    public LocalDateTime getCreatedAt() { return createdAt; }
    public LocalDateTime getUpdatedAt() { return updatedAt; }

    public void setId(Long id) { this.id = id; }
    public void setFamilyId(Long familyId) { this.familyId = familyId; }
    public void setPageId(Long pageId) { this.pageId = pageId; }
    public void setElementType(String elementType) { this.elementType = elementType; }
    public void setZIndex(Integer zIndex) { this.zIndex = zIndex; }
    public void setXMm(BigDecimal xMm) { this.xMm = xMm; }
    public void setYMm(BigDecimal yMm) { this.yMm = yMm; }
    public void setWMm(BigDecimal wMm) { this.wMm = wMm; }
    public void setHMm(BigDecimal hMm) { this.hMm = hMm; }
    public void setRotateDeg(BigDecimal rotateDeg) { this.rotateDeg = rotateDeg; }
    public void setWritingMode(String writingMode) { this.writingMode = writingMode; }
    public void setAssetId(Long assetId) { this.assetId = assetId; }
    public void setFontId(Long fontId) { this.fontId = fontId; }
    public void setContentJson(String contentJson) { this.contentJson = contentJson; }
    public void setStyleJson(String styleJson) { this.styleJson = styleJson; }
    public void setCreatedAt(LocalDateTime createdAt) { this.createdAt = createdAt; }
    public void setUpdatedAt(LocalDateTime updatedAt) { this.updatedAt = updatedAt; }
}
