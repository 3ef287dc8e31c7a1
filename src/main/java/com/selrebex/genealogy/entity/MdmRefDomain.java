/*
 * Maps a dictionary domain, the parent that MdmRefCode rows point at through domain_id. The domain
 * is looked up by its unique key, and each row carries an active flag and timestamps that the
 * caller sets.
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
 * 字典域, e.g. marital status. Seeded from dict-seed.tsv by OfflineDictionarySeeder.
 */
@Entity
@Table(name = "mdm_ref_domain")
public class MdmRefDomain {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Declared unique and not null, so inserting a second domain with the same key fails at the
     * database rather than creating a duplicate.
     */
    @Column(name = "domain_key", nullable = false, unique = true, length = 64)
    private String domainKey;

    @Column(name = "domain_name_zh", length = 128)
    private String domainNameZh;

    /**
     * Required Integer flag; codes carry their own active flag, and nothing here ties one to the
     * other.
     */
    @Column(nullable = false)
    private Integer active;

    /**
     * Timestamps are not null and are not filled automatically, so whoever seeds the row must set
     * both.
     */
    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt;

    @Column(name = "updated_at", nullable = false)
    private LocalDateTime updatedAt;

    public Long getId() { return id; }
    public String getDomainKey() { return domainKey; }
    public String getDomainNameZh() { return domainNameZh; }
    public Integer getActive() { return active; }
    public LocalDateTime getCreatedAt() { return createdAt; }
    public LocalDateTime getUpdatedAt() { return updatedAt; }

    public void setId(Long id) { this.id = id; }
    public void setDomainKey(String domainKey) { this.domainKey = domainKey; }
    public void setDomainNameZh(String domainNameZh) { this.domainNameZh = domainNameZh; }
    public void setActive(Integer active) { this.active = active; }
    public void setCreatedAt(LocalDateTime createdAt) { this.createdAt = createdAt; }
    public void setUpdatedAt(LocalDateTime updatedAt) { this.updatedAt = updatedAt; }
}
