/*
 * Lombok-built data holder for one check issue: the member id, its generation, the names of the
 * member, father and grandfather, the rule code and label, a detail and a node kind.
 */
package com.selrebex.genealogy.dto;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class MemberInputCheckIssueDto {

    private Long memberId;
    private Integer generationNo;
    private String displayFullName;
    private String fatherDisplayFullName;
    private String grandfatherDisplayFullName;
    private String ruleCode;
    private String ruleLabel;
    /** 简要说明 */
    private String detail;
    private String nodeKind;
}
