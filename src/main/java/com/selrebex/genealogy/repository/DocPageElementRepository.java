/*
 * Reads page elements in stacking order for one page or a whole family, deletes them by page, and
 * finds the elements that use an asset.
 */
package com.selrebex.genealogy.repository;

import com.selrebex.genealogy.entity.DocPageElement;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface DocPageElementRepository extends JpaRepository<DocPageElement, Long> {

    /**
     * Lowest zIndex comes first.
     */
    @Query("SELECT e FROM DocPageElement e WHERE e.pageId = :pageId ORDER BY e.zIndex ASC")
    List<DocPageElement> findByPageIdOrderByZIndexAsc(@Param("pageId") Long pageId);

    /**
     * Elements are grouped page by page, and each page's elements are in zIndex order.
     */
    @Query("SELECT e FROM DocPageElement e WHERE e.familyId = :familyId ORDER BY e.pageId ASC, e.zIndex ASC")
    List<DocPageElement> findByFamilyIdOrderByPageIdAscZIndexAsc(@Param("familyId") Long familyId);

    /**
     * Pending changes are flushed before the delete and the persistence context is cleared after
     * it, so element entities loaded earlier are detached and must be reloaded.
     */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Transactional
    void deleteByPageId(Long pageId);

    /**
     * Same flush and clear behaviour as deleteByPageId, applied to every listed page in one call.
     */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Transactional
    void deleteByPageIdIn(List<Long> pageIds);

    /** 占用该资产的元素数量 */
    long countByAssetId(Long assetId);

    /** 列出占用该资产的元素 */
    List<DocPageElement> findByAssetId(Long assetId);
}
