package com.selrebex.genealogy.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Immutable and built through the builder; equality and hashing compare every field, including the
 * raw JSON strings. Jackson reads the fields, so the keys (zIndex, xMm, …) match DocPageElementSaveDto.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
@EqualsAndHashCode
@Getter
@Builder
@ToString
public final class DocPageElementDetailDto {
	private final Long id;
	private final String elementType;
	private final Integer zIndex;
	private final BigDecimal xMm;
	private final BigDecimal yMm;
	private final BigDecimal wMm;
	private final BigDecimal hMm;
	private final BigDecimal rotateDeg;
	private final String writingMode;
	private final Long assetId;
	private final Long fontId;
	private final String contentJson;
	private final String styleJson;

}
