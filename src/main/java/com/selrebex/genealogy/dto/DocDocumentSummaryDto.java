/*
 * Immutable document summary built through its Lombok builder; @Value makes every field private
 * final with getters only.
 */
package com.selrebex.genealogy.dto;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class DocDocumentSummaryDto {
    Long id;
    Long directoryId;
    String documentName;
    String sizeOptionKey;
    String contentNumberStyle;
    Integer sortOrder;
}
