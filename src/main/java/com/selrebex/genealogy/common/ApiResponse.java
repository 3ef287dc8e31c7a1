/*
 * Every reply wraps its payload in a code, message and data triple that the static factories
 * build. Success always carries code 0, and a failure always carries null data.
 */
package com.selrebex.genealogy.common;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * JSON envelope of every API reply: code 0 with message "ok" on success; on failure the HTTP-like
 * error code (400, 401, 403, 409, 40901, 500…) and a readable message.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ApiResponse<T> {
    private int code;
    private String message;
    private T data;

    public static <T> ApiResponse<T> ok(T data) {
        return new ApiResponse<>(0, "ok", data);
    }

    /**
     * Success with no payload: it delegates to ok(null), so data stays null, for endpoints that
     * return nothing.
     */
    public static <T> ApiResponse<T> ok() {
        return ok(null);
    }

    public static <T> ApiResponse<T> fail(int code, String message) {
        return new ApiResponse<>(code, message, null);
    }
}
