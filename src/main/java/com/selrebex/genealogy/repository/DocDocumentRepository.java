/*
 * Reads documents by directory or family and status, and counts active documents per owner of
 * active, non-sample families.
 */
package com.selrebex.genealogy.repository;

import com.selrebex.genealogy.entity.DocDocument;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface DocDocumentRepository extends JpaRepository<DocDocument, Long> {

    List<DocDocument> findByDirectoryIdAndStatusOrderBySortOrderAsc(Long directoryId, String status);

    List<DocDocument> findByFamilyIdAndStatusOrderBySortOrderAsc(Long familyId, String status);

    /**
     * Counts only documents in the given status. countActiveByOwnerIds below hard-codes 'active',
     * joins families on the scalar familyId, and returns rows of owner id and Long count; an owner
     * with no row has a count of zero.
     */
    long countByDirectoryIdAndStatus(Long directoryId, String status);

    /** 按谱主用户批量统计「有效家谱下｜有效文档」条数，无数据的 user 不返回行。 */
    @Query("""
            SELECT f.ownerUserId, COUNT(d)
            FROM DocDocument d JOIN FamFamily f ON d.familyId = f.id
            WHERE d.status = 'active'
              AND f.status = 'active' AND COALESCE(f.isSample, 0) = 0
              AND f.ownerUserId IN :userIds
            GROUP BY f.ownerUserId
            """)
    List<Object[]> countActiveByOwnerIds(@Param("userIds") Collection<Long> userIds);
}
