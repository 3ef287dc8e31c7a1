/*
 * Counts LineProfileMaleDing rows whose avatarAssetId equals the given id, with no further filter.
 */
package com.selrebex.genealogy.repository;

import com.selrebex.genealogy.entity.LineProfileMaleDing;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LineProfileMaleDingRepository extends JpaRepository<LineProfileMaleDing, Long> {

    long countByAvatarAssetId(Long avatarAssetId);
}
