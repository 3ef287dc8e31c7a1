/*
 * Holds one stroke path entry, pairing an int index with its d string; Lombok supplies accessors,
 * builder and both constructors.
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
public class FamilyGlyphStrokePathDto {
    private int index;
    private String d;
}
