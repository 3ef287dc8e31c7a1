/*
 * Reads a family's generation names in generation order and fetches a single one by id or by
 * generation number, always within a family.
 */
package com.selrebex.genealogy.repository;

import com.selrebex.genealogy.entity.FamFamilyGenerationName;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FamFamilyGenerationNameRepository extends JpaRepository<FamFamilyGenerationName, Long> {

    List<FamFamilyGenerationName> findByFamilyIdOrderByGenerationNoAsc(Long familyId);

    /**
     * Empty when the id exists but belongs to another family.
     */
    Optional<FamFamilyGenerationName> findByIdAndFamilyId(Long id, Long familyId);

    Optional<FamFamilyGenerationName> findByFamilyIdAndGenerationNo(Long familyId, Integer generationNo);
}
