/*
 * Keeps one site-wide version string in the app settings table under a single key and always
 * returns it in display form with an uppercase "V" prefix. save checks that the caller is a
 * platform admin, then validates the trimmed input and strips one leading V or v. It then creates
 * or updates the setting row with the time and operator. getPublicView reads the row back and
 * falls back to the default when the row is missing or blank.
 */
package com.selrebex.genealogy.service;

import com.selrebex.genealogy.dto.SystemVersionDto;
import com.selrebex.genealogy.entity.IamUser;
import com.selrebex.genealogy.entity.OpsAppSetting;
import com.selrebex.genealogy.repository.IamUserRepository;
import com.selrebex.genealogy.repository.OpsAppSettingRepository;

import java.time.LocalDateTime;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * 读取与保存全站展示「系统版本号」（设置项 {@code system.version}）。仅平台管理员可写。
 */
@Service
@RequiredArgsConstructor
public class SystemVersionService {

    public static final String KEY_SYSTEM_VERSION = "system.version";
    /**
     * Stored without a prefix; shown as "V1.0.0".
     */
    public static final String DEFAULT_VERSION = "1.0.0";

    /** 允许 1~4 段数字，可选 V/v 前缀、附加标识（如 1.0.2、V1.0.2、1.0.2-beta） */
    private static final Pattern VERSION_PATTERN = Pattern.compile(
            "^[Vv]?\\d{1,3}(\\.\\d{1,3}){0,3}([._-][A-Za-z0-9._-]{1,32})?$");

    private final OpsAppSettingRepository opsAppSettingRepository;
    private final IamUserRepository iamUserRepository;

    @Transactional(readOnly = true)
    public SystemVersionDto getPublicView() {
        OpsAppSetting row = opsAppSettingRepository.findById(KEY_SYSTEM_VERSION).orElse(null);
        // A missing or blank setting shows the default (display form) with a null updatedAt.
        if (row == null || !StringUtils.hasText(row.getSettingValue())) {
            return SystemVersionDto.builder()
                    .version(normalizeDisplay(null))
                    .updatedAt(null)
                    .build();
        }
        return SystemVersionDto.builder()
                .version(normalizeDisplay(row.getSettingValue()))
                .updatedAt(row.getUpdatedAt())
                .build();
    }

    @Transactional
    public SystemVersionDto save(Long operatorUserId, String rawVersion) {
        // The permission check runs before validation, so a non-admin gets the permission error
        // even for malformed input.
        requirePlatformAdmin(operatorUserId);
        String version = normalizeInput(rawVersion);
        // For example, "1.0.2-beta" and "V1.0.2" pass, while "1.0.0.0.0" fails because it has five
        // numeric segments.
        if (!VERSION_PATTERN.matcher(version).matches()) {
            throw new IllegalArgumentException("系统版本号格式无效，示例：1.0.2 或 V1.0.2");
        }
        // Exactly one prefix letter is removed, so "V1.0.2" is stored as "1.0.2".
        String stored = version.startsWith("V") || version.startsWith("v")
                ? version.substring(1)
                : version;
        // Creates the row on first save, so this acts as an upsert keyed by the setting key.
        OpsAppSetting row = opsAppSettingRepository.findById(KEY_SYSTEM_VERSION).orElseGet(() -> {
            OpsAppSetting created = new OpsAppSetting();
            created.setSettingKey(KEY_SYSTEM_VERSION);
            return created;
        });
        row.setSettingValue(stored);
        row.setUpdatedAt(LocalDateTime.now());
        row.setUpdatedBy(operatorUserId);
        opsAppSettingRepository.save(row);
        return SystemVersionDto.builder()
                .version(normalizeDisplay(stored))
                .updatedAt(row.getUpdatedAt())
                .build();
    }

    private void requirePlatformAdmin(Long userId) {
        // An unknown user raises IllegalStateException, while a known non-admin raises
        // IllegalArgumentException.
        IamUser user = iamUserRepository.findById(userId)
                .orElseThrow(() -> new IllegalStateException("未登录或用户不存在"));
        if (!PlatformAdminAccounts.isPlatformAdmin(user.getAccount())) {
            throw new IllegalArgumentException("无权限修改系统版本号");
        }
    }

    private static String normalizeInput(String raw) {
        return raw == null ? "" : raw.trim();
    }

    private static String normalizeDisplay(String stored) {
        // Null or blank falls back to the default. Any leading V or v is replaced by "V", so
        // "v1.0.2" and "1.0.2" both become "V1.0.2".
        String v = stored == null ? DEFAULT_VERSION : stored.trim();
        if (v.isEmpty()) {
            v = DEFAULT_VERSION;
        }
        if (!v.startsWith("V") && !v.startsWith("v")) {
            return "V" + v;
        }
        return "V" + v.substring(1);
    }
}
