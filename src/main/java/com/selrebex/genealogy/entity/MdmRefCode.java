/*
 * Maps one dictionary code row that belongs to exactly one domain and carries a display label, a
 * sort position and an active flag. Rows that use a code refer to it only by id, with no
 * foreign-key association, so this entity is read by id and never navigated to from them.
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
 * 字典码值 within a domain. Other tables store its id as a plain Long.
 */
@Entity
@Table(name = "mdm_ref_code")
public class MdmRefCode {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Lazy and required: every code must have a domain, and the domain is fetched only when it is
     * first accessed, so touching it on a detached instance outside a session may fail.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "domain_id", nullable = false)
    private MdmRefDomain domain;

    /**
     * Only the code text is required; this mapping declares no uniqueness for the code within its
     * domain.
     */
    @Column(nullable = false, length = 64)
    private String code;

    @Column(name = "label_zh", length = 128)
    private String labelZh;

    /**
     * Nullable, so callers that order codes by it must decide where rows without a value go.
     */
    @Column(name = "sort_order")
    private Integer sortOrder;

    /**
     * An Integer flag rather than a Boolean, and required, so every inserted code must carry an
     * explicit value.
     */
    @Column(nullable = false)
    private Integer active;

    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt;

    @Column(name = "updated_at", nullable = false)
    private LocalDateTime updatedAt;

    public Long getId() { return id; }
    public MdmRefDomain getDomain() { return domain; }
    public String getCode() { return code; }
    public String getLabelZh() { return labelZh; }
    public Integer getSortOrder() { return sortOrder; }
    public Integer getActive() { return active; }
    public LocalDateTime getCreatedAt() { return createdAt; }
    public LocalDateTime getUpdatedAt() { return updatedAt; }

    public void setId(Long id) { this.id = id; }
    public void setDomain(MdmRefDomain domain) { this.domain = domain; }
    public void setCode(String code) { this.code = code; }
    public void setLabelZh(String labelZh) { this.labelZh = labelZh; }
    public void setSortOrder(Integer sortOrder) { this.sortOrder = sortOrder; }
    public void setActive(Integer active) { this.active = active; }
    public void setCreatedAt(LocalDateTime createdAt) { this.createdAt = createdAt; }
    public void setUpdatedAt(LocalDateTime updatedAt) { this.updatedAt = updatedAt; }
}
