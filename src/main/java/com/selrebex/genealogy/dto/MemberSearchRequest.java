package com.selrebex.genealogy.dto;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class MemberSearchRequest {
    String nameKeyword;
    Integer generationNo;
    Integer generationFrom;
    Integer generationTo;
    String spouseName;
    String fatherName;
    String grandfatherName;
    Boolean includeTraditional;
    List<String> matchFields;
    /**
     * Unlike the boxed filters, page and size default to zero when the builder omits them.
     */
    int page;
    int size;
}
