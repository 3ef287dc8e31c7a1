/*
 * Exposes the image library endpoints: per-family and global libraries with their groups and
 * assets, a read-only system image catalog, and a lookup of where an asset is used. Family-scoped
 * handlers resolve the caller's user id from the request and pass it with the path ids to
 * ImageLibraryService or DocumentPermissionService. The system catalog and asset usage endpoints
 * take no user and sit outside /families. Small JSON bodies are bound as plain maps rather than
 * DTOs, so absent keys arrive as null and are left to the services. Every result is wrapped in
 * ApiResponse.
 */
package com.selrebex.genealogy.web;

import com.selrebex.genealogy.common.ApiResponse;
import com.selrebex.genealogy.dto.AssetUsageDto;
import com.selrebex.genealogy.dto.ImageLibraryAssetDto;
import com.selrebex.genealogy.dto.ImageLibraryDto;
import com.selrebex.genealogy.dto.ImageLibraryGroupDto;
import com.selrebex.genealogy.dto.ImageLibraryPermissionsDto;
import com.selrebex.genealogy.dto.SystemImageCategoryDto;
import com.selrebex.genealogy.dto.SystemImageItemDto;
import com.selrebex.genealogy.service.DocumentPermissionService;
import com.selrebex.genealogy.service.ImageLibraryService;
import com.selrebex.genealogy.service.SystemImageService;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;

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
public class ImageLibraryController {

    private final ImageLibraryService imageLibraryService;
    private final SystemImageService systemImageService;
    private final DocumentPermissionService permissionService;
    private final RequestUserResolver userResolver;

    @GetMapping("/families/{familyId}/image-library/permissions")
    public ApiResponse<ImageLibraryPermissionsDto> permissions(@PathVariable Long familyId, HttpServletRequest request) {
        // Returns the ImageLibraryPermissionsDto that resolvePermissions builds for this family
        // and the resolved user.
        return ApiResponse.ok(permissionService.resolvePermissions(familyId, userResolver.resolveUserId(request)));
    }

    @GetMapping("/families/{familyId}/image-library/family")
    public ApiResponse<ImageLibraryDto> familyLibrary(@PathVariable Long familyId, HttpServletRequest request) {
        return ApiResponse.ok(imageLibraryService.listFamilyLibrary(familyId, userResolver.resolveUserId(request)));
    }

    /**
     * The global library is still requested through a family path, and both the family id and the
     * user id reach listGlobalLibrary.
     */
    @GetMapping("/families/{familyId}/image-library/global")
    public ApiResponse<ImageLibraryDto> globalLibrary(@PathVariable Long familyId, HttpServletRequest request) {
        return ApiResponse.ok(imageLibraryService.listGlobalLibrary(familyId, userResolver.resolveUserId(request)));
    }

    /**
     * No family and no user are involved, and the catalog comes from SystemImageService alone.
     */
    @GetMapping("/image-library/system")
    public ApiResponse<List<SystemImageCategoryDto>> systemLibrary() {
        return ApiResponse.ok(systemImageService.listSystemImages());
    }

    @GetMapping("/image-library/system/{catalogKey}")
    public ApiResponse<SystemImageItemDto> systemItem(@PathVariable String catalogKey) {
        return ApiResponse.ok(systemImageService.resolveByKey(catalogKey));
    }

    @PostMapping("/families/{familyId}/image-library/groups")
    public ApiResponse<ImageLibraryGroupDto> createGroup(
            @PathVariable Long familyId,
            @RequestBody Map<String, String> body,
            HttpServletRequest request) {
        // getOrDefault falls back to SCOPE_FAMILY only when the key is missing: {"name":"A"} gets
        // the family scope, but {"scope":null} maps the key to null and passes null on. The name
        // is read with get, so a missing name reaches createGroup as null.
        String scope = body.getOrDefault("scope", ImageLibraryService.SCOPE_FAMILY);
        return ApiResponse.ok(imageLibraryService.createGroup(scope, familyId, userResolver.resolveUserId(request), body.get("name")));
    }

    @PutMapping("/families/{familyId}/image-library/groups/{groupId}")
    public ApiResponse<ImageLibraryGroupDto> renameGroup(
            @PathVariable Long familyId,
            @PathVariable Long groupId,
            @RequestBody Map<String, String> body,
            HttpServletRequest request) {
        // The argument order differs from createGroup: familyId, user, groupId, name. A missing
        // name key reaches renameGroup as null.
        return ApiResponse.ok(imageLibraryService.renameGroup(familyId, userResolver.resolveUserId(request), groupId, body.get("name")));
    }

    @DeleteMapping("/families/{familyId}/image-library/groups/{groupId}")
    public ApiResponse<Void> deleteGroup(@PathVariable Long familyId, @PathVariable Long groupId, HttpServletRequest request) {
        imageLibraryService.deleteGroup(familyId, userResolver.resolveUserId(request), groupId);
        return ApiResponse.ok();
    }

    /**
     * scope and groupId are required request parameters alongside the multipart file. A request
     * missing either is rejected by Spring before uploadImage runs, and any IOException from
     * uploadImage propagates out of the handler.
     */
    @PostMapping("/families/{familyId}/image-library/upload")
    public ApiResponse<ImageLibraryAssetDto> upload(
            @PathVariable Long familyId,
            @RequestParam("scope") String scope,
            @RequestParam("groupId") Long groupId,
            @RequestParam("file") MultipartFile file,
            HttpServletRequest request) throws IOException {
        return ApiResponse.ok(imageLibraryService.uploadImage(scope, familyId, userResolver.resolveUserId(request), groupId, file));
    }

    @PutMapping("/families/{familyId}/image-library/assets/{assetId}/name")
    public ApiResponse<ImageLibraryAssetDto> renameAsset(
            @PathVariable Long familyId,
            @PathVariable Long assetId,
            @RequestBody Map<String, String> body,
            HttpServletRequest request) {
        return ApiResponse.ok(imageLibraryService.renameAsset(familyId, userResolver.resolveUserId(request), assetId, body.get("name")));
    }

    @DeleteMapping("/families/{familyId}/image-library/assets/{assetId}")
    public ApiResponse<Void> deleteAsset(@PathVariable Long familyId, @PathVariable Long assetId, HttpServletRequest request) {
        imageLibraryService.deleteAsset(familyId, userResolver.resolveUserId(request), assetId);
        return ApiResponse.ok();
    }

    @PutMapping("/families/{familyId}/image-library/assets/{assetId}/move")
    public ApiResponse<Void> moveAsset(
            @PathVariable Long familyId,
            @PathVariable Long assetId,
            @RequestBody Map<String, Long> body,
            HttpServletRequest request) {
        imageLibraryService.moveAsset(familyId, userResolver.resolveUserId(request), assetId, body.get("targetGroupId"));
        return ApiResponse.ok();
    }

    @PostMapping("/families/{familyId}/image-library/assets/{assetId}/migrate-to-global")
    public ApiResponse<ImageLibraryAssetDto> migrateToGlobal(
            @PathVariable Long familyId,
            @PathVariable Long assetId,
            HttpServletRequest request) {
        // No body is read, and only the family, user and asset ids go to migrateToGlobal. The
        // reverse move also needs a target group.
        return ApiResponse.ok(imageLibraryService.migrateToGlobal(familyId, userResolver.resolveUserId(request), assetId));
    }

    @PostMapping("/families/{familyId}/image-library/assets/{assetId}/migrate-to-family")
    public ApiResponse<ImageLibraryAssetDto> migrateToFamily(
            @PathVariable Long familyId,
            @PathVariable Long assetId,
            @RequestBody Map<String, Long> body,
            HttpServletRequest request) {
        // As in moveAsset, targetGroupId comes from the body and is null when the key is absent.
        return ApiResponse.ok(imageLibraryService.migrateToFamily(familyId, userResolver.resolveUserId(request), assetId,
                body.get("targetGroupId")));
    }

    @GetMapping("/assets/{assetId}/usage")
    public ApiResponse<AssetUsageDto> assetUsage(@PathVariable Long assetId) {
        // Usage is looked up by asset id alone, with no family or user.
        return ApiResponse.ok(imageLibraryService.getAssetUsage(assetId));
    }
}
