/*
 * Unchecked error that the handler maps to a 401 JSON response.
 */
package com.selrebex.genealogy.common;

public class UnauthorizedException extends RuntimeException {
    public UnauthorizedException(String message) {
        super(message);
    }
}
