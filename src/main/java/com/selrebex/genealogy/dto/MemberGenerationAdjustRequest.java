/*
 * Request body for changing a member's generation number. It names the member, the new number of
 * at least 1, the range of members to shift, and whether to preview or apply.
 */
package com.selrebex.genealogy.dto;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;
import lombok.Data;

@Data
public class MemberGenerationAdjustRequest {
    @NotNull(message = "请选择要调整的族丁")
    private Long memberId;

    @NotNull(message = "新世数不能小于 1")
    @Min(value = 1, message = "新世数不能小于 1")
    private Integer newGenerationNo;

    /** self / self_and_descendants / self_and_descendants_exclude_break, or the Chinese labels. */
    @NotNull(message = "请选择调整范围")
    private String scope;

    /** Only "apply" changes data; anything else previews. */
    private String mode;
}
