/*
 * Looks up asset groups under two kinds of ownership: groups tied to a family, and personal groups
 * whose familyId is null and which are keyed by the creating user instead.
 */
package com.selrebex.genealogy.repository;

import com.selrebex.genealogy.entity.DocAssetGroup;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DocAssetGroupRepository extends JpaRepository<DocAssetGroup, Long> {

    /**
     * Ties on sortOrder fall back to id, so the list order is stable between calls.
     */
    List<DocAssetGroup> findByScopeAndFamilyIdOrderBySortOrderAscIdAsc(String scope, Long familyId);

    List<DocAssetGroup> findByScopeAndFamilyIdIsNullAndCreatedByUserIdOrderBySortOrderAscIdAsc(String scope, Long createdByUserId);

    /**
     * If several rows carry the same default flag, one of them is returned with no order given.
     */
    Optional<DocAssetGroup> findFirstByScopeAndFamilyIdAndIsSystemDefault(String scope, Long familyId, Integer isSystemDefault);

    Optional<DocAssetGroup> findFirstByScopeAndFamilyIdIsNullAndCreatedByUserIdAndIsSystemDefault(String scope, Long createdByUserId, Integer isSystemDefault);
}
