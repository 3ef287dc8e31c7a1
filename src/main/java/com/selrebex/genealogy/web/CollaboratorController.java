/*
 * Lists and adds collaborators under /api/collaborators, each time for the user resolved from the
 * request. Both endpoints return a list of CollaboratorRowDto from the service, so an add answers
 * with rows of the same shape the list endpoint returns.
 */
package com.selrebex.genealogy.web;

import com.selrebex.genealogy.common.ApiResponse;
import com.selrebex.genealogy.dto.CollaboratorAddRequest;
import com.selrebex.genealogy.dto.CollaboratorRowDto;
import com.selrebex.genealogy.service.CollaboratorService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
@RequiredArgsConstructor
public class CollaboratorController {
    private final CollaboratorService collaboratorService;
    private final RequestUserResolver userResolver;

    @GetMapping("/collaborators")
    public ApiResponse<List<CollaboratorRowDto>> list(HttpServletRequest httpRequest) {
        // Only the resolved caller id is passed; the service chooses which collaborator rows
        // belong to that user.
        return ApiResponse.ok(collaboratorService.listManagedCollaborators(userResolver.resolveUserId(httpRequest)));
    }

    @PostMapping("/collaborators")
    public ApiResponse<List<CollaboratorRowDto>> add(
            @Valid @RequestBody CollaboratorAddRequest request, HttpServletRequest httpRequest) {
        // The body is validated during argument binding, before the caller id is resolved. The
        // list the service returns after the add becomes the response.
        return ApiResponse.ok(collaboratorService.addCollaborator(userResolver.resolveUserId(httpRequest), request));
    }
}
