/*
 * One row of a collaborator list: a membership joined with its user's account and nickname and its
 * family's name, role and status.
 */
package com.selrebex.genealogy.dto;

import lombok.Builder;
import lombok.Data;

/** 协作者列表行 */
@Data
@Builder
public class CollaboratorRowDto {
    private Long membershipId;
    private Long userId;
    private String account;
    private String nickname;
    private Long familyId;
    private String familyName;
    private String roleCode;
    private String status;
}
