/*
 * Looks up a user's membership in a family with or without a status filter, and loads the
 * memberships in one status for many families at once.
 */
package com.selrebex.genealogy.repository;

import com.selrebex.genealogy.entity.IamFamilyMembership;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface IamFamilyMembershipRepository extends JpaRepository<IamFamilyMembership, Long> {
    Optional<IamFamilyMembership> findFirstByFamilyIdAndUserIdAndStatus(Long familyId, Long userId, String status);

    /**
     * Matches any status, so it also finds a membership that is no longer active.
     */
    Optional<IamFamilyMembership> findFirstByFamilyIdAndUserId(Long familyId, Long userId);

    List<IamFamilyMembership> findByFamilyIdInAndStatus(Collection<Long> familyIds, String status);
}
