/*
 * Immutable snapshot of one document, holding its family, directory, display settings and pages,
 * built with the Lombok builder.
 */
package com.selrebex.genealogy.dto;

import java.util.List;
import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class DocDocumentContentDto {
    private final Long id;
    private final Long familyId;
    private final Long directoryId;
    private final String documentName;
    private final String sizeOptionKey;
    private final String contentNumberStyle;
    private final Integer canvasZoomPercent;
    /**
     * Pages of the document, each as a page detail DTO.
     */
    private final List<DocPageDetailDto> pages;
}
