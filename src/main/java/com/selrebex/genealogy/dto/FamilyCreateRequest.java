/*
 * Validated input for creating a family; name, surname and founding ancestor must be non-blank,
 * the other fields are optional, and every field has a length cap.
 */
package com.selrebex.genealogy.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;
import lombok.Data;

@Data
public class FamilyCreateRequest {

    @NotBlank(message = "家族名称不能为空")
    @Size(max = 128, message = "家族名称过长")
    private String familyName;

    @NotBlank(message = "家族姓氏不能为空")
    @Size(max = 16, message = "家族姓氏过长")
    private String familySurname;

    @NotBlank(message = "始迁祖不能为空")
    @Size(max = 64, message = "始迁祖姓名过长")
    private String ancestor;

    @Size(max = 128, message = "堂号过长")
    private String hallName;

    @Size(max = 256, message = "所在地区过长")
    private String location;

    @Size(max = 5000, message = "家族简介过长")
    private String description;
}
