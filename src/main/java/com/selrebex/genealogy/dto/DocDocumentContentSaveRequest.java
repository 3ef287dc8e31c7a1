/*
 * Request body for saving a document's content. Validation rejects a null or empty page list, and
 * the zoom value is optional.
 */
package com.selrebex.genealogy.dto;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

@Data
public class DocDocumentContentSaveRequest {
    /** @Valid cascades, so each page's pageIndex is required. */
    @Valid
    @NotEmpty(message = "谱文至少应包含一页")
    private List<DocPageSaveDto> pages;

    /** Stored in the settings of page 0 when not null. */
    private Integer canvasZoomPercent;
}
