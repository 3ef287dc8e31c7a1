/*
 * A JPA entity for one login session. The raw token never reaches the database, so a request token
 * must be hashed the same way before lookup. A session is usable while expiresAt is in the future
 * and revokedAt is null, and lastSeenAt tracks activity. clientIp and userAgent record where the
 * session was opened.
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
 * 登录会话. Only the SHA-256 hex of the token is stored; revokedAt stays null while the session is usable.
 */
@Entity
@Table(name = "iam_user_session")
public class IamUserSession {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "user_id", nullable = false)
    private Long userId;

    /**
     * 64 characters fit a SHA-256 digest in hex, 32 bytes at two characters each. The unique
     * constraint keeps the lookup by hash to at most one row.
     */
    @Column(name = "token_hash", nullable = false, unique = true, length = 64)
    private String tokenHash;

    /**
     * Required; it is stored as LocalDateTime with no zone, so comparisons assume the same clock
     * zone as when it was written.
     */
    @Column(name = "expires_at", nullable = false)
    private LocalDateTime expiresAt;

    /**
     * Required, so creation must set it, typically equal to createdAt.
     */
    @Column(name = "last_seen_at", nullable = false)
    private LocalDateTime lastSeenAt;

    /**
     * Null while the session is live; logging out or revoking sets a time rather than deleting the
     * row.
     */
    @Column(name = "revoked_at")
    private LocalDateTime revokedAt;

    /**
     * Length 64 is enough for any textual IPv4 or IPv6 address, whose longest form is 45
     * characters.
     */
    @Column(name = "client_ip", length = 64)
    private String clientIp;

    /**
     * Nothing here truncates a longer user agent to 512 characters before it reaches the database.
     */
    @Column(name = "user_agent", length = 512)
    private String userAgent;

    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt;

    public Long getId() { return id; }
    public Long getUserId() { return userId; }
    public String getTokenHash() { return tokenHash; }
    public LocalDateTime getExpiresAt() { return expiresAt; }
    public LocalDateTime getLastSeenAt() { return lastSeenAt; }
    public LocalDateTime getRevokedAt() { return revokedAt; }
    public String getClientIp() { return clientIp; }
    public String getUserAgent() { return userAgent; }
    public LocalDateTime getCreatedAt() { return createdAt; }

    public void setId(Long id) { this.id = id; }
    public void setUserId(Long userId) { this.userId = userId; }
    public void setTokenHash(String tokenHash) { this.tokenHash = tokenHash; }
    public void setExpiresAt(LocalDateTime expiresAt) { this.expiresAt = expiresAt; }
    public void setLastSeenAt(LocalDateTime lastSeenAt) { this.lastSeenAt = lastSeenAt; }
    public void setRevokedAt(LocalDateTime revokedAt) { this.revokedAt = revokedAt; }
    public void setClientIp(String clientIp) { this.clientIp = clientIp; }
    public void setUserAgent(String userAgent) { this.userAgent = userAgent; }
    public void setCreatedAt(LocalDateTime createdAt) { this.createdAt = createdAt; }
}
