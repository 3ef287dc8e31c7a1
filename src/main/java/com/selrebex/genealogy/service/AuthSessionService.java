/*
 * Issues, resolves and revokes login sessions stored as IamUserSession rows. A new session gets a
 * random token that is returned once to the caller; only its SHA-256 hex digest is stored, and
 * later lookups hash the presented token the same way. A session is active while it has no
 * revocation time and its expiry lies after the current Asia/Shanghai time. The static
 * requireLogin guard is also called from AuthService before user lookups.
 */
package com.selrebex.genealogy.service;

import com.selrebex.genealogy.common.UnauthorizedException;
import com.selrebex.genealogy.entity.IamUserSession;
import com.selrebex.genealogy.repository.IamUserSessionRepository;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
@RequiredArgsConstructor
public class AuthSessionService {

    public static final int REMEMBER_DAYS = 30;
    public static final int SESSION_HOURS = 12;
    /**
     * Sessions whose stored user agent starts with this prefix resolve as read-only.
     */
    public static final String IMPERSONATE_UA_PREFIX = "ops-impersonate;";

    /**
     * resolveActive rewrites lastSeenAt only when it is older than this, which limits writes on
     * busy sessions.
     */
    private static final int TOUCH_THROTTLE_MINUTES = 5;

    private static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final IamUserSessionRepository sessionRepository;

    @Transactional
    public IssuedSession issue(Long userId, boolean rememberMe, String clientIp, String userAgent) {
        if (userId == null || userId <= 0) {
            throw new IllegalArgumentException("用户无效");
        }
        LocalDateTime now = LocalDateTime.now(ZONE);
        // rememberMe stretches expiry from 12 hours to 30 days. For example, a session issued at
        // 09:00 without it expires at 21:00 the same day.
        LocalDateTime expiresAt = rememberMe ? now.plusDays(REMEMBER_DAYS) : now.plusHours(SESSION_HOURS);
        String rawToken = generateRawToken();
        IamUserSession session = new IamUserSession();
        session.setUserId(userId);
        // Only the digest is persisted; the raw token exists only in the returned IssuedSession.
        session.setTokenHash(sha256Hex(rawToken));
        session.setExpiresAt(expiresAt);
        session.setLastSeenAt(now);
        session.setCreatedAt(now);
        session.setClientIp(truncate(clientIp, 64));
        session.setUserAgent(truncate(userAgent, 512));
        sessionRepository.save(session);
        return new IssuedSession(rawToken, expiresAt, session.getId());
    }

    @Transactional
    public Optional<ResolvedSession> resolveActive(String rawToken) {
        if (!StringUtils.hasText(rawToken)) {
            return Optional.empty();
        }
        // The token is trimmed before hashing. Issued tokens are hex with no spaces, so a token
        // sent with surrounding whitespace still matches.
        String hash = sha256Hex(rawToken.trim());
        Optional<IamUserSession> opt = sessionRepository.findByTokenHashAndRevokedAtIsNull(hash);
        if (opt.isEmpty()) {
            return Optional.empty();
        }
        IamUserSession session = opt.get();
        LocalDateTime now = LocalDateTime.now(ZONE);
        // An expiry equal to now counts as expired. Expired rows are not revoked here, only
        // ignored.
        if (session.getExpiresAt() == null || !session.getExpiresAt().isAfter(now)) {
            return Optional.empty();
        }
        // Throttled touch: if the session was last seen at 10:00, a request at 10:03 writes
        // nothing and one at 10:06 updates lastSeenAt.
        if (session.getLastSeenAt() == null
                || session.getLastSeenAt().isBefore(now.minusMinutes(TOUCH_THROTTLE_MINUTES))) {
            session.setLastSeenAt(now);
            sessionRepository.save(session);
        }
        return Optional.of(new ResolvedSession(
                session.getUserId(),
                session.getId(),
                session.getExpiresAt(),
                isImpersonationUserAgent(session.getUserAgent())));
    }

    @Transactional
    public void revokeByRawToken(String rawToken) {
        if (!StringUtils.hasText(rawToken)) {
            return;
        }
        String hash = sha256Hex(rawToken.trim());
        // Revoked or unknown tokens match no row, so repeating a revocation does nothing.
        sessionRepository.findByTokenHashAndRevokedAtIsNull(hash).ifPresent(session -> {
            session.setRevokedAt(LocalDateTime.now(ZONE));
            sessionRepository.save(session);
        });
    }

    @Transactional
    public void revokeAllForUser(Long userId) {
        if (userId == null || userId <= 0) {
            return;
        }
        sessionRepository.revokeAllActiveByUserId(userId, LocalDateTime.now(ZONE));
    }

    @Transactional(readOnly = true)
    public long countDistinctActiveUsers(int activeMinutes) {
        LocalDateTime now = LocalDateTime.now(ZONE);
        // The repository gets both the current time and the start of the window; a 15-minute
        // window at 10:00 passes 09:45 as the cutoff.
        return sessionRepository.countDistinctActiveUsers(now, now.minusMinutes(activeMinutes));
    }

    @Transactional(readOnly = true)
    public List<Long> findDistinctActiveUserIds(int activeMinutes) {
        LocalDateTime now = LocalDateTime.now(ZONE);
        return sessionRepository.findDistinctActiveUserIds(now, now.minusMinutes(activeMinutes));
    }

    public static boolean isImpersonationUserAgent(String userAgent) {
        return userAgent != null && userAgent.startsWith(IMPERSONATE_UA_PREFIX);
    }

    public static void requireLogin(Long userId) {
        if (userId == null || userId <= 0) {
            throw new UnauthorizedException("请先登录");
        }
    }

    private static String generateRawToken() {
        // 32 random bytes become a 64-character lowercase hex token.
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    static String sha256Hex(String raw) {
        // MessageDigest.getInstance declares a checked exception, which is rethrown here as an
        // unchecked one.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashed = digest.digest(raw.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hashed);
        } catch (Exception e) {
            throw new IllegalStateException("无法计算 Token 摘要", e);
        }
    }

    private static String truncate(String value, int max) {
        // Blank values are stored as null. Others are trimmed and then cut, so a 600-character
        // user agent keeps its first 512.
        if (!StringUtils.hasText(value)) {
            return null;
        }
        String v = value.trim();
        return v.length() <= max ? v : v.substring(0, max);
    }

    public record IssuedSession(String token, LocalDateTime expiresAt, Long sessionId) {
    }

    /**
     * readOnly is true for sessions whose user agent carries the impersonation prefix.
     */
    public record ResolvedSession(Long userId, Long sessionId, LocalDateTime expiresAt, boolean readOnly) {
    }
}
