/*
 * Exposes family asset storage over HTTP: multipart upload, deletion, and streaming of a stored
 * file or of a thumbnail limited by a max parameter. Upload and delete delegate entirely to
 * AssetService. The two read endpoints get a Resource and a media type and share
 * cachedAssetResponse, which adds long-lived caching, an ETag and restrictive content headers. The
 * file endpoint first loads the asset record so its stored MIME type and URL can go through
 * AssetMediaTypes.safeMimeType. The thumbnail endpoint uses the media type the service reports for
 * the thumbnail.
 */
package com.selrebex.genealogy.web;

import com.selrebex.genealogy.common.ApiResponse;
import com.selrebex.genealogy.dto.AssetUploadResultDto;
import com.selrebex.genealogy.entity.DocAsset;
import com.selrebex.genealogy.service.AssetMediaTypes;
import com.selrebex.genealogy.service.AssetService;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;

import org.springframework.core.io.Resource;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/assets")
@RequiredArgsConstructor
public class AssetController {
    private final AssetService assetService;

    @PostMapping("/upload")
    public ApiResponse<AssetUploadResultDto> upload(
            @RequestParam("familyId") Long familyId,
            @RequestParam("file") MultipartFile file,
            @RequestParam(value = "category", defaultValue = "avatar") String category
    ) throws IOException {
        return ApiResponse.ok(assetService.uploadFamilyAsset(familyId, file, category));
    }

    @DeleteMapping("/{id}")
    public ApiResponse<Void> delete(@PathVariable Long id) {
        // Whether the asset is actually removed is decided inside the service; this endpoint
        // returns an empty ok whenever that call returns normally.
        assetService.deleteAssetIfUnreferenced(id);
        return ApiResponse.ok();
    }

    @GetMapping("/{id}/file")
    public ResponseEntity<Resource> file(@PathVariable Long id) throws IOException {
        // The record is fetched before the resource so that its MIME type and URL can feed
        // safeMimeType; resolveMediaType then turns the result into a MediaType.
        DocAsset asset = assetService.requireAsset(id);
        Resource resource = assetService.loadAssetResource(id);
        String safeMime = AssetMediaTypes.safeMimeType(asset.getMimeType(), asset.getUrl());
        return cachedAssetResponse(resource, resolveMediaType(safeMime), asset.getId());
    }

    @GetMapping("/{id}/thumb")
    public ResponseEntity<Resource> thumb(
            @PathVariable Long id,
            @RequestParam(value = "max", defaultValue = "400") int max
    ) throws IOException {
        // The limit defaults to 400 and is passed to the service unchanged, along with the asset
        // id.
        AssetService.ThumbResource thumb = assetService.loadOrCreateThumbResource(id, max);
        return cachedAssetResponse(thumb.resource(), thumb.mediaType(), id);
    }

    private static ResponseEntity<Resource> cachedAssetResponse(
            Resource resource,
            MediaType mediaType,
            Long assetId) throws IOException {
        // -1 marks an unknown length: if contentLength() throws, the body is still sent, only
        // without a Content-Length header.
        long contentLength = -1;
        try {
            contentLength = resource.contentLength();
        } catch (IOException ignored) {
            // 无法获取长度时不设置 Content-Length，仍输出内容
        }
        // A null media type is served as application/octet-stream.
        MediaType effective = mediaType != null ? mediaType : MediaType.APPLICATION_OCTET_STREAM;
        // Responses are publicly cacheable for 365 days and marked immutable. The ETag combines
        // the asset id and the byte length, so asset 42 of 1024 bytes gives "asset-42-1024"; an
        // unknown length is clamped to 0. The nosniff header and the sandboxing CSP with
        // default-src 'none' tell the browser not to guess the type and not to run scripts from
        // the content.
        ResponseEntity.BodyBuilder builder = ResponseEntity.ok()
                // 一年长缓存 + immutable
                .cacheControl(CacheControl.maxAge(365, TimeUnit.DAYS).cachePublic().immutable())
                .contentType(effective)
                .eTag("\"asset-" + assetId + "-" + Math.max(0L, contentLength) + "\"")
                .header("X-Content-Type-Options", "nosniff")
                .header("Content-Security-Policy", "default-src 'none'; img-src 'self' data:; style-src 'unsafe-inline'; sandbox");
        // Types that AssetMediaTypes marks as download-only get an attachment disposition named
        // after the id, for example "asset-42", so browsers save them instead of displaying them.
        if (AssetMediaTypes.isDownloadOnly(effective.toString())) {
            builder.header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"asset-" + assetId + "\"");
        }
        if (contentLength >= 0) {
            builder.contentLength(contentLength);
        }
        return builder.body(resource);
    }

    /**
     * A missing, blank or unparsable MIME string maps to application/octet-stream instead of
     * failing the request.
     */
    private static MediaType resolveMediaType(String mimeType) {
        if (mimeType == null || mimeType.isBlank()) {
            return MediaType.APPLICATION_OCTET_STREAM;
        }
        try {
            return MediaType.parseMediaType(mimeType);
        } catch (Exception ex) {
            return MediaType.APPLICATION_OCTET_STREAM;
        }
    }
}
