/*
 * Lists the families an anonymous visitor or a user may see, counts and checks the active
 * non-sample families a user owns, and sets a one-way generated-PDF flag. Non-sample is tested as
 * coalesce(isSample, 0) = 0, so a null isSample counts as non-sample.
 */
package com.selrebex.genealogy.repository;

import com.selrebex.genealogy.entity.FamFamily;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface FamFamilyRepository extends JpaRepository<FamFamily, Long> {

    /**
     * Returns active families that are public or samples. Samples sort first, then by id; a family
     * with a null isSample appears here only when it is public.
     */
    @Query("select f from FamFamily f where f.status = 'active' and (f.visibility = 'public' or f.isSample = 1) order by f.isSample desc, f.id asc")
    List<FamFamily> listVisibleWithoutAuth();

    /**
     * A family is visible when it is active and is public, a sample, owned by the user, or reached
     * through an active membership. A hidden-family row for this user removes it in every case,
     * including families the user owns.
     */
    @Query("select f from FamFamily f where f.status = 'active' and (f.visibility = 'public' or f.isSample = 1 or f.ownerUserId = :userId or exists (select 1 from IamFamilyMembership m where m.familyId = f.id and m.userId = :userId and m.status = 'active')) and not exists (select 1 from IamUserHiddenSampleFamily h where h.familyId = f.id and h.userId = :userId) order by f.isSample desc, f.id asc")
    List<FamFamily> listVisibleForUser(@Param("userId") Long userId);

    /** 当前用户作为 owner 的有效家谱（非 sample）。 */
    @Query("select f from FamFamily f where f.status = 'active' and coalesce(f.isSample, 0) = 0 and f.ownerUserId = :userId order by f.id asc")
    List<FamFamily> listOwnedNonSample(@Param("userId") Long userId);

    /** 当前用户名下同名且有效的非样例家谱是否已存在。 */
    @Query("select count(f) > 0 from FamFamily f where f.status = 'active' and coalesce(f.isSample, 0) = 0 and f.ownerUserId = :userId and f.familyName = :familyName")
    boolean existsOwnedActiveByName(@Param("userId") Long userId,
                                    @Param("familyName") String familyName);

    /** 同一用户名下、同一导入来源的有效家谱数量。 */
    @Query("select count(f) from FamFamily f where f.status = 'active' and coalesce(f.isSample, 0) = 0 and f.ownerUserId = :userId and f.importSourceFamilyId = :sourceFamilyId")
    long countOwnedImportsBySourceFamilyId(@Param("userId") Long userId,
                                           @Param("sourceFamilyId") Long sourceFamilyId);

    /** 当前用户作为 owner 的非 sample 有效家谱数量。 */
    @Query("select count(f) from FamFamily f where f.status = 'active' and coalesce(f.isSample, 0) = 0 and f.ownerUserId = :userId")
    long countOwnedActiveNonSample(@Param("userId") Long userId);

    /** 按谱主用户批量统计「非样例有效家谱」条数，无家谱的 user 不返回行。 */
    @Query("""
            SELECT f.ownerUserId, COUNT(f)
            FROM FamFamily f
            WHERE f.status = 'active' AND COALESCE(f.isSample, 0) = 0
              AND f.ownerUserId IN :userIds
            GROUP BY f.ownerUserId
            """)
    List<Object[]> countOwnedActiveNonSampleByOwnerIds(@Param("userIds") Collection<Long> userIds);

    /**
     * Sets the flag only while it is 0 or null, so the first call for a family returns 1 and every
     * later call returns 0; the return value tells whether this call made the change.
     */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Query("update FamFamily f set f.hasGeneratedHdPdf = 1 where f.id = :familyId and coalesce(f.hasGeneratedHdPdf, 0) = 0")
    int markHasGeneratedHdPdf(@Param("familyId") Long familyId);
}
