/*
 * Exposes the family REST endpoints under /api: listing, reading, creating, updating and deleting
 * families, their marriage defaults and membership quota, and backup export and import. Every
 * handler first resolves the caller's user id from the servlet request through
 * RequestUserResolver, then passes it with the path ids and bodies to FamilyService or one of the
 * backup services. Results are wrapped in ApiResponse.ok. The exception is the binary backup
 * download, which streams a file in a ResponseEntity with its own headers. The controller keeps no
 * state of its own beyond the injected collaborators.
 */
package com.selrebex.genealogy.web;

import com.selrebex.genealogy.common.ApiResponse;
import com.selrebex.genealogy.dto.FamilyCreateRequest;
import com.selrebex.genealogy.dto.FamilyMarriageDefaultDto;
import com.selrebex.genealogy.dto.FamilyMarriageDefaultRequest;
import com.selrebex.genealogy.dto.FamilyRowDto;
import com.selrebex.genealogy.dto.WatermarkBalanceDto;
import com.selrebex.genealogy.service.FamilyService;
import com.selrebex.genealogy.service.MembershipQuota;
import com.selrebex.genealogy.service.backup.FamilyBackupExportService;
import com.selrebex.genealogy.service.backup.FamilyBackupFormat;
import com.selrebex.genealogy.service.backup.FamilyBackupImportService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;

import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api")
@AllArgsConstructor
public class FamilyController {

    private final FamilyService familyService;
    private final MembershipQuota membershipQuota;
    private final FamilyBackupExportService familyBackupExportService;
    private final FamilyBackupImportService familyBackupImportService;
    private final RequestUserResolver userResolver;

    @GetMapping("/families")
    public ApiResponse<List<FamilyRowDto>> families(HttpServletRequest httpRequest) {
        return ApiResponse.ok(familyService.listFamilies(userResolver.resolveUserId(httpRequest)));
    }

    /**
     * The literal segment assignable is matched ahead of the {id} pattern, so this path never
     * reaches the single-family handler with an id bound.
     */
    @GetMapping("/families/assignable")
    public ApiResponse<List<FamilyRowDto>> assignableFamilies(HttpServletRequest httpRequest) {
        return ApiResponse.ok(familyService.listAssignableFamilies(userResolver.resolveUserId(httpRequest)));
    }

    @GetMapping("/families/{id}")
    public ApiResponse<FamilyRowDto> family(@PathVariable("id") Long id, HttpServletRequest httpRequest) {
        return ApiResponse.ok(familyService.getFamily(id, userResolver.resolveUserId(httpRequest)));
    }

    @GetMapping("/families/{id}/membership-quota")
    public ApiResponse<WatermarkBalanceDto> familyMembershipQuota(@PathVariable("id") Long id, HttpServletRequest httpRequest) {
        // The result is discarded. getFamily runs first with the caller's id, so whatever it does
        // for this family and user, such as throwing, happens before the quota is read.
        // toBalanceDtoForFamily itself receives no user id.
        familyService.getFamily(id, userResolver.resolveUserId(httpRequest));
        return ApiResponse.ok(membershipQuota.toBalanceDtoForFamily(id));
    }

    @PostMapping("/families")
    public ApiResponse<FamilyRowDto> createFamily(@Valid @RequestBody FamilyCreateRequest request,
                                                  HttpServletRequest httpRequest) {
        return ApiResponse.ok(familyService.createFamily(request, userResolver.resolveUserId(httpRequest)));
    }

    @PutMapping("/families/{id}")
    public ApiResponse<FamilyRowDto> updateFamily(@PathVariable("id") Long id,
                                                  @Valid @RequestBody FamilyCreateRequest request,
                                                  HttpServletRequest httpRequest) {
        return ApiResponse.ok(familyService.updateFamily(id, request, userResolver.resolveUserId(httpRequest)));
    }

    @DeleteMapping("/families/{id}")
    public ApiResponse<Void> deleteFamily(@PathVariable("id") Long id, HttpServletRequest httpRequest) {
        familyService.deleteFamily(id, userResolver.resolveUserId(httpRequest));
        return ApiResponse.ok();
    }

    @GetMapping("/families/{id}/marriage-defaults")
    public ApiResponse<FamilyMarriageDefaultDto> marriageDefaults(@PathVariable("id") Long id,
                                                                  HttpServletRequest httpRequest) {
        return ApiResponse.ok(familyService.getMarriageDefaults(id, userResolver.resolveUserId(httpRequest)));
    }

    @PutMapping("/families/{id}/marriage-defaults")
    public ApiResponse<FamilyMarriageDefaultDto> updateMarriageDefaults(@PathVariable("id") Long id,
                                                                        @RequestBody FamilyMarriageDefaultRequest request,
                                                                        HttpServletRequest httpRequest) {
        return ApiResponse.ok(familyService.updateMarriageDefaults(id, request, userResolver.resolveUserId(httpRequest)));
    }

    @GetMapping("/families/{id}/backup-download")
    public ApiResponse<Map<String, String>> exportFamilyBackupDownload(@PathVariable("id") Long id,
                                                                       HttpServletRequest httpRequest) {
        // Returns the string map built by exportDownloadPayload as ordinary JSON rather than as a
        // file stream.
        return ApiResponse.ok(familyBackupExportService.exportDownloadPayload(id, userResolver.resolveUserId(httpRequest)));
    }

    @GetMapping("/families/{id}/export.zyfam")
    public ResponseEntity<InputStreamResource> exportFamilyBackup(@PathVariable("id") Long id,
                                                                  HttpServletRequest httpRequest) throws Exception {
        FamilyBackupExportService.ExportFile file = familyBackupExportService.exportFamily(id, userResolver.resolveUserId(httpRequest));
        // URLEncoder does form encoding: spaces become '+', while a literal plus becomes %2B.
        // Replacing '+' therefore only rewrites spaces into the %20 that the RFC 5987 filename*
        // parameter expects. For example, My Family.zyfam becomes My%20Family.zyfam, and non-ASCII
        // characters become UTF-8 percent escapes.
        String filename = URLEncoder.encode(file.filename(), StandardCharsets.UTF_8).replace("+", "%20");
        // The body streams the file at file.path() instead of loading it into memory. The stream
        // comes from FamilyBackupFormat.inputStreamDeletingOnClose, so its close behaviour runs
        // when Spring finishes writing the response.
        InputStreamResource body = new InputStreamResource(
                FamilyBackupFormat.inputStreamDeletingOnClose(file.path()));
        // Content-Length is taken from sizeBytes rather than from the stream, so it must match the
        // file at path. The octet-stream type with an attachment disposition makes the client save
        // the response under the encoded name.
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .contentLength(file.sizeBytes())
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename*=UTF-8''" + filename)
                .body(body);
    }

    @PostMapping("/families/import")
    public ApiResponse<FamilyRowDto> importFamilyBackup(@RequestParam("file") MultipartFile file,
                                                        @RequestParam(value = "familyName", required = false) String familyName,
                                                        HttpServletRequest httpRequest) throws Exception {
        // familyName is optional and reaches importFamily as null when the parameter is absent.
        // The multipart file is passed through unread.
        return ApiResponse.ok(familyBackupImportService.importFamily(file, familyName, userResolver.resolveUserId(httpRequest)));
    }
}
