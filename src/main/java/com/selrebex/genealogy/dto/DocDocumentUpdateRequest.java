/*
 * Mutable request body with name, size key and numbering style; Lombok @Data generates getters and
 * setters.
 */
package com.selrebex.genealogy.dto;

import lombok.Data;

@Data
public class DocDocumentUpdateRequest {
    private String documentName;
    private String sizeOptionKey;
    private String contentNumberStyle;
}
