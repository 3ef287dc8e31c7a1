/*
 * An immutable dictionary code entry: its id, code, Chinese label and sort position.
 */
package com.selrebex.genealogy.dto;

import lombok.Builder;
import lombok.Value;

/** 字典码值 */
@Value
@Builder
public class RefCodeItemDto {
    Long id;
    String code;
    String labelZh;
    Integer sortOrder;
}
