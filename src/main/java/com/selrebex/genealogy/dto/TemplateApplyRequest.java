/*
 * Names the template to apply by id; it has no constraint, so null passes validation.
 */
package com.selrebex.genealogy.dto;

import lombok.Data;

@Data
public class TemplateApplyRequest {
    private Long templateId;
}
