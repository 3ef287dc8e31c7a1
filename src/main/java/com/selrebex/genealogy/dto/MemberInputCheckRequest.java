/*
 * Lombok data holder for check parameters: a scope, a start member, generation bounds and a list
 * of rule strings.
 */
package com.selrebex.genealogy.dto;

import java.util.List;

import lombok.Data;

@Data
public class MemberInputCheckRequest {

    private String scope;

    private Long startMemberId;
    private Integer generationFrom;
    private Integer generationTo;
    private List<String> rules;
}
