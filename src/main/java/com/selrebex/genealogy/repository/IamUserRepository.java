/*
 * Finds users by account or by one of several WeChat ids, pages through users for the ops console,
 * and changes per-user quota counters with single conditional update statements. The search
 * queries share one keyword filter; they differ only in whether they also restrict to a set of
 * ids, exclude accounts, or both. Each guarded quota update puts its limit in the WHERE clause, so
 * the check and the change happen in one statement, and the returned row count tells the caller
 * whether the change applied. Every update flushes pending changes first and clears the
 * persistence context after, so an IamUser loaded earlier holds stale counters and needs
 * reloading.
 */
package com.selrebex.genealogy.repository;

import com.selrebex.genealogy.entity.IamUser;

import java.util.Collection;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * With watermarkPagesRemaining at 5, tryDeductWatermarkPages(id, 3) leaves 2 and returns 1, while
 * pages 6 returns 0 and changes nothing. tryUseOcrFreePages with 8 used, pages 3 and cap 10
 * returns 0, because 11 exceeds 10, so free pages are never partly taken. The refund methods have
 * no guard and return 0 only when no user has the id; refundOcrFreePages stops at 0, so 2 used
 * minus 5 gives 0. In the searches, a null or empty keyword matches every user, matching ignores
 * case, a null nickname is read as empty, and excludedAccounts is compared against the lower-cased
 * account.
 */
public interface IamUserRepository extends JpaRepository<IamUser, Long> {

    /**
     * Matches account and status exactly, so an account that exists only in another status gives
     * empty; findFirstByAccount further down ignores status.
     */
    Optional<IamUser> findFirstByAccountAndStatus(String account, String status);

    /** 按微信 openid 查找用户。 */
    Optional<IamUser> findFirstByWechatOpenid(String wechatOpenid);

    /** 按微信 union id 查找用户。 */
    Optional<IamUser> findFirstByWechatUnionid(String wechatUnionid);

    /** 按小程序 openid 查找用户。 */
    Optional<IamUser> findFirstByWechatMpOpenid(String wechatMpOpenid);

    /** 账号是否存在。 */
    boolean existsByAccount(String account);

    /** 按账号读取用户，不限状态。 */
    Optional<IamUser> findFirstByAccount(String account);

    /** 运营端：用户搜索（账号 / 昵称 LIKE），创建时间倒序。 */
    @Query("""
            SELECT u FROM IamUser u
            WHERE (:keyword IS NULL OR :keyword = ''
              OR LOWER(u.account) LIKE LOWER(CONCAT('%', :keyword, '%'))
              OR LOWER(COALESCE(u.nickname, '')) LIKE LOWER(CONCAT('%', :keyword, '%')))
            ORDER BY u.createdAt DESC
            """)
    Page<IamUser> searchForOps(@Param("keyword") String keyword, Pageable pageable);

    /** 运营端：用户搜索（账号 / 昵称 LIKE），并排除指定账号，创建时间倒序。 */
    @Query("""
            SELECT u FROM IamUser u
            WHERE LOWER(u.account) NOT IN :excludedAccounts
              AND (:keyword IS NULL OR :keyword = ''
                OR LOWER(u.account) LIKE LOWER(CONCAT('%', :keyword, '%'))
                OR LOWER(COALESCE(u.nickname, '')) LIKE LOWER(CONCAT('%', :keyword, '%')))
            ORDER BY u.createdAt DESC
            """)
    Page<IamUser> searchForOpsExcludingAccounts(@Param("excludedAccounts") java.util.Collection<String> excludedAccounts,
                                                @Param("keyword") String keyword,
                                                Pageable pageable);

    /** 运营端：在给定 id 集合中搜索，关键字可空。 */
    @Query("""
            SELECT u FROM IamUser u
            WHERE u.id IN :ids
              AND (:keyword IS NULL OR :keyword = ''
                OR LOWER(u.account) LIKE LOWER(CONCAT('%', :keyword, '%'))
                OR LOWER(COALESCE(u.nickname, '')) LIKE LOWER(CONCAT('%', :keyword, '%')))
            ORDER BY u.createdAt DESC
            """)
    Page<IamUser> searchByIdsForOps(@Param("ids") java.util.Collection<Long> ids,
                                    @Param("keyword") String keyword,
                                    Pageable pageable);

    /** 运营端：在给定 id 集合中搜索，并排除指定账号，关键字可空。 */
    @Query("""
            SELECT u FROM IamUser u
            WHERE u.id IN :ids
              AND LOWER(u.account) NOT IN :excludedAccounts
              AND (:keyword IS NULL OR :keyword = ''
                OR LOWER(u.account) LIKE LOWER(CONCAT('%', :keyword, '%'))
                OR LOWER(COALESCE(u.nickname, '')) LIKE LOWER(CONCAT('%', :keyword, '%')))
            ORDER BY u.createdAt DESC
            """)
    Page<IamUser> searchByIdsForOpsExcludingAccounts(@Param("ids") java.util.Collection<Long> ids,
                                                     @Param("excludedAccounts") java.util.Collection<String> excludedAccounts,
                                                     @Param("keyword") String keyword,
                                                     Pageable pageable);

    /**
     * 扣减水印 pages。原子更新：
     * {@code where id = ? and coalesce(remaining,0) >= ?} 保证不会扣成负数。
     *
     * @return 实际更新行数（余额不足则为 0）
     */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Query("update IamUser u set u.watermarkPagesRemaining = u.watermarkPagesRemaining - :pages "
            + "where u.id = :userId and coalesce(u.watermarkPagesRemaining, 0) >= :pages")
    int tryDeductWatermarkPages(@Param("userId") Long userId, @Param("pages") int pages);

    /** 返还水印 pages。 */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Query("update IamUser u set u.watermarkPagesRemaining = coalesce(u.watermarkPagesRemaining, 0) + :pages "
            + "where u.id = :userId")
    int refundWatermarkPages(@Param("userId") Long userId, @Param("pages") int pages);

    /**
     * 免费手机预览：原子 {@code used += 1} 受 {@code used < cap} 守护。
     *
     * @return 1 = 成功占坑；0 = 已用满
     */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Query("update IamUser u set u.freePreviewUsed = coalesce(u.freePreviewUsed, 0) + 1 "
            + "where u.id = :userId and coalesce(u.freePreviewUsed, 0) < :cap")
    int tryIncrementFreePreviewUsed(@Param("userId") Long userId, @Param("cap") int cap);

    /**
     * 免费纸质校对下载：原子 {@code used += 1} 受 {@code used < cap} 守护。
     *
     * @return 1 = 成功占坑；0 = 已用满
     */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Query("update IamUser u set u.freeProofDownloadUsed = coalesce(u.freeProofDownloadUsed, 0) + 1 "
            + "where u.id = :userId and coalesce(u.freeProofDownloadUsed, 0) < :cap")
    int tryIncrementFreeProofDownloadUsed(@Param("userId") Long userId, @Param("cap") int cap);

    // ------------------------------------------------------------
    //                    AI OCR 用量原子操作
    // ------------------------------------------------------------

    /**
     * 免费 OCR 扣减：原子 {@code used += pages} 受 {@code used + pages <= cap} 守护。
     *
     * @return 1 = 成功占住 {@code pages} 个免费页；0 = 超过上限
     */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Query("update IamUser u set u.ocrFreePagesUsed = coalesce(u.ocrFreePagesUsed, 0) + :pages "
            + "where u.id = :userId and coalesce(u.ocrFreePagesUsed, 0) + :pages <= :cap")
    int tryUseOcrFreePages(@Param("userId") Long userId, @Param("pages") int pages, @Param("cap") int cap);

    /**
     * 付费 OCR 扣减：和水印页同模式。
     *
     * @return 1 = 成功扣减；0 = 余额不足
     */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Query("update IamUser u set u.ocrPagesRemaining = u.ocrPagesRemaining - :pages "
            + "where u.id = :userId and coalesce(u.ocrPagesRemaining, 0) >= :pages")
    int tryDeductOcrPages(@Param("userId") Long userId, @Param("pages") int pages);

    /** 付费 OCR 返还。 */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Query("update IamUser u set u.ocrPagesRemaining = coalesce(u.ocrPagesRemaining, 0) + :pages "
            + "where u.id = :userId")
    int refundOcrPages(@Param("userId") Long userId, @Param("pages") int pages);

    /** 免费 OCR 返还：已用量扣减后不低于 0。 */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Query("update IamUser u set u.ocrFreePagesUsed = case "
            + "when coalesce(u.ocrFreePagesUsed, 0) - :pages < 0 then 0 "
            + "else coalesce(u.ocrFreePagesUsed, 0) - :pages end "
            + "where u.id = :userId")
    int refundOcrFreePages(@Param("userId") Long userId, @Param("pages") int pages);
}
