/*
 * A single component used in glyph composition, held as the string ch. It is mutable and can be
 * built through Lombok.
 */
package com.selrebex.genealogy.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** 造字部件 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FamilyGlyphComponentDto {
    private String ch;
}
