/*
 * Holds one character together with its stroke count and the path data for each stroke.
 */
package com.selrebex.genealogy.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FamilyGlyphCharStrokesDto {

    private String ch;

    /**
     * A primitive int defaults to 0, and nothing here ties it to the size of strokes.
     */
    private int strokeCount;

    private List<FamilyGlyphStrokePathDto> strokes;
}
