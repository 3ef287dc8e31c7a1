/*
 * JPA entity mapped to the iam_user table, holding one account's login identity, its WeChat
 * identifiers, its status, its page and preview quota counters and its membership fields. Each
 * column is a private field behind a plain getter and setter with no checks. The rules on values
 * therefore live only in the database constraints described by the annotations and in the code
 * that calls the setters. The database fills in the id on insert. Counters start at zero and the
 * tier starts at free when an object is built with new.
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
 * Mapped entity whose only behaviour is field access. Nothing here sets timestamps, fills defaults
 * on load or validates input.
 */
@Entity
@Table(name = "iam_user")
public class IamUser {

    /**
     * IDENTITY leaves generation to the database's auto-increment column, so on a new object the
     * field stays null until the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The nullable, unique and length settings describe the schema. The setter accepts any string,
     * so a null, duplicate or over-64-character account fails only when the database rejects the
     * write.
     */
    @Column(name = "account", nullable = false, unique = true, length = 64)
    private String account;

    @Column(name = "nickname", length = 64)
    private String nickname;

    /**
     * May be null, so code that reads it must handle accounts that carry no hash.
     */
    @Column(name = "password_hash", length = 255)
    private String passwordHash;

    /**
     * Unique yet nullable. Under the usual SQL rule nulls do not clash, so many accounts can lack
     * this id while any non-null value maps to at most one account.
     */
    @Column(name = "wechat_openid", unique = true, length = 64)
    private String wechatOpenid;

    /**
     * Unlike the two other WeChat ids, this column has no unique constraint, so several rows may
     * share one value.
     */
    @Column(name = "wechat_unionid", length = 64)
    private String wechatUnionid;

    /**
     * Same rule as wechatOpenid: nulls may repeat, but a non-null value must be unique across the
     * table.
     */
    @Column(name = "wechat_mp_openid", unique = true, length = 64)
    private String wechatMpOpenid;

    @Column(name = "avatar_url", length = 512)
    private String avatarUrl;

    /**
     * Not null and given no default here, so it must be set before the first save or the insert
     * fails.
     */
    @Column(name = "status", nullable = false, length = 32)
    private String status;

    /**
     * The zero initialiser applies only to objects built with new, so they satisfy the not-null
     * column. A row loaded from the database takes its stored value, and passing null to the
     * setter makes the next write fail.
     */
    @Column(name = "watermark_pages_remaining", nullable = false)
    private Integer watermarkPagesRemaining = 0;

    /** 1=终身免年费 */
    @Column(name = "lifetime_annual_fee_waived", nullable = false)
    private Integer lifetimeAnnualFeeWaived = 0;

    /** 1=已展示过终身免年费的恭喜弹窗 */
    @Column(name = "lifetime_annual_fee_congrats_shown", nullable = false)
    private Integer lifetimeAnnualFeeCongratsShown = 0;

    /** 会员等级，默认 free */
    @Column(name = "membership_tier", nullable = false, length = 16)
    private String membershipTier = "free";

    /** 会员到期时间 */
    @Column(name = "membership_expires_at")
    private LocalDateTime membershipExpiresAt;

    /** 免费预览额度是否已使用 */
    @Column(name = "free_preview_used", nullable = false)
    private Integer freePreviewUsed = 0;

    /** 免费成本证明下载是否已使用 */
    @Column(name = "free_proof_download_used", nullable = false)
    private Integer freeProofDownloadUsed = 0;

    /** 已使用的 OCR 免费页数 */
    @Column(name = "ocr_free_pages_used", nullable = false)
    private Integer ocrFreePagesUsed = 0;

    /** 剩余 OCR 页数 */
    @Column(name = "ocr_pages_remaining", nullable = false)
    private Integer ocrPagesRemaining = 0;

    /**
     * Nullable, so an account that has never logged in keeps null here.
     */
    @Column(name = "last_login_at")
    private LocalDateTime lastLoginAt;

    /**
     * Not null with no initialiser or lifecycle callback in this class, so callers must set both
     * created and updated times before the first insert.
     */
    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt;

    @Column(name = "updated_at", nullable = false)
    private LocalDateTime updatedAt;

    /**
     * Getters return fields as stored. The boxed counters and flags can therefore be null when a
     * setter was given null, and unboxing them then throws.
     */
    public Long getId() {
        return id;
    }

    public String getAccount() {
        return account;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public String getWechatOpenid() {
        return wechatOpenid;
    }

    public String getWechatUnionid() {
        return wechatUnionid;
    }

    public String getWechatMpOpenid() {
        return wechatMpOpenid;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getStatus() {
        return status;
    }

    public Integer getWatermarkPagesRemaining() {
        return watermarkPagesRemaining;
    }

    public Integer getLifetimeAnnualFeeWaived() {
        return lifetimeAnnualFeeWaived;
    }

    public Integer getLifetimeAnnualFeeCongratsShown() {
        return lifetimeAnnualFeeCongratsShown;
    }

    public String getMembershipTier() {
        return membershipTier;
    }

    public LocalDateTime getMembershipExpiresAt() {
        return membershipExpiresAt;
    }

    public Integer getFreePreviewUsed() {
        return freePreviewUsed;
    }

    public Integer getFreeProofDownloadUsed() {
        return freeProofDownloadUsed;
    }

    public Integer getOcrFreePagesUsed() {
        return ocrFreePagesUsed;
    }

    public Integer getOcrPagesRemaining() {
        return ocrPagesRemaining;
    }

    public LocalDateTime getLastLoginAt() {
        return lastLoginAt;
    }

    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    public LocalDateTime getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Setters store the argument as given, with no null, range or length check. Each constraint is
     * enforced only when the change is written to the database.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setPasswordHash(String passwordHash) {
        this.passwordHash = passwordHash;
    }

    public void setWechatOpenid(String wechatOpenid) {
        this.wechatOpenid = wechatOpenid;
    }

    public void setWechatUnionid(String wechatUnionid) {
        this.wechatUnionid = wechatUnionid;
    }

    public void setWechatMpOpenid(String wechatMpOpenid) {
        this.wechatMpOpenid = wechatMpOpenid;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setWatermarkPagesRemaining(Integer watermarkPagesRemaining) {
        this.watermarkPagesRemaining = watermarkPagesRemaining;
    }

    public void setLifetimeAnnualFeeWaived(Integer lifetimeAnnualFeeWaived) {
        this.lifetimeAnnualFeeWaived = lifetimeAnnualFeeWaived;
    }

    public void setLifetimeAnnualFeeCongratsShown(Integer lifetimeAnnualFeeCongratsShown) {
        this.lifetimeAnnualFeeCongratsShown = lifetimeAnnualFeeCongratsShown;
    }

    public void setMembershipTier(String membershipTier) {
        this.membershipTier = membershipTier;
    }

    public void setMembershipExpiresAt(LocalDateTime membershipExpiresAt) {
        this.membershipExpiresAt = membershipExpiresAt;
    }

    public void setFreePreviewUsed(Integer freePreviewUsed) {
        this.freePreviewUsed = freePreviewUsed;
    }

    public void setFreeProofDownloadUsed(Integer freeProofDownloadUsed) {
        this.freeProofDownloadUsed = freeProofDownloadUsed;
    }

    public void setOcrFreePagesUsed(Integer ocrFreePagesUsed) {
        this.ocrFreePagesUsed = ocrFreePagesUsed;
    }

    public void setOcrPagesRemaining(Integer ocrPagesRemaining) {
        this.ocrPagesRemaining = ocrPagesRemaining;
    }

    public void setLastLoginAt(LocalDateTime lastLoginAt) {
        this.lastLoginAt = lastLoginAt;
    }

    public void setCreatedAt(LocalDateTime createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(LocalDateTime updatedAt) {
        this.updatedAt = updatedAt;
    }
}
