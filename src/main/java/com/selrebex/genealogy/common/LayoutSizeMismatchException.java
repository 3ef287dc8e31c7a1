/*
 * Unchecked error carrying a JSON array of size mismatches. The handler returns the array as the
 * data of a 409 response.
 */
package com.selrebex.genealogy.common;

import com.fasterxml.jackson.databind.node.ArrayNode;

public class LayoutSizeMismatchException extends RuntimeException {
    private final ArrayNode sizeMismatches;

    public LayoutSizeMismatchException(ArrayNode sizeMismatches) {
        super("谱文成纸尺寸与谱书版式不一致");
        this.sizeMismatches = sizeMismatches;
    }

    public ArrayNode getSizeMismatches() { return sizeMismatches; }
}
