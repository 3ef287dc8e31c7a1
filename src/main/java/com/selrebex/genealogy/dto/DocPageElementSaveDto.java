/*
 * Mutable request body for one page element; Bean Validation rejects it when elementType is blank
 * or when the z-index or any of the four millimetre geometry values is null, while the remaining
 * fields stay optional.
 */
package com.selrebex.genealogy.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class DocPageElementSaveDto {
	private Long id;

	@NotBlank
	private String elementType;

	/**
	 * The explicit names here and below keep keys such as zIndex and xMm exactly as written,
	 * matching the detail DTO, rather than the names Jackson derives from getters like getXMm.
	 */
	@NotNull
	@JsonProperty("zIndex")
	private Integer zIndex;

	@NotNull
	@JsonProperty("xMm")
	private BigDecimal xMm;

	@NotNull
	@JsonProperty("yMm")
	private BigDecimal yMm;

	@NotNull
	@JsonProperty("wMm")
	private BigDecimal wMm;

	@NotNull
	@JsonProperty("hMm")
	private BigDecimal hMm;

	@JsonProperty("rotateDeg")
	private BigDecimal rotateDeg;

	private String writingMode;
	private Long assetId;
	private Long fontId;
	private String contentJson;
	private String styleJson;
}
