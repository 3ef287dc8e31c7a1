/*
 * Manages a single maintenance notice: a planned downtime start, a lead time in minutes and an
 * optional message. The notice is stored as JSON in a file and cached in memory. The cache is
 * filled at startup and replaced by every save or clear, and reads go to disk only when it is
 * empty. Save, clear and the admin view first require a platform admin, while the public view does
 * not. Each read turns the stored state into a view whose phase and countdown are worked out
 * against the current time in a fixed zone.
 */
package com.selrebex.genealogy.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.selrebex.genealogy.config.MaintenanceProperties;
import com.selrebex.genealogy.dto.MaintenanceNoticeDto;
import com.selrebex.genealogy.dto.MaintenanceNoticeState;
import com.selrebex.genealogy.dto.MaintenanceNoticeUpdateRequest;
import com.selrebex.genealogy.entity.IamUser;
import com.selrebex.genealogy.repository.IamUserRepository;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class MaintenanceNoticeService {

    private static final Logger log = LoggerFactory.getLogger(MaintenanceNoticeService.class);

    /**
     * Every now() call uses this zone, so stored start times are read as local times in it.
     */
    private static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    private static final DateTimeFormatter DISPLAY = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    /**
     * Formats the start time and server time in the view, and parses 19-character input.
     */
    private static final DateTimeFormatter ISO_LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private final MaintenanceProperties props;
    private final IamUserRepository userRepository;
    private final ObjectMapper mapper;
    /**
     * Written only inside the synchronized reload and persist methods; readers take the reference
     * without locking.
     */
    private final AtomicReference<MaintenanceNoticeState> cache = new AtomicReference<>();

    public MaintenanceNoticeService(MaintenanceProperties props, IamUserRepository userRepository) {
        this.props = props;
        this.userRepository = userRepository;
        // JavaTimeModule with timestamps disabled stores LocalDateTime fields as ISO strings
        // instead of numeric arrays.
        this.mapper = new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }

    /**
     * A missing or unreadable file at startup yields a cached disabled default rather than a
     * startup failure.
     */
    @PostConstruct
    void loadOnStartup() {
        reloadFromDisk();
    }

    /** 对外读取公告视图 */
    public MaintenanceNoticeDto getPublicView() {
        return toDto(currentState());
    }

    /** 平台管理员读取配置（与 public 视图字段一致） */
    public MaintenanceNoticeDto getAdminView(Long operatorUserId) {
        requirePlatformAdmin(operatorUserId);
        return toDto(currentState());
    }

    public MaintenanceNoticeDto save(Long operatorUserId, MaintenanceNoticeUpdateRequest req) {
        requirePlatformAdmin(operatorUserId);
        if (req == null) {
            throw new IllegalArgumentException("请求体不能为空");
        }
        LocalDateTime startAt = parseStartAt(req.getStartAt());
        // A null, zero or negative lead time becomes 5 minutes, and anything above 1440 is
        // rejected: 90 is kept, 2000 fails.
        int minutes = req.getNoticeMinutesBefore() == null || req.getNoticeMinutesBefore() <= 0
                ? 5
                : req.getNoticeMinutesBefore();
        if (minutes > 24 * 60) {
            throw new IllegalArgumentException("提前通告最多 1440 分钟");
        }
        String message = req.getMessage() == null ? "" : req.getMessage().trim();
        // The limit applies after trimming, so surrounding whitespace does not count toward the
        // 500 characters.
        if (message.length() > 500) {
            throw new IllegalArgumentException("自定义文案最多 500 字");
        }
        MaintenanceNoticeState next = MaintenanceNoticeState.builder()
                .enabled(req.isEnabled())
                .startAt(startAt)
                .noticeMinutesBefore(minutes)
                .message(message)
                .updatedAt(LocalDateTime.now(ZONE))
                .build();
        // The file is written before the cache is replaced. If writing fails, the exception
        // propagates and the cache keeps the previous state.
        persist(next);
        log.info("Maintenance notice saved by userId={}: enabled={}, startAt={}, noticeMinutesBefore={}",
                operatorUserId, next.isEnabled(), next.getStartAt(), next.getNoticeMinutesBefore());
        return toDto(next);
    }

    public MaintenanceNoticeDto clear(Long operatorUserId) {
        requirePlatformAdmin(operatorUserId);
        MaintenanceNoticeState current = currentState();
        // Only the enabled flag is switched off. The start time and message are kept, and a
        // non-positive lead time is reset to 5.
        MaintenanceNoticeState next = MaintenanceNoticeState.builder()
                .enabled(false)
                .startAt(current.getStartAt())
                .noticeMinutesBefore(current.getNoticeMinutesBefore() > 0 ? current.getNoticeMinutesBefore() : 5)
                .message(current.getMessage() == null ? "" : current.getMessage())
                .updatedAt(LocalDateTime.now(ZONE))
                .build();
        persist(next);
        log.info("Maintenance notice cleared by userId={}", operatorUserId);
        return toDto(next);
    }

    /**
     * Two threads finding an empty cache may both reload, but reloadFromDisk is synchronized, so
     * they run one after another.
     */
    private MaintenanceNoticeState currentState() {
        MaintenanceNoticeState cached = cache.get();
        if (cached != null) {
            return cached;
        }
        return reloadFromDisk();
    }

    private synchronized MaintenanceNoticeState reloadFromDisk() {
        Path path = resolvePath();
        // A missing file is not an error: the disabled default is cached, so later reads skip the
        // disk.
        if (!Files.isRegularFile(path)) {
            MaintenanceNoticeState empty = MaintenanceNoticeState.builder()
                    .enabled(false)
                    .noticeMinutesBefore(5)
                    .message("")
                    .build();
            cache.set(empty);
            return empty;
        }
        try {
            MaintenanceNoticeState loaded = mapper.readValue(path.toFile(), MaintenanceNoticeState.class);
            if (loaded == null) {
                loaded = MaintenanceNoticeState.builder().enabled(false).noticeMinutesBefore(5).build();
            }
            // A zero or negative lead time in the file is replaced by 5 in the cached copy only;
            // the file is unchanged.
            if (loaded.getNoticeMinutesBefore() <= 0) {
                loaded.setNoticeMinutesBefore(5);
            }
            cache.set(loaded);
            return loaded;
        } catch (IOException e) {
            // A read or parse failure is logged and replaced by a disabled default, so callers
            // never see the exception; the file stays as it is until the next persist overwrites
            // it.
            log.warn("Failed to read maintenance notice file {}: {}", path, e.getMessage());
            MaintenanceNoticeState empty = MaintenanceNoticeState.builder().enabled(false).noticeMinutesBefore(5).build();
            cache.set(empty);
            return empty;
        }
    }

    private synchronized void persist(MaintenanceNoticeState state) {
        Path path = resolvePath();
        try {
            Path parent = path.getParent();
            if (parent != null) {
                // Missing parent directories are created before the write.
                Files.createDirectories(parent);
            }
            mapper.writerWithDefaultPrettyPrinter().writeValue(path.toFile(), state);
            cache.set(state);
        } catch (IOException e) {
            throw new IllegalStateException("保存维护公告失败：" + e.getMessage(), e);
        }
    }

    private Path resolvePath() {
        // A null setting uses the default path. A relative path resolves against the process
        // working directory.
        String raw = props.getFile() == null ? "data/maintenance-notice.json" : props.getFile().trim();
        return Path.of(raw).toAbsolutePath().normalize();
    }

    private MaintenanceNoticeDto toDto(MaintenanceNoticeState state) {
        LocalDateTime now = LocalDateTime.now(ZONE);
        // A notice with no start time is treated as disabled even if its flag is on.
        boolean enabled = state != null && state.isEnabled() && state.getStartAt() != null;
        int noticeMinutes = state == null || state.getNoticeMinutesBefore() <= 0 ? 5 : state.getNoticeMinutesBefore();
        String startAtStr = state == null || state.getStartAt() == null
                ? null
                : state.getStartAt().format(ISO_LOCAL);

        String phase = "IDLE";
        boolean visible = false;
        long secondsUntilStart = 0L;
        // Example: a start of 10:00 with 5 minutes' lead opens the notice window at 09:55. At
        // 09:50 the phase is IDLE with 600 seconds left, at 09:57 it is NOTICE with 180, and from
        // 10:00 on it is EXPIRED with 0. Only NOTICE is visible.
        if (enabled) {
            LocalDateTime start = state.getStartAt();
            LocalDateTime noticeFrom = start.minusMinutes(noticeMinutes);
            if (now.isBefore(noticeFrom)) {
                phase = "IDLE";
                visible = false;
                secondsUntilStart = Math.max(0, Duration.between(now, start).getSeconds());
            } else if (now.isBefore(start)) {
                phase = "NOTICE";
                visible = true;
                secondsUntilStart = Math.max(0, Duration.between(now, start).getSeconds());
            } else {
                phase = "EXPIRED";
                visible = false;
                secondsUntilStart = 0;
            }
        }

        // message is the custom text when present and generated text otherwise, while
        // customMessage carries only the trimmed custom text, or an empty string.
        String message = buildMessage(state, phase, enabled);
        String custom = state == null || !StringUtils.hasText(state.getMessage())
                ? ""
                : state.getMessage().trim();
        return MaintenanceNoticeDto.builder()
                .enabled(enabled)
                .visible(visible)
                .phase(phase)
                .startAt(startAtStr)
                .noticeMinutesBefore(noticeMinutes)
                .message(message)
                .customMessage(custom)
                .secondsUntilStart(secondsUntilStart)
                .serverTime(now.format(ISO_LOCAL))
                .build();
    }

    private String buildMessage(MaintenanceNoticeState state, String phase, boolean enabled) {
        if (state != null && StringUtils.hasText(state.getMessage())) {
            return state.getMessage().trim();
        }
        // Custom text was already returned above, even for a disabled notice; generated text needs
        // an enabled notice with a start time.
        if (!enabled || state == null || state.getStartAt() == null) {
            return "";
        }
        String when = state.getStartAt().format(DISPLAY);
        if ("EXPIRED".equals(phase)) {
            return "维护公告已过期（计划停机时间 " + when + "），不再向用户展示。";
        }
        return "系统将于 " + when + " 进行版本更新维护，预计短暂中断。请提前保存正在编辑的内容。";
    }

    private LocalDateTime parseStartAt(String raw) {
        if (!StringUtils.hasText(raw)) {
            throw new IllegalArgumentException("请填写停机开始时间");
        }
        String value = raw.trim();
        try {
            // 支持不带秒的 yyyy-MM-ddTHH:mm
            if (value.length() == 16) {
                return LocalDateTime.parse(value, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"));
            }
            // Input is routed by length: 16 characters use the minute pattern and 19 the seconds
            // pattern. Any parse failure becomes IllegalArgumentException.
            if (value.length() == 19) {
                return LocalDateTime.parse(value, ISO_LOCAL);
            }
            // Other lengths go to the default ISO local date-time parser, which accepts fractional
            // seconds but not a zone offset.
            return LocalDateTime.parse(value);
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("停机时间格式不正确，请使用 yyyy-MM-ddTHH:mm");
        }
    }

    /**
     * A missing or non-positive id is treated as not logged in. An unknown user and a non-admin
     * account are rejected with different exception types.
     */
    private void requirePlatformAdmin(Long userId) {
        if (userId == null || userId <= 0) {
            throw new IllegalArgumentException("请先登录");
        }
        IamUser user = userRepository.findById(userId)
                .orElseThrow(() -> new IllegalArgumentException("用户不存在"));
        if (!PlatformAdminAccounts.isPlatformAdmin(user.getAccount())) {
            throw new IllegalStateException("无权限管理维护公告");
        }
    }
}
