/*
 * Serves the generation names of one family under /api/families/{familyId}/generation-names,
 * forwarding list, save and delete to FamilyGenerationNameService and wrapping results in
 * ApiResponse. Every handler takes the family id from the class-level path. Save and delete also
 * pass the caller's user id from RequestUserResolver, while list passes the family id alone.
 */
package com.selrebex.genealogy.web;

import com.selrebex.genealogy.common.ApiResponse;
import com.selrebex.genealogy.dto.FamilyGenerationNameDto;
import com.selrebex.genealogy.dto.FamilyGenerationNameSaveRequest;
import com.selrebex.genealogy.service.FamilyGenerationNameService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/families/{familyId}/generation-names")
@AllArgsConstructor
public class FamilyGenerationNameController {

    private final FamilyGenerationNameService familyGenerationNameService;
    private final RequestUserResolver requestUserResolver;

    @GetMapping
    public ApiResponse<List<FamilyGenerationNameDto>> list(@PathVariable("familyId") Long familyId) {
        return ApiResponse.ok(familyGenerationNameService.list(familyId));
    }

    @PostMapping
    public ApiResponse<FamilyGenerationNameDto> save(@PathVariable("familyId") Long familyId,
                                                     @Valid @RequestBody FamilyGenerationNameSaveRequest request,
                                                     HttpServletRequest httpRequest) {
        return ApiResponse.ok(familyGenerationNameService.save(familyId, request, requestUserResolver.resolveUserId(httpRequest)));
    }

    /**
     * Both path ids go on to the service, the outer familyId and the item id, together with the
     * resolved user.
     */
    @DeleteMapping("/{id}")
    public ApiResponse<Void> delete(@PathVariable("familyId") Long familyId,
                                    @PathVariable("id") Long id,
                                    HttpServletRequest httpRequest) {
        familyGenerationNameService.delete(familyId, id, requestUserResolver.resolveUserId(httpRequest));
        return ApiResponse.ok();
    }
}
