/*
 * Request body for one page and its elements; Bean Validation requires only pageIndex, so every
 * other field, including the element list, may be null.
 */
package com.selrebex.genealogy.dto;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Data;

@Data
public class DocPageSaveDto {
	private Long id;

	@NotNull
	private Integer pageIndex;
	private String pageTitle;
	private String sizeOptionKey;
	private String pageSettingsJson;
	private Boolean contentUnchanged;
	private List<DocPageElementSaveDto> elements;
}
