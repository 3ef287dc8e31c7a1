/*
 * Carries the fields for creating or updating one member; Jakarta validation requires family,
 * lineage, node kind, sibling order and living flag, the rest may be null, and Lombok generates
 * accessors, equals and hashCode.
 */
package com.selrebex.genealogy.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import lombok.Data;

@Data
public class MemberUpsertRequest {

    @NotNull
    private Long familyId;

    @NotNull
    private Long lineageId;

    @NotBlank
    private String nodeKind;

    /** 父成员；可空 */
    private Long parentMemberId;

    @NotNull
    private Integer siblingSort;

    /** 世代（代序）；可空 */
    private Integer generationNo;

    /** 挂靠的成员；可空 */
    private Long attachedToMemberId;

    /** 挂靠时的称谓备注 */
    private String attachmentRole;

    private Long genderCodeId;

    private String displaySurname;

    private String displayGiven;

    /** 可选：展示用全名 */
    private String displayFullName;

    @NotNull
    private Integer isLiving;

    /** 成员级出书输出覆盖码。 */
    private String bookOutputOverrideCode;

    /** 是否显式指定了出书覆盖字段。 */
    private Boolean bookOutputOverrideSpecified;

    private MemberProfilePayload profile;

    /** true：本请求 profile 仅含部分资料。 */
    private Boolean profilePartial;
}
