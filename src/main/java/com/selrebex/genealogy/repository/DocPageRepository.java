/*
 * Reads a family's or a document's pages in page order, fetches one page by its index, counts
 * pages per family or per thumbnail asset, and deletes a document's pages.
 */
package com.selrebex.genealogy.repository;

import com.selrebex.genealogy.entity.DocPage;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

public interface DocPageRepository extends JpaRepository<DocPage, Long> {

    long countByFamilyId(Long familyId);

    long countByThumbnailAssetId(Long thumbnailAssetId);

    List<DocPage> findByFamilyIdOrderByDocumentIdAscPageIndexAsc(Long familyId);

    List<DocPage> findByDocumentIdOrderByPageIndexAsc(Long documentId);

    /**
     * Empty when the document has no page at that index.
     */
    Optional<DocPage> findFirstByDocumentIdAndPageIndex(Long documentId, Integer pageIndex);

    /**
     * Flushes before the delete and clears the persistence context after it, so DocPage entities
     * held earlier become detached.
     */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Transactional
    void deleteByDocumentId(Long documentId);
}
