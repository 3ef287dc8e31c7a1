/*
 * Immutable report of whether one asset is in use, listing each place that refers to it.
 */
package com.selrebex.genealogy.dto;

import lombok.Builder;
import lombok.Value;

import java.util.List;

@Value
@Builder
public class AssetUsageDto {
    Long assetId;
    boolean inUse;
    List<AssetUsageRefDto> refs;
    String message;
}
