/*
 * Lombok builder result holding the issue list, its scope and an issueCount that is set on its
 * own, not computed from the list.
 */
package com.selrebex.genealogy.dto;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class MemberInputCheckResultDto {

    private int issueCount;
    private String scope;
    private List<MemberInputCheckIssueDto> issues;
}
