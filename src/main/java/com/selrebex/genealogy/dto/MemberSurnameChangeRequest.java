/*
 * Surname change input where Bean Validation requires scope and newSurname to contain
 * non-whitespace text, while oldSurname and mode may stay null.
 */
package com.selrebex.genealogy.dto;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;

@Data
public class MemberSurnameChangeRequest {
    @NotBlank
    private String scope;
    private String oldSurname;
    @NotBlank
    private String newSurname;
    private String mode;
}
