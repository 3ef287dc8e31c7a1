/*
 * Queries a family's directories by status to list them in sort order, check for a duplicate name
 * and count them.
 */
package com.selrebex.genealogy.repository;

import com.selrebex.genealogy.entity.DocDirectory;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DocDirectoryRepository extends JpaRepository<DocDirectory, Long> {

    List<DocDirectory> findByFamilyIdAndStatusOrderBySortOrderAsc(Long familyId, String status);

    /**
     * The name comparison is exact, so a directory with the same name in another status is not
     * seen.
     */
    boolean existsByFamilyIdAndDirectoryNameAndStatus(Long familyId, String directoryName, String status);

    long countByFamilyIdAndStatus(Long familyId, String status);
}
