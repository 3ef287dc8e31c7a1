/*
 * Save result holding page ids; Lombok supplies accessors and a builder.
 */
package com.selrebex.genealogy.dto;

import java.util.List;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class DocDocumentContentSaveResultDto {
    private List<Long> pageIds;
}
