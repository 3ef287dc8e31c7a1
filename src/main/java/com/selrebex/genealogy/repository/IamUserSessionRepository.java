/*
 * Reads and revokes login sessions and counts recently active users. A session counts as active
 * here when revokedAt is null, expiresAt is strictly after the given now and lastSeenAt is at or
 * after since. The count and the id list apply that same test, so for equal arguments the count
 * equals the size of the list. Revocation stamps only sessions that are still unrevoked, so
 * earlier revokedAt values stay as they were.
 */
package com.selrebex.genealogy.repository;

import com.selrebex.genealogy.entity.IamUserSession;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * The time comes from the now argument, so the results follow the caller's clock and not the
 * database's. A user with two qualifying sessions on different devices is counted once. The revoke
 * update flushes and clears the persistence context, so IamUserSession entities held earlier are
 * stale afterwards.
 */
public interface IamUserSessionRepository extends JpaRepository<IamUserSession, Long> {

    /** 按 token hash 查未撤销的会话，过期判断交给调用方。 */
    Optional<IamUserSession> findByTokenHashAndRevokedAtIsNull(String tokenHash);

    /**
     * 自 {@code since} 起（按 {@code lastSeenAt}）活跃用户数。
     * 同一用户多端会话只算 1 个；只计未撤销且未过期会话。
     */
    @Query("""
            SELECT COUNT(DISTINCT s.userId)
            FROM IamUserSession s
            WHERE s.revokedAt IS NULL
              AND s.expiresAt > :now
              AND s.lastSeenAt >= :since
            """)
    long countDistinctActiveUsers(@Param("now") LocalDateTime now,
                                  @Param("since") LocalDateTime since);

    /**
     * 强制登出：把指定用户所有未撤销会话一次性标记 {@code revokedAt = now}。
     *
     * @return 影响的会话数（0 = 没有未撤销的会话）
     */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Query("""
            UPDATE IamUserSession s
            SET s.revokedAt = :now
            WHERE s.userId = :userId AND s.revokedAt IS NULL
            """)
    int revokeAllActiveByUserId(@Param("userId") Long userId,
                                @Param("now") LocalDateTime now);

    /** 自 {@code since} 起仍活跃的 distinct userId 列表。 */
    @Query("""
            SELECT DISTINCT s.userId
            FROM IamUserSession s
            WHERE s.revokedAt IS NULL
              AND s.expiresAt > :now
              AND s.lastSeenAt >= :since
            """)
    List<Long> findDistinctActiveUserIds(@Param("now") LocalDateTime now,
                                         @Param("since") LocalDateTime since);
}
