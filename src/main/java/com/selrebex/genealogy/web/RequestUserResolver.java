/*
 * Works out the user id for an HTTP request and stores the outcome as request attributes, so later
 * calls during the same request return the stored id without repeating the lookup. A Bearer lookup
 * also stores the session id and the read-only flag, which isReadOnly reads, triggering
 * resolveUserId first if the flag is absent. extractBearerToken parses the same Authorization
 * header but is static and performs no session lookup or caching.
 */
package com.selrebex.genealogy.web;

import com.selrebex.genealogy.offline.OfflineLocalUser;
import com.selrebex.genealogy.service.AuthSessionService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 统一解析当前请求用户 ID。
 * <p>
 * 存在本机用户时直接使用本机用户；否则解析 {@code Authorization: Bearer token}；
 * 仅当 {@code app.auth.allow-legacy-user-id-header=true} 时再读 {@code X-User-Id} / {@code userId} 参数
 * （默认关闭）。
 */
@Component
public class RequestUserResolver {

    /**
     * Request-attribute keys where the resolved user id, session id and read-only flag are cached
     * for the rest of the request.
     */
    public static final String ATTR_USER_ID = "genealogy.resolvedUserId";
    public static final String ATTR_SESSION_ID = "genealogy.resolvedSessionId";
    public static final String ATTR_READ_ONLY = "genealogy.resolvedReadOnly";

    private final AuthSessionService authSessionService;
    /**
     * When present, every request resolves to this user and no token is examined.
     */
    private final Optional<OfflineLocalUser> localUser;

    /**
     * False when the property is not configured.
     */
    @Value("${app.auth.allow-legacy-user-id-header:false}")
    private boolean allowLegacyUserIdHeader;

    public Long resolveUserId(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        Object cached = request.getAttribute(ATTR_USER_ID);
        // Only a stored Long counts as a cached answer.
        if (cached instanceof Long id) {
            return id;
        }
        if (localUser.isPresent()) {
            Long id = localUser.get().userId();
            // This path sets neither the session id nor the read-only attribute, so isReadOnly
            // returns false for the local user.
            request.setAttribute(ATTR_USER_ID, id);
            return id;
        }
        Long fromToken = resolveFromBearer(request);
        if (fromToken != null) {
            request.setAttribute(ATTR_USER_ID, fromToken);
            return fromToken;
        }
        if (allowLegacyUserIdHeader) {
            Long legacy = resolveLegacyUserId(request);
            if (legacy != null) {
                request.setAttribute(ATTR_USER_ID, legacy);
                return legacy;
            }
        }
        // In the Servlet API, setting an attribute to null removes it. A failed resolution is
        // therefore not cached, and the whole chain runs again on the next call.
        request.setAttribute(ATTR_USER_ID, null);
        return null;
    }

    private Long resolveFromBearer(HttpServletRequest request) {
        String header = request.getHeader("Authorization");
        if (!StringUtils.hasText(header)) {
            return null;
        }
        String v = header.trim();
        // "Bearer " is seven characters, and because the header is trimmed, length 8 or more means
        // at least one non-space character follows it. The prefix check ignores case, so "bearer
        // abc" yields "abc", while "Bearer" alone fails.
        if (v.length() < 8 || !v.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        // Because the trimmed header ends in a non-space character past index 7, this token cannot
        // be empty.
        String token = v.substring(7).trim();
        Optional<AuthSessionService.ResolvedSession> resolved = authSessionService.resolveActive(token);
        // An inactive or unknown token falls through to the legacy check in resolveUserId.
        if (resolved.isEmpty()) {
            return null;
        }
        AuthSessionService.ResolvedSession session = resolved.get();
        // These two attributes are set only when a Bearer session is resolved.
        request.setAttribute(ATTR_SESSION_ID, session.sessionId());
        request.setAttribute(ATTR_READ_ONLY, session.readOnly());
        return session.userId();
    }

    /** 已解析登录会话是否为只读；无 Bearer 会话时为 false */
    public boolean isReadOnly(HttpServletRequest request) {
        if (request == null) {
            return false;
        }
        // A missing flag triggers full resolution. If the user id was already cached by another
        // path, resolveUserId returns early, the flag stays absent, and the result is false.
        Object cached = request.getAttribute(ATTR_READ_ONLY);
        if (cached == null) {
            resolveUserId(request);
            cached = request.getAttribute(ATTR_READ_ONLY);
        }
        return Boolean.TRUE.equals(cached);
    }

    private static Long resolveLegacyUserId(HttpServletRequest request) {
        // The header takes precedence: if it has text but is not a valid positive number, null is
        // returned without looking at the userId parameter.
        String header = request.getHeader("X-User-Id");
        if (StringUtils.hasText(header)) {
            try {
                long id = Long.parseLong(header.trim());
                // Zero and negative ids are rejected, so "0" or "-5" give null, just as "abc"
                // does.
                return id > 0 ? id : null;
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        String param = request.getParameter("userId");
        if (StringUtils.hasText(param)) {
            try {
                long id = Long.parseLong(param.trim());
                return id > 0 ? id : null;
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * 从请求中提取 Bearer token：仅接受 {@code Authorization: Bearer <token>}，不读取 {@code X-User-Id}。
     *
     * @return 去除首尾空白的 token；无合法 Bearer 时 null
     */
    public static String extractBearerToken(HttpServletRequest request) {
        // Same prefix rule as resolveFromBearer, with an explicit blank check on the token at the
        // end.
        if (request == null) {
            return null;
        }
        String header = request.getHeader("Authorization");
        if (!StringUtils.hasText(header)) {
            return null;
        }
        String v = header.trim();
        if (v.length() < 8 || !v.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        String token = v.substring(7).trim();
        return StringUtils.hasText(token) ? token : null;
    }

    /**
     * Spring injects an empty Optional when no local-user bean exists, which puts resolution on
     * the token path.
     */
    public RequestUserResolver(AuthSessionService authSessionService, Optional<OfflineLocalUser> localUser) {
        this.authSessionService = authSessionService;
        this.localUser = localUser;
    }
}
