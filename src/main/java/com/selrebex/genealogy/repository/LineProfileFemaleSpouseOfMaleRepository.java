/*
 * Counts LineProfileFemaleSpouseOfMale rows whose avatarAssetId equals the given id, with no
 * further filter applied.
 */
package com.selrebex.genealogy.repository;

import com.selrebex.genealogy.entity.LineProfileFemaleSpouseOfMale;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LineProfileFemaleSpouseOfMaleRepository
        extends JpaRepository<LineProfileFemaleSpouseOfMale, Long> {

    long countByAvatarAssetId(Long avatarAssetId);
}
