/*
 * Describes one family glyph by its codepoint and glyph string, with its components both as text
 * and as a list.
 */
package com.selrebex.genealogy.dto;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import java.util.List;

@Data
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class FamilyGlyphDto {

    private Long id;

    private Long familyId;

    /**
     * A primitive int, so an unset codepoint reads as 0 rather than null.
     */
    private int codepoint;

    private String glyph;

    private String componentsText;

    private List<FamilyGlyphComponentDto> components;
}
