/*
 * Serves application-level endpoints under /api/app: environment flags for the client, a
 * maintenance notice and a system version string. The public notice and version endpoints call the
 * services' public views without any caller identity. The admin-view, save and clear endpoints
 * first resolve a user id from the request and pass it to the service, together with the body
 * where there is one. The controller keeps no state beyond its injected collaborators, and every
 * result is wrapped by ApiResponse.ok.
 */
package com.selrebex.genealogy.web;

import com.selrebex.genealogy.common.ApiResponse;
import com.selrebex.genealogy.dto.MaintenanceNoticeDto;
import com.selrebex.genealogy.dto.MaintenanceNoticeUpdateRequest;
import com.selrebex.genealogy.dto.SystemVersionDto;
import com.selrebex.genealogy.dto.SystemVersionUpdateRequest;
import com.selrebex.genealogy.service.MaintenanceNoticeService;
import com.selrebex.genealogy.service.SystemVersionService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.core.env.Environment;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/app")
@RequiredArgsConstructor
public class AppInfoController {
    private final Environment environment;
    private final MaintenanceNoticeService maintenanceNoticeService;
    private final SystemVersionService systemVersionService;
    private final RequestUserResolver requestUserResolver;

    @GetMapping("/env")
    public ApiResponse<Map<String, Object>> env() {
        // Marks the environment as development when any active profile is "dev" or "local",
        // compared case-insensitively, so active profiles "prod" and "LOCAL" give dev true.
        boolean dev = Arrays.stream(environment.getActiveProfiles())
                .anyMatch(p -> "dev".equalsIgnoreCase(p) || "local".equalsIgnoreCase(p));
        // With no active profile Spring falls back to its default profile, and that case also
        // counts as development, so a run without profiles reports dev tools as shown.
        if (environment.getActiveProfiles().length == 0) {
            dev = true;
        }
        // Reports the active profiles joined by commas, for example "dev,mysql", or the literal
        // "default" when none are active, which matches the fallback just above.
        String profile = environment.getActiveProfiles().length > 0
                ? String.join(",", environment.getActiveProfiles())
                : "default";
        // A LinkedHashMap keeps insertion order, so the JSON fields come out as profile, dev,
        // showDevTools; showDevTools always carries the same value as dev.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("profile", profile);
        body.put("dev", dev);
        body.put("showDevTools", dev);
        return ApiResponse.ok(body);
    }

    /** 维护公告（公开） */
    @GetMapping("/maintenance")
    public ApiResponse<MaintenanceNoticeDto> maintenance() {
        return ApiResponse.ok(maintenanceNoticeService.getPublicView());
    }

    @GetMapping("/maintenance/admin")
    public ApiResponse<MaintenanceNoticeDto> maintenanceAdmin(HttpServletRequest request) {
        // The caller's id is resolved from the request and passed to the service, which builds the
        // admin view of the notice for that user.
        Long userId = requestUserResolver.resolveUserId(request);
        return ApiResponse.ok(maintenanceNoticeService.getAdminView(userId));
    }

    @PutMapping("/maintenance")
    public ApiResponse<MaintenanceNoticeDto> saveMaintenance(
            HttpServletRequest request,
            @Valid @RequestBody MaintenanceNoticeUpdateRequest body) {
        // The validated body is passed whole to the service along with the caller id, and the
        // notice the service returns is sent back to the client.
        Long userId = requestUserResolver.resolveUserId(request);
        return ApiResponse.ok(maintenanceNoticeService.save(userId, body));
    }

    @PostMapping("/maintenance/clear")
    public ApiResponse<MaintenanceNoticeDto> clearMaintenance(HttpServletRequest request) {
        // Clearing takes no body; only the resolved caller id reaches the service.
        Long userId = requestUserResolver.resolveUserId(request);
        return ApiResponse.ok(maintenanceNoticeService.clear(userId));
    }

    /** 系统版本号（公开） */
    @GetMapping("/system-version")
    public ApiResponse<SystemVersionDto> systemVersion() {
        return ApiResponse.ok(systemVersionService.getPublicView());
    }

    @PutMapping("/system-version")
    public ApiResponse<SystemVersionDto> saveSystemVersion(
            HttpServletRequest request,
            @Valid @RequestBody SystemVersionUpdateRequest body) {
        Long userId = requestUserResolver.resolveUserId(request);
        // Only the version string is taken out of the validated request and passed on with the
        // caller id.
        return ApiResponse.ok(systemVersionService.save(userId, body.getVersion()));
    }
}
