/*
 * Counts LineProfileFemaleBioDaughter rows whose avatarAssetId equals the given id, with no
 * further filter applied.
 */
package com.selrebex.genealogy.repository;

import com.selrebex.genealogy.entity.LineProfileFemaleBioDaughter;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LineProfileFemaleBioDaughterRepository
        extends JpaRepository<LineProfileFemaleBioDaughter, Long> {

    long countByAvatarAssetId(Long avatarAssetId);
}
