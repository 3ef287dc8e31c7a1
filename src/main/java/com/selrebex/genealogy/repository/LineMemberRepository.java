/*
 * Queries lineage members by lineage, family, parent or attachment, and counts members per family
 * owner; JpaSpecificationExecutor adds criteria built at run time. Every list and parent count
 * skips rows whose deletedAt is set, but countByAvatarAssetId does not, so it also counts deleted
 * members.
 */
package com.selrebex.genealogy.repository;

import com.selrebex.genealogy.entity.LineMember;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * The owner counts reach the family through the member's lineage rather than the member's own
 * familyId. A member is counted only when the member, its lineage and its family are all active
 * and the family is not a sample; countActiveByOwnerId returns 0 rather than no row.
 */
public interface LineMemberRepository extends JpaRepository<LineMember, Long>, JpaSpecificationExecutor<LineMember> {

    /**
     * Sorted by parentMemberId and then siblingSort, so siblings come out together in their set
     * order.
     */
    List<LineMember> findByLineage_IdAndDeletedAtIsNullAndRecordStatusOrderByParentMemberIdAscSiblingSortAsc(Long lineageId, String recordStatus);

    List<LineMember> findByFamilyIdAndDeletedAtIsNullAndRecordStatusOrderByIdAsc(Long familyId, String recordStatus);

    /**
     * Ignores recordStatus, unlike the list query above it.
     */
    long countByFamilyIdAndDeletedAtIsNull(Long familyId);

    long countByAvatarAssetId(Long avatarAssetId);

    long countByParentMemberIdAndDeletedAtIsNullAndRecordStatus(Long parentMemberId, String recordStatus);

    List<LineMember> findByAttachedToMemberIdAndDeletedAtIsNullAndRecordStatus(Long attachedToMemberId, String recordStatus);

    List<LineMember> findByParentMemberIdAndDeletedAtIsNullAndRecordStatus(Long parentMemberId, String recordStatus);

    /**
     * Finds a member of the lineage at the given generation that has no parent; if several match,
     * one of them is returned.
     */
    Optional<LineMember> findFirstByLineage_IdAndGenerationNoAndParentMemberIdIsNullAndDeletedAtIsNullAndRecordStatus(
            Long lineageId,
            Integer generationNo,
            String recordStatus);

    /** 按谱主用户批量统计「有效家谱下有效派别下｜未删除成员」条数，无数据的 user 不返回行。 */
    @Query("""
            SELECT f.ownerUserId, COUNT(m)
            FROM LineMember m JOIN m.lineage l JOIN l.family f
            WHERE m.deletedAt IS NULL AND m.recordStatus = 'active'
              AND l.status = 'active'
              AND f.status = 'active' AND COALESCE(f.isSample, 0) = 0
              AND f.ownerUserId IN :userIds
            GROUP BY f.ownerUserId
            """)
    List<Object[]> countActiveByOwnerIds(@Param("userIds") Collection<Long> userIds);

    /** 单个谱主的「有效家谱下有效派别下｜未删除成员」条数。 */
    @Query("""
            SELECT COUNT(m)
            FROM LineMember m JOIN m.lineage l JOIN l.family f
            WHERE m.deletedAt IS NULL AND m.recordStatus = 'active'
              AND l.status = 'active'
              AND f.status = 'active' AND COALESCE(f.isSample, 0) = 0
              AND f.ownerUserId = :userId
            """)
    long countActiveByOwnerId(@Param("userId") Long userId);
}
