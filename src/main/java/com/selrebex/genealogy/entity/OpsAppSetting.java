/*
 * Maps a string key/value setting row, keyed by the setting name, with who changed it and when.
 */
package com.selrebex.genealogy.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * Key/value setting. The key is the primary key and is assigned by the caller.
 */
@Entity
@Table(name = "ops_app_setting")
public class OpsAppSetting {
    /**
     * The key is the primary key, so saving a setting under an existing key replaces that row;
     * keys longer than 64 characters do not fit the column.
     */
    @Id
    @Column(name = "setting_key", length = 64)
    private String settingKey;

    /**
     * Nullable and capped at 512 characters, so a setting may exist with no value.
     */
    @Column(name = "setting_value", length = 512)
    private String settingValue;

    /**
     * Unlike most tables here, both audit columns are nullable, so a setting can be stored without
     * an editor or time.
     */
    @Column(name = "updated_at")
    private LocalDateTime updatedAt;

    /**
     * A bare user id with no association to a user row.
     */
    @Column(name = "updated_by")
    private Long updatedBy;

    public String getSettingKey() { return settingKey; }
    public String getSettingValue() { return settingValue; }
    public LocalDateTime getUpdatedAt() { return updatedAt; }
    public Long getUpdatedBy() { return updatedBy; }

    public void setSettingKey(String settingKey) { this.settingKey = settingKey; }
    public void setSettingValue(String settingValue) { this.settingValue = settingValue; }
    public void setUpdatedAt(LocalDateTime updatedAt) { this.updatedAt = updatedAt; }
    public void setUpdatedBy(Long updatedBy) { this.updatedBy = updatedBy; }
}
