/*
 * Holds the outcome of an account check as two boolean flags and a message, built with Lombok's
 * builder or its constructors.
 */
package com.selrebex.genealogy.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AccountCheckResultDto {
    private boolean valid;
    private boolean available;
    private String message;
}
