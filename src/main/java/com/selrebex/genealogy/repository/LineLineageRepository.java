/*
 * Reads, counts and name-checks a family's lineages by status, and counts active lineages per
 * owner of active, non-sample families. Family conditions go through the family association, which
 * is what the Family_Id path in the method names traverses.
 */
package com.selrebex.genealogy.repository;

import com.selrebex.genealogy.entity.LineLineage;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface LineLineageRepository extends JpaRepository<LineLineage, Long> {

    List<LineLineage> findByFamily_IdAndStatusOrderBySortOrderAsc(Long familyId, String status);

    long countByFamily_IdAndStatus(Long familyId, String status);

    boolean existsByFamily_IdAndLineageNameAndStatus(Long familyId, String lineageName, String status);

    /**
     * Runs the same duplicate-name check but skips the row with the given id, so a lineage that
     * keeps its own current name is not reported as a clash.
     */
    boolean existsByFamily_IdAndLineageNameAndStatusAndIdNot(Long familyId, String lineageName, String status, Long id);

    /** 按谱主用户批量统计「有效家谱下｜有效派别」条数，无数据的 user 不返回行。 */
    @Query("""
            SELECT f.ownerUserId, COUNT(l)
            FROM LineLineage l JOIN l.family f
            WHERE l.status = 'active'
              AND f.status = 'active' AND COALESCE(f.isSample, 0) = 0
              AND f.ownerUserId IN :userIds
            GROUP BY f.ownerUserId
            """)
    List<Object[]> countActiveByOwnerIds(@Param("userIds") Collection<Long> userIds);
}
