/*
 * Request body naming the books a layout preset is applied to, plus a size-mismatch confirmation
 * flag.
 */
package com.selrebex.genealogy.dto;

import jakarta.validation.constraints.NotEmpty;
import lombok.Data;

import java.util.List;

@Data
public class LayoutPresetApplyRequest {

    @NotEmpty(message = "请至少选择一本谱书")
    private List<Long> bookIds;

    /** Confirms applying despite a size mismatch. */
    private boolean confirmSizeMismatch;
}
