/*
 * Carries one family's id, name, surname and county name as a Lombok data object with builder and
 * constructors.
 */
package com.selrebex.genealogy.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OpsAdminOwnedFamilyDto {
    private Long familyId;
    private String familyName;
    private String surname;
    private String countyName;
}
