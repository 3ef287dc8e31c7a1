/*
 * Read side of the audit log for one family. Both listing methods first require that the family
 * exists and is active, is not a sample, and that the caller is its owner or an active member.
 * They then query only rows created since the retention cutoff. listLogs normalises paging,
 * filters and dates before a filtered search, while listRecent takes the newest few rows. The
 * static cutoff method is also used by the archive job.
 */
package com.selrebex.genealogy.service;

import com.selrebex.genealogy.audit.AuditModules;
import com.selrebex.genealogy.dto.AuditLogPageDto;
import com.selrebex.genealogy.dto.AuditLogRowDto;
import com.selrebex.genealogy.entity.FamFamily;
import com.selrebex.genealogy.entity.OpsAuditLog;
import com.selrebex.genealogy.repository.FamFamilyRepository;
import com.selrebex.genealogy.repository.IamFamilyMembershipRepository;
import com.selrebex.genealogy.repository.OpsAuditLogRepository;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 操作日志查询服务：分页检索与最近记录展示。
 *
 * 支持关键字、模块与时间范围筛选。
 */
@Service
@RequiredArgsConstructor
public class AuditLogQueryService {

    /** 默认分页大小 */
    private static final int DEFAULT_PAGE_SIZE = 20;

    /** 最大分页大小 */
    private static final int MAX_PAGE_SIZE = 100;

    /** 审计日志保留月数 */
    private static final int RETENTION_MONTHS = 3;

    private final OpsAuditLogRepository auditLogRepository;
    private final FamFamilyRepository famFamilyRepository;
    private final IamFamilyMembershipRepository membershipRepository;

    /**
     * 分页查询审计日志。
     *
     * @param familyId 家族 ID
     * @param userId 当前用户 ID
     * @param moduleCode 模块编码筛选
     * @param keyword 关键字筛选
     * @param dateFrom 起始日期
     * @param dateTo 结束日期
     * @param page 页码（从 1 开始）
     * @param size 每页数量
     * @return 分页后的审计日志结果
     */
    public AuditLogPageDto listLogs(Long familyId,
                                    Long userId,
                                    String moduleCode,
                                    String keyword,
                                    LocalDate dateFrom,
                                    LocalDate dateTo,
                                    Integer page,
                                    Integer size) {
        FamFamily family = requireAuditAccess(familyId, userId);
        LocalDateTime since = retentionSince();
        // Out-of-range paging falls back instead of failing: page 0 becomes 1, a null or zero size
        // becomes 20, and a size of 500 is capped at 100.
        int resolvedPage = page == null || page < 1 ? 1 : page;
        int resolvedSize = size == null || size < 1 ? DEFAULT_PAGE_SIZE : Math.min(size, MAX_PAGE_SIZE);
        String resolvedModule = StringUtils.hasText(moduleCode) ? moduleCode.trim() : null;
        String resolvedKeyword = StringUtils.hasText(keyword) ? keyword.trim() : null;
        // A keyword that exactly equals a known Chinese module name is replaced by that module's
        // code before the search; any other keyword is passed through as typed.
        String moduleKeyword = resolveModuleKeyword(resolvedKeyword);
        LocalDateTime from = dateFrom == null ? null : dateFrom.atStartOfDay();
        // The end date is inclusive, because it becomes 23:59:59.999999999 of that day, so rows
        // from the whole day match.
        LocalDateTime to = dateTo == null ? null : dateTo.atTime(LocalTime.MAX);

        // Passes the mapped module code instead of the raw keyword when a mapping exists. Spring
        // Data pages are zero-based, so page 1 becomes PageRequest index 0.
        Page<OpsAuditLog> result = auditLogRepository.search(
                family.getId(),
                since,
                resolvedModule,
                moduleKeyword != null ? moduleKeyword : resolvedKeyword,
                from,
                to,
                PageRequest.of(resolvedPage - 1, resolvedSize));

        return AuditLogPageDto.builder()
                .items(result.getContent().stream().map(this::toRow).collect(Collectors.toList()))
                .page(resolvedPage)
                .size(resolvedSize)
                .total(result.getTotalElements())
                .totalPages(result.getTotalPages())
                .build();
    }

    /**
     * 查询最近操作日志。
     *
     * @param familyId 家族 ID
     * @param userId 当前用户 ID
     * @param limit 条数限制（默认 5，最大 20）
     * @return 最近操作日志列表
     */
    public List<AuditLogRowDto> listRecent(Long familyId, Long userId, Integer limit) {
        requireAuditAccess(familyId, userId);
        // A zero or negative limit is treated like null and gives 5 rows, not an empty list.
        int resolvedLimit = limit == null || limit < 1 ? 5 : Math.min(limit, 20);
        Page<OpsAuditLog> result = auditLogRepository
                .findByFamilyIdAndCreatedAtGreaterThanEqualOrderByCreatedAtDesc(
                        familyId, retentionSince(), PageRequest.of(0, resolvedLimit));
        return result.getContent().stream().map(this::toRow).collect(Collectors.toList());
    }

    /**
     * 计算审计日志保留起始时间。
     *
     * @return “近 3 个月”起始时间戳
     */
    public static LocalDateTime retentionSince() {
        // The cutoff is counted from the first day of the current month, not from today. On any
        // day of the 6th month it returns midnight on the 1st of the 3rd month: three whole months
        // plus the current month to date.
        LocalDate firstDayOfCurrentMonth = LocalDate.now().withDayOfMonth(1);
        return firstDayOfCurrentMonth.minusMonths(RETENTION_MONTHS).atStartOfDay();
    }

    /**
     * 校验访问权限与示例家族限制。
     *
     * @param familyId 家族 ID
     * @param userId 当前用户 ID
     * @return 家族实体
     */
    private FamFamily requireAuditAccess(Long familyId, Long userId) {
        if (familyId == null) {
            throw new IllegalArgumentException("familyId 不能为空");
        }
        // A missing family and an inactive one raise the same error, so callers cannot tell them
        // apart.
        FamFamily family = famFamilyRepository.findById(familyId)
                .filter(f -> "active".equals(f.getStatus()))
                .orElseThrow(() -> new IllegalArgumentException("家族不存在"));
        // isSample is an Integer, and Integer.valueOf(1).equals avoids unboxing, so a null value
        // counts as not a sample.
        if (Integer.valueOf(1).equals(family.getIsSample())) {
            throw new IllegalArgumentException("示例家族无操作日志");
        }
        if (!canViewAuditLogs(family, userId)) {
            throw new IllegalArgumentException("无权查看该家族操作日志");
        }
        return family;
    }

    /**
     * 判断当前用户是否具备查看审计日志权限。
     *
     * @param family 家族实体
     * @param userId 当前用户 ID
     * @return 是否允许查看
     */
    private boolean canViewAuditLogs(FamFamily family, Long userId) {
        // A null, zero or negative user id is refused before any lookup.
        if (userId == null || userId <= 0) {
            return false;
        }
        // The owner passes without a membership row; everyone else needs an active membership in
        // this family.
        if (userId.equals(family.getOwnerUserId())) {
            return true;
        }
        return membershipRepository
                .findFirstByFamilyIdAndUserIdAndStatus(family.getId(), userId, "active")
                .isPresent();
    }

    /**
     * 将关键字映射为模块编码，便于按模块筛选。
     *
     * @param keyword 中文关键字
     * @return 模块编码
     */
    private static String resolveModuleKeyword(String keyword) {
        if (!StringUtils.hasText(keyword)) {
            return null;
        }
        // Matching is exact on the trimmed keyword, so a longer phrase that merely contains a
        // module name stays unmapped.
        return switch (keyword) {
            case "家族" -> AuditModules.FAMILY;
            case "世系" -> AuditModules.LINEAGE;
            // The shared arm branches again: “谱书” yields BOOK and “族丁” falls through to MEMBER, so
            // the two keywords map to different modules.
            case "族丁", "谱书" -> {
                if ("谱书".equals(keyword)) {
                    yield AuditModules.BOOK;
                }
                yield AuditModules.MEMBER;
            }
            case "文献" -> AuditModules.DOCUMENT;
            case "协作" -> AuditModules.COLLABORATOR;
            case "资源" -> AuditModules.ASSET;
            case "教程" -> AuditModules.TUTORIAL;
            default -> null;
        };
    }

    /**
     * 将审计日志实体转换为前端展示 DTO。
     *
     * @param log 审计日志实体
     * @return 行 DTO
     */
    private AuditLogRowDto toRow(OpsAuditLog log) {
        // entityDeleted is true only when the logged action equals the delete label; it does not
        // check whether the entity still exists.
        boolean deleted = "删除".equals(log.getAction());
        return AuditLogRowDto.builder()
                .id(log.getId())
                .createdAt(log.getCreatedAt())
                .operatorDisplayName(log.getOperatorDisplayName())
                .moduleCode(log.getModuleCode())
                .moduleLabel(AuditModules.labelOf(log.getModuleCode()))
                .summaryZh(log.getSummaryZh())
                .entityNameSnapshot(log.getEntityNameSnapshot())
                .action(log.getAction())
                .lineageId(log.getLineageId())
                .lineageName(log.getLineageName())
                .entityDeleted(deleted)
                .build();
    }
}
