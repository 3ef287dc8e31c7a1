/*
 * Spring Data JPA access to LineProfileSonInLaw rows, plus a count of the rows that reference a
 * given avatar asset id.
 */
package com.selrebex.genealogy.repository;

import com.selrebex.genealogy.entity.LineProfileSonInLaw;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LineProfileSonInLawRepository extends JpaRepository<LineProfileSonInLaw, Long> {

    long countByAvatarAssetId(Long avatarAssetId);
}
