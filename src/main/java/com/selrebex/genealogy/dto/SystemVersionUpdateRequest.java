/*
 * Request body carrying the new system version string, with no declarative validation.
 */
package com.selrebex.genealogy.dto;

import lombok.Data;

@Data
public class SystemVersionUpdateRequest {
    /** e.g. 1.0.2 or V1.0.2; the service checks the format. */
    private String version;
}
