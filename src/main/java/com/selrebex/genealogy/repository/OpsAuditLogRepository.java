/*
 * Read queries over audit log rows: a filtered, paged search scoped to a family and a retention
 * cutoff, a newest-first recent list, the last activity time per user, and the distinct users
 * active since a given time.
 */
package com.selrebex.genealogy.repository;

import com.selrebex.genealogy.entity.OpsAuditLog;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface OpsAuditLogRepository extends JpaRepository<OpsAuditLog, Long> {

    /**
     * Each optional filter is skipped when its parameter is null, and keyword also when it is
     * empty. Keyword matching is a case-insensitive substring test on summary, operator name or
     * module code. The since bound always applies, so dateFrom can only narrow the window: with
     * since on the 1st of one month and dateFrom ten days before it, only rows from that 1st
     * onward come back.
     */
    @Query("""
            SELECT l FROM OpsAuditLog l
            WHERE l.familyId = :familyId
              AND l.createdAt >= :since
              AND (:moduleCode IS NULL OR l.moduleCode = :moduleCode)
              AND (:dateFrom IS NULL OR l.createdAt >= :dateFrom)
              AND (:dateTo IS NULL OR l.createdAt <= :dateTo)
              AND (
                :keyword IS NULL OR :keyword = '' OR
                LOWER(l.summaryZh) LIKE LOWER(CONCAT('%', :keyword, '%')) OR
                LOWER(l.operatorDisplayName) LIKE LOWER(CONCAT('%', :keyword, '%')) OR
                LOWER(l.moduleCode) LIKE LOWER(CONCAT('%', :keyword, '%'))
              )
            ORDER BY l.createdAt DESC
            """)
    Page<OpsAuditLog> search(@Param("familyId") Long familyId,
                             @Param("since") LocalDateTime since,
                             @Param("moduleCode") String moduleCode,
                             @Param("keyword") String keyword,
                             @Param("dateFrom") LocalDateTime dateFrom,
                             @Param("dateTo") LocalDateTime dateTo,
                             Pageable pageable);

    Page<OpsAuditLog> findByFamilyIdAndCreatedAtGreaterThanEqualOrderByCreatedAtDesc(
            Long familyId, LocalDateTime since, Pageable pageable);

    /**
     * Each Object[] holds a user id and that user's newest createdAt; users with no rows are
     * simply absent rather than paired with null.
     */
    @Query("""
            SELECT l.userId, MAX(l.createdAt)
            FROM OpsAuditLog l
            WHERE l.userId IN :userIds
            GROUP BY l.userId
            """)
    List<Object[]> maxCreatedAtByUserIds(@Param("userIds") Collection<Long> userIds);

    @Query("""
            SELECT DISTINCT l.userId
            FROM OpsAuditLog l
            WHERE l.userId IS NOT NULL AND l.createdAt >= :since
            """)
    List<Long> findDistinctUserIdsActiveSince(@Param("since") LocalDateTime since);

    /**
     * Counts the same set that findDistinctUserIdsActiveSince returns, without loading the ids.
     */
    @Query("""
            SELECT COUNT(DISTINCT l.userId)
            FROM OpsAuditLog l
            WHERE l.userId IS NOT NULL AND l.createdAt >= :since
            """)
    long countDistinctUsersActiveSince(@Param("since") LocalDateTime since);
}
