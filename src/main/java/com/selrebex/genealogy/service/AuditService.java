/*
 * Write side of the audit log. log drops an event that has no family, belongs to a sample family,
 * or arrives during a read-only request. Otherwise it builds one row from the event plus the user
 * id, client IP and user agent held by AuditRequestContext. The display name and summary are
 * computed at write time and stored on the row. Any exception while saving is logged as a warning
 * and swallowed, so auditing does not fail the caller.
 */
package com.selrebex.genealogy.service;

import com.selrebex.genealogy.audit.AuditEvent;
import com.selrebex.genealogy.audit.AuditModules;
import com.selrebex.genealogy.audit.AuditRequestContext;
import com.selrebex.genealogy.entity.IamUser;
import com.selrebex.genealogy.entity.OpsAuditLog;
import com.selrebex.genealogy.repository.IamUserRepository;
import com.selrebex.genealogy.repository.OpsAuditLogRepository;

import java.time.LocalDateTime;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 操作日志记录服务：同步落库并补齐请求上下文信息。
 *
 * 在业务流程中传入已构建的 {@link AuditEvent}，统一生成摘要与快照字段；
 * 示例家族与只读请求不记录。
 */
@Service
@RequiredArgsConstructor
public class AuditService {

    private static final Logger log = LoggerFactory.getLogger(AuditService.class);

    private final OpsAuditLogRepository auditLogRepository;
    private final IamUserRepository userRepository;
    private final SampleFamilyGuard sampleFamilyGuard;

    /**
     * 记录审计事件。
     *
     * @param event 审计事件
     */
    public void log(AuditEvent event) {
        if (event == null || event.getFamilyId() == null) {
            return;
        }
        if (sampleFamilyGuard.isSampleFamily(event.getFamilyId())) {
            return;
        }
        if (AuditRequestContext.isReadOnly()) {
            return;
        }
        try {
            persistRow(event);
        } catch (Exception ex) {
            log.warn("写入操作日志失败 familyId={}: {}", event.getFamilyId(), ex.getMessage());
        }
    }

    /**
     * 持久化审计日志记录。
     *
     * @param event 审计事件
     */
    private void persistRow(AuditEvent event) {
        // User, IP and agent are read from AuditRequestContext, not from the event, so they are
        // whatever that context holds when log is called.
        Long userId = AuditRequestContext.getUserId();
        String operatorDisplayName = resolveOperatorDisplayName(userId);
        // An explicit summary wins after trimming. A blank one falls back to buildSummary: action
        // X, module label L and entity name N give "X L N".
        String summary = StringUtils.hasText(event.getSummaryZh())
                ? event.getSummaryZh().trim()
                : buildSummary(event);

        OpsAuditLog row = new OpsAuditLog();
        row.setFamilyId(event.getFamilyId());
        row.setUserId(userId);
        row.setModuleCode(event.getModuleCode());
        row.setLineageId(event.getLineageId());
        row.setLineageName(trimToNull(event.getLineageName()));
        row.setAction(event.getAction());
        row.setEntityType(event.getEntityType());
        row.setEntityId(event.getEntityId());
        row.setEntityNameSnapshot(trimToNull(event.getEntityNameSnapshot()));
        row.setOperatorDisplayName(operatorDisplayName);
        row.setSummaryZh(summary);
        row.setPayloadJson(event.getPayloadJson());
        row.setClientIp(trimToNull(AuditRequestContext.getClientIp()));
        row.setUserAgent(trimToNull(AuditRequestContext.getUserAgent()));
        // createdAt comes from the server clock at save time, not from the event.
        row.setCreatedAt(LocalDateTime.now());
        auditLogRepository.save(row);
    }

    /**
     * 根据模块、动作与实体信息生成兜底摘要。
     *
     * @param event 审计事件
     * @return 中文摘要文本
     */
    public static String buildSummary(AuditEvent event) {
        // Without an entity name the summary is just the action and the module label; the entity
        // name is trimmed, while action and label are used as given.
        String moduleLabel = AuditModules.labelOf(event.getModuleCode());
        String target = event.getEntityNameSnapshot();
        if (!StringUtils.hasText(target)) {
            return event.getAction() + " " + moduleLabel;
        }
        return event.getAction() + " " + moduleLabel + " " + target.trim();
    }

    /**
     * 解析操作人展示名（昵称 + 账号）。
     *
     * @param userId 用户 ID
     * @return 展示名，未知用户返回 null
     */
    private String resolveOperatorDisplayName(Long userId) {
        // Null, zero and negative ids skip the lookup, and an id with no matching user also yields
        // null.
        if (userId == null || userId <= 0) {
            return null;
        }
        return userRepository.findById(userId)
                .map(AuditService::formatOperator)
                .orElse(null);
    }

    /**
     * 格式化操作者姓名。
     *
     * @param user 用户
     * @return 规范化后的姓名
     */
    public static String formatOperator(IamUser user) {
        if (user == null) {
            return null;
        }
        String nickname = trimToNull(user.getNickname());
        String account = trimToNull(user.getAccount());
        // When both parts are present the result is "nickname account" with one space. Otherwise
        // it is whichever one is non-blank, or null when both are blank.
        if (nickname != null && account != null) {
            return nickname + " " + account;
        }
        if (nickname != null) {
            return nickname;
        }
        return account;
    }

    /**
     * 去除字符串两端空白，结果为空串时返回 null。
     *
     * @param value 原始字符串
     * @return 清洗后的字符串或 null
     */
    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
