/*
 * Immutable page record built through its Lombok builder, holding index, title, size key, settings
 * as raw JSON text and nested element details.
 */
package com.selrebex.genealogy.dto;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class DocPageDetailDto {
    Long id;
    Integer pageIndex;
    String pageTitle;
    String sizeOptionKey;
    String pageSettingsJson;
    List<DocPageElementDetailDto> elements;
}
