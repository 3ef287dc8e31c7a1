/*
 * Lighter tutorial summary that carries hasWord and hasVideo flags instead of file names and URLs.
 */
package com.selrebex.genealogy.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TutorialListItemDto {
  private Long id;
  private String category;
  private String categoryLabel;
  private String title;
  private Integer sortOrder;
  private Boolean published;
  /**
   * Primitive flags default to false when not set, while published can be null.
   */
  private boolean hasWord;
  private boolean hasVideo;
}
