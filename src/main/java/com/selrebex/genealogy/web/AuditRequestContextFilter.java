/*
 * Fills the static AuditRequestContext with the user id, client IP, user agent and read-only flag
 * at the start of every request under /api/, and clears it when the request finishes. Paths
 * outside /api/ bypass the filter, and the clear sits in finally so it also runs when the chain
 * throws.
 */
package com.selrebex.genealogy.web;

import com.selrebex.genealogy.audit.AuditRequestContext;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/** 每个 /api 请求开始时填好审计上下文（用户、IP、UA、只读），请求结束时清掉。 */
@Component
@AllArgsConstructor
public class AuditRequestContextFilter extends OncePerRequestFilter {

    private final RequestUserResolver userResolver;

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        // Only URIs beginning with /api/ are filtered; a bare /api without a trailing slash is
        // skipped.
        return !request.getRequestURI().startsWith("/api/");
    }

    @Override
    protected void doFilterInternal(
            HttpServletRequest request,
            HttpServletResponse response,
            FilterChain filterChain) throws ServletException, IOException {
        AuditRequestContext.set(userResolver.resolveUserId(request), AuthController.clientIp(request),
                AuthController.userAgent(request), userResolver.isReadOnly(request));
        try {
            filterChain.doFilter(request, response);
        } finally {
            AuditRequestContext.clear();
        }
    }
}
