/*
 * Immutable summary of survey responses with per-key averages and per-answer counts, created
 * through the Lombok builder with getters only.
 */
package com.selrebex.genealogy.dto;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class SurveyPlatformChoiceStatsDto {
    /**
     * Primitive long, so it reads 0 when the builder leaves it unset.
     */
    long totalResponses;
    Map<String, Double> likertAverages;
    Map<String, Double> weightAverages;
    Map<String, Long> roleCounts;
    Map<String, Long> experienceCounts;
    Map<String, Long> onlineUsageCounts;
    Map<String, Long> preferredPricingCounts;
    List<String> likertLabels;
}
