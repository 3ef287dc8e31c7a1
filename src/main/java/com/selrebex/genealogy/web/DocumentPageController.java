/*
 * Applies a template to a single document page: the page id comes from the path and the template
 * id from the validated body. DocumentPageService does the work, and the endpoint answers with an
 * empty ok response when that call returns normally.
 */
package com.selrebex.genealogy.web;

import com.selrebex.genealogy.common.ApiResponse;
import com.selrebex.genealogy.dto.TemplateApplyRequest;
import com.selrebex.genealogy.service.DocumentPageService;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/doc")
@RequiredArgsConstructor
public class DocumentPageController {
    private final DocumentPageService documentPageService;

    @PostMapping("/page/{id}/apply-template")
    public ApiResponse<Void> applyTemplate(
            @PathVariable("id") Long pageId,
            @Valid @RequestBody TemplateApplyRequest body
    ) {
        // Only templateId is read from the request body and passed with the page id.
        documentPageService.applyTemplate(pageId, body.getTemplateId());
        return ApiResponse.ok();
    }
}
