/*
 * Routes family document management to DocumentService. This covers a per-family catalog, a
 * directory tree that can be created, renamed, deleted and reordered, documents within
 * directories, and the page content of each document. Family-scoped creation takes the family id
 * from the path and writes it into the request body before delegating. The content endpoints pair
 * a load, a save that returns page ids, and an explicit close of the edit session. The controller
 * keeps no session state itself.
 */
package com.selrebex.genealogy.web;

import com.selrebex.genealogy.common.ApiResponse;
import com.selrebex.genealogy.dto.DocCatalogDto;
import com.selrebex.genealogy.dto.DocDirectoryCreateRequest;
import com.selrebex.genealogy.dto.DocDirectoryNodeDto;
import com.selrebex.genealogy.dto.DocDirectoryRenameRequest;
import com.selrebex.genealogy.dto.DocDocumentContentDto;
import com.selrebex.genealogy.dto.DocDocumentContentSaveRequest;
import com.selrebex.genealogy.dto.DocDocumentContentSaveResultDto;
import com.selrebex.genealogy.dto.DocDocumentCreateRequest;
import com.selrebex.genealogy.dto.DocDocumentSummaryDto;
import com.selrebex.genealogy.dto.DocDocumentUpdateRequest;
import com.selrebex.genealogy.dto.DocReorderRequest;
import com.selrebex.genealogy.service.DocumentService;

import jakarta.validation.Valid;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
@RequiredArgsConstructor
public class DocumentController {
    private final DocumentService documentService;

    @GetMapping("/families/{familyId}/documents/catalog")
    public ApiResponse<DocCatalogDto> getCatalog(@PathVariable("familyId") Long familyId) {
        return ApiResponse.ok(documentService.getCatalog(familyId));
    }

    @PostMapping("/families/{familyId}/doc-directories")
    public ApiResponse<DocDirectoryNodeDto> createDirectory(
            @PathVariable("familyId") Long familyId,
            @Valid @RequestBody DocDirectoryCreateRequest request
    ) {
        // Overwrites any familyId sent in the body with the path value. This runs after @Valid
        // validation, so validation sees the value the client sent.
        request.setFamilyId(familyId);
        return ApiResponse.ok(documentService.createDirectory(request));
    }

    @PutMapping("/doc-directories/{id}")
    public ApiResponse<Void> renameDirectory(
            @PathVariable("id") Long id,
            @Valid @RequestBody DocDirectoryRenameRequest request
    ) {
        // Rename and delete address a directory by its id alone; no family id reaches the service
        // from these paths.
        documentService.renameDirectory(id, request);
        return ApiResponse.ok();
    }

    @DeleteMapping("/doc-directories/{id}")
    public ApiResponse<Void> deleteDirectory(@PathVariable("id") Long id) {
        documentService.deleteDirectory(id);
        return ApiResponse.ok();
    }

    @PutMapping("/families/{familyId}/doc-directories/reorder")
    public ApiResponse<Void> reorderDirectories(
            @PathVariable("familyId") Long familyId,
            @Valid @RequestBody DocReorderRequest request
    ) {
        // The family comes from the path and the new order from the validated body, and both reach
        // the service unchanged.
        documentService.reorderDirectories(familyId, request);
        return ApiResponse.ok();
    }

    @PostMapping("/families/{familyId}/documents")
    public ApiResponse<DocDocumentSummaryDto> createDocument(
            @PathVariable("familyId") Long familyId,
            @Valid @RequestBody DocDocumentCreateRequest request
    ) {
        // As with directories, the path's family id replaces whatever the body carried, after
        // validation has run.
        request.setFamilyId(familyId);
        return ApiResponse.ok(documentService.createDocument(request));
    }

    @PutMapping("/documents/{id}")
    public ApiResponse<Void> updateDocument(
            @PathVariable("id") Long id,
            @RequestBody DocDocumentUpdateRequest request
    ) {
        // Only the document id and the raw body are passed; the family is not part of this path.
        documentService.updateDocument(id, request);
        return ApiResponse.ok();
    }

    @DeleteMapping("/documents/{id}")
    public ApiResponse<Void> deleteDocument(@PathVariable("id") Long id) {
        documentService.deleteDocument(id);
        return ApiResponse.ok();
    }

    @PutMapping("/doc-directories/{directoryId}/documents/reorder")
    public ApiResponse<Void> reorderDocuments(
            @PathVariable("directoryId") Long directoryId,
            @Valid @RequestBody DocReorderRequest request
    ) {
        // Documents are reordered within one directory named by the path, whereas directories are
        // reordered per family.
        documentService.reorderDocuments(directoryId, request);
        return ApiResponse.ok();
    }

    /**
     * 本文档全部 Page 内容。
     */
    @GetMapping("/documents/{id}/content")
    public ApiResponse<DocDocumentContentDto> getDocumentContent(@PathVariable("id") Long id) {
        return ApiResponse.ok(documentService.getDocumentContent(id));
    }

    /**
     * 保存文档内容，返回保存后的 Page id 列表。
     */
    @PutMapping("/documents/{id}/content")
    public ApiResponse<DocDocumentContentSaveResultDto> saveDocumentContent(
            @PathVariable("id") Long id,
            @Valid @RequestBody DocDocumentContentSaveRequest request
    ) {
        List<Long> pageIds = documentService.saveDocumentContent(id, request);
        // The id list is wrapped in DocDocumentContentSaveResultDto instead of being returned
        // bare, so the JSON carries it under pageIds.
        return ApiResponse.ok(DocDocumentContentSaveResultDto.builder().pageIds(pageIds).build());
    }

    /** 关闭文档内容的编辑会话 */
    @PostMapping("/documents/{id}/content/edit-session/close")
    public ApiResponse<Void> closeDocumentContentEditSession(@PathVariable("id") Long id) {
        // Only the document id reaches the service; no caller identity is resolved here.
        documentService.closeDocumentContentEditSession(id);
        return ApiResponse.ok();
    }
}
