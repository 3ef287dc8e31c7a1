/*
 * Checks and fetches the per-user rows that listVisibleForUser in FamFamilyRepository uses to drop
 * a family from that user's list.
 */
package com.selrebex.genealogy.repository;

import com.selrebex.genealogy.entity.IamUserHiddenSampleFamily;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface IamUserHiddenSampleFamilyRepository extends JpaRepository<IamUserHiddenSampleFamily, Long> {

    boolean existsByUserIdAndFamilyId(Long userId, Long familyId);

    Optional<IamUserHiddenSampleFamily> findFirstByUserIdAndFamilyId(Long userId, Long familyId);
}
