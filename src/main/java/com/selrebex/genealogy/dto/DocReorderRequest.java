/*
 * Request body that carries a non-empty list of ids in their new order.
 */
package com.selrebex.genealogy.dto;

import jakarta.validation.constraints.NotEmpty;
import lombok.Data;

import java.util.List;

@Data
public class DocReorderRequest {

    @NotEmpty
    private List<Long> orderedIds;
}
