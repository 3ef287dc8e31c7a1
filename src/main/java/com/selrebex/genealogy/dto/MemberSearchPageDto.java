/*
 * Immutable, builder-made page of member search results with paging counts and a more-results
 * flag.
 */
package com.selrebex.genealogy.dto;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class MemberSearchPageDto {
    List<MemberSearchResultDto> items;
    int page;
    int size;
    long total;
    boolean hasMore;
}
