/*
 * Mutable Lombok data holder for one tutorial's full detail: its category, title, sort position
 * and publish flag, an HTML body, and the file name plus URLs for an optional Word document and
 * video.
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
public class TutorialDetailDto {
  private Long id;
  private String category;
  private String categoryLabel;
  private String title;
  /**
   * Boxed Integer and Boolean fields may be null, unlike primitives.
   */
  private Integer sortOrder;
  private Boolean published;
  private String bodyHtml;
  private String wordFileName;
  private String wordDownloadUrl;
  private String videoFileName;
  private String videoUrl;
  private String videoDownloadUrl;
  private String videoSource;
}
