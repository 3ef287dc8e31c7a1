/*
 * Carries the editable fields of a lineage for an update, and Bean Validation checks them when the
 * request is validated.
 */
package com.selrebex.genealogy.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class LineageUpdateRequest {

    @NotBlank(message = "世系名称不能为空")
    @Size(max = 128, message = "世系名称过长")
    private String lineageName;

    @NotBlank(message = "姓不能为空")
    @Size(max = 16, message = "姓过长")
    private String surname;

    /**
     * Hall name is optional: null or blank passes, and only its length is capped at 128
     * characters.
     */
    @Size(max = 128, message = "堂号过长")
    private String hallName;

    @NotBlank(message = "始祖不能为空")
    @Size(max = 64, message = "始祖姓名过长")
    private String progenitor;

    @Size(max = 256, message = "所在地区过长")
    private String location;
}
