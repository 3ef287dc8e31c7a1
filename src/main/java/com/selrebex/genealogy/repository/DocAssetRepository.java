/*
 * Reads assets by group or by scope and family, and resolves a single asset from its scope and
 * catalog key.
 */
package com.selrebex.genealogy.repository;

import com.selrebex.genealogy.entity.DocAsset;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DocAssetRepository extends JpaRepository<DocAsset, Long> {

    List<DocAsset> findByGroupIdOrderByIdAsc(Long groupId);

    List<DocAsset> findByScopeAndFamilyId(String scope, Long familyId);

    /**
     * Several rows may share a key; in that case one unspecified row comes back.
     */
    Optional<DocAsset> findFirstByScopeAndCatalogKey(String scope, String catalogKey);
}
