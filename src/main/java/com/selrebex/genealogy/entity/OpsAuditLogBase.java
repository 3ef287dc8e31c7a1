/*
 * Holds the audit columns shared by the live log and its archive as a JPA mapped superclass, so
 * both tables have identical columns and a row can be copied field by field from one to the other.
 * Only familyId and createdAt are required; every other column may be null. Lineage, entity and
 * operator details are stored as copied text and ids with no associations, so a log row reads the
 * same after the things it describes change or are deleted.
 */
package com.selrebex.genealogy.entity;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

import java.time.LocalDateTime;

/**
 * Columns shared by the live audit log and its archive. Each subclass maps its own id.
 */
@MappedSuperclass
public abstract class OpsAuditLogBase {
    /**
     * The only required column besides createdAt, so every audit row must belong to a family.
     */
    @Column(name = "family_id", nullable = false)
    private Long familyId;
    /**
     * Nullable, so rows can be written with no signed-in user.
     */
    @Column(name = "user_id")
    private Long userId;
    @Column(name = "module_code", length = 32)
    private String moduleCode;
    /**
     * The lineage id and name are both plain values with no join, so the name keeps whatever it
     * held when the row was written.
     */
    @Column(name = "lineage_id")
    private Long lineageId;
    @Column(name = "lineage_name", length = 128)
    private String lineageName;
    @Column(length = 32)
    private String action;
    /**
     * Entity type and id together identify the subject of the action; both are nullable and
     * nothing here checks that the referenced row exists.
     */
    @Column(name = "entity_type", length = 64)
    private String entityType;
    @Column(name = "entity_id")
    private Long entityId;
    /**
     * A copy of the subject's name taken at write time, capped at 256 characters.
     */
    @Column(name = "entity_name_snapshot", length = 256)
    private String entityNameSnapshot;
    @Column(name = "operator_display_name", length = 160)
    private String operatorDisplayName;
    @Column(name = "summary_zh", length = 512)
    private String summaryZh;
    /**
     * A text column; nothing in this class checks that the content is valid JSON.
     */
    @Column(name = "payload_json", columnDefinition = "text")
    private String payloadJson;
    /**
     * 64 characters fits any textual IPv4 or IPv6 address.
     */
    @Column(name = "client_ip", length = 64)
    private String clientIp;
    @Column(name = "user_agent", length = 512)
    private String userAgent;
    /**
     * Required and not filled automatically, so the writer must set it.
     */
    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt;

    public Long getFamilyId() { return familyId; }
    public Long getUserId() { return userId; }
    public String getModuleCode() { return moduleCode; }
    public Long getLineageId() { return lineageId; }
    public String getLineageName() { return lineageName; }
    public String getAction() { return action; }
    public String getEntityType() { return entityType; }
    public Long getEntityId() { return entityId; }
    public String getEntityNameSnapshot() { return entityNameSnapshot; }
    public String getOperatorDisplayName() { return operatorDisplayName; }
    public String getSummaryZh() { return summaryZh; }
    public String getPayloadJson() { return payloadJson; }
    public String getClientIp() { return clientIp; }
    public String getUserAgent() { return userAgent; }
    public LocalDateTime getCreatedAt() { return createdAt; }

    public void setFamilyId(Long familyId) { this.familyId = familyId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public void setModuleCode(String moduleCode) { this.moduleCode = moduleCode; }
    public void setLineageId(Long lineageId) { this.lineageId = lineageId; }
    public void setLineageName(String lineageName) { this.lineageName = lineageName; }
    public void setAction(String action) { this.action = action; }
    public void setEntityType(String entityType) { this.entityType = entityType; }
    public void setEntityId(Long entityId) { this.entityId = entityId; }
    public void setEntityNameSnapshot(String entityNameSnapshot) { this.entityNameSnapshot = entityNameSnapshot; }
    public void setOperatorDisplayName(String operatorDisplayName) { this.operatorDisplayName = operatorDisplayName; }
    public void setSummaryZh(String summaryZh) { this.summaryZh = summaryZh; }
    public void setPayloadJson(String payloadJson) { this.payloadJson = payloadJson; }
    public void setClientIp(String clientIp) { this.clientIp = clientIp; }
    public void setUserAgent(String userAgent) { this.userAgent = userAgent; }
    public void setCreatedAt(LocalDateTime createdAt) { this.createdAt = createdAt; }
}
