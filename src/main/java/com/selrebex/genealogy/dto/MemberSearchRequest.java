/*
 * Immutable member search criteria; @Jacksonized lets Jackson deserialize this setter-less @Value
 * class through its Lombok builder.
 */
package com.selrebex.genealogy.dto;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class MemberSearchRequest {
    String nameKeyword;
    Integer generationNo;
    Integer generationFrom;
    Integer generationTo;
    String spouseName;
    String fatherName;
    String grandfatherName;
    /**
     * Boxed so it can stay null; page and size default to 0 when omitted.
     */
    Boolean includeTraditional;
    List<String> matchFields;
    int page;
    int size;
}
