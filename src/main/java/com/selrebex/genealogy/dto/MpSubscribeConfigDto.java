/*
 * Immutable holder of template ID strings plus a list of IDs, created through Lombok's generated
 * builder and read through generated getters, since final fields get no setters.
 */
package com.selrebex.genealogy.dto;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public final class MpSubscribeConfigDto {
    private final String payRechargeTemplateId;
    private final String membershipExpireTemplateId;
    private final String bookDoneTemplateId;
    private final String bookFailedTemplateId;
    private final List<String> tmplIds;
}
