/*
 * Input for saving one generation-name entry; generationNo must be 1 to 999 and nameValue must be
 * non-blank.
 */
package com.selrebex.genealogy.dto;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import lombok.Data;

@Data
public class FamilyGenerationNameSaveRequest {

    private Long id;

    @NotNull(message = "世数不能为空")
    @Min(value = 1, message = "世数需在 1-999 之间")
    @Max(value = 999, message = "世数需在 1-999 之间")
    private Integer generationNo;

    @NotBlank(message = "内字辈不能为空")
    private String nameValue;

    /**
     * No constraint here, so the outer name value may be null or empty.
     */
    private String outerNameValue;
}
