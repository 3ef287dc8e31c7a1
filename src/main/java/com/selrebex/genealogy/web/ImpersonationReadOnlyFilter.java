/*
 * Blocks write requests while RequestUserResolver marks the current request read-only, answering
 * them with a JSON 403 before any later filter or controller runs. Its order places it near the
 * front of the chain. Only GET, HEAD, OPTIONS and a POST to the logout path pass through.
 */
package com.selrebex.genealogy.web;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selrebex.genealogy.common.ApiResponse;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.AllArgsConstructor;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/** 代看期间仅允许 GET/HEAD/OPTIONS 及登出；其余请求 HTTP 403。 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 25)
@AllArgsConstructor
public class ImpersonationReadOnlyFilter extends OncePerRequestFilter {

    public static final String MESSAGE = "代看期间仅可查看，不能操作";

    private final RequestUserResolver userResolver;
    private final ObjectMapper objectMapper;

    @Override
    protected void doFilterInternal(
            HttpServletRequest request,
            HttpServletResponse response,
            FilterChain filterChain) throws ServletException, IOException {
        if (userResolver.isReadOnly(request) && !isAllowed(request)) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            response.setContentType(MediaType.APPLICATION_JSON_VALUE);
            // The encoding is set before getWriter is called, which it must be to take effect, so
            // the non-ASCII message is written as UTF-8.
            response.setCharacterEncoding("UTF-8");
            objectMapper.writeValue(response.getWriter(), ApiResponse.fail(403, MESSAGE));
            // Returning without calling the chain means the request never reaches its handler.
            return;
        }
        filterChain.doFilter(request, response);
    }

    private static boolean isAllowed(HttpServletRequest request) {
        String method = request.getMethod();
        if (method == null) {
            return false;
        }
        if ("GET".equalsIgnoreCase(method) || "HEAD".equalsIgnoreCase(method) || "OPTIONS".equalsIgnoreCase(method)) {
            return true;
        }
        if ("POST".equalsIgnoreCase(method)) {
            // getRequestURI keeps the context path and drops the query string, so
            // /app/api/auth/logout?x=1 still matches by suffix.
            String path = request.getRequestURI();
            return path != null && path.endsWith("/api/auth/logout");
        }
        return false;
    }
}
