/*
 * Spring Data JPA queries over MdmRefCode rows, each belonging to a domain and carrying a code, an
 * active flag and a sort order. Lookups filter either by domain id or by the domain's key, and
 * treat active = 1 as live.
 */
package com.selrebex.genealogy.repository;

import com.selrebex.genealogy.entity.MdmRefCode;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface MdmRefCodeRepository extends JpaRepository<MdmRefCode, Long> {

    List<MdmRefCode> findByDomain_IdAndActiveOrderBySortOrderAsc(Long domainId, Integer active);

    List<MdmRefCode> findByDomain_Id(Long domainId);

    /**
     * Returns every matching id ordered by id, so a caller that takes the first element always
     * gets the same one.
     */
    @Query("""
            SELECT c.id FROM MdmRefCode c
            WHERE c.domain.domainKey = :domainKey AND c.code = :code AND c.active = 1
            ORDER BY c.id
            """)
    List<Long> findActiveIds(@Param("domainKey") String domainKey, @Param("code") String code);

    @Query("""
            SELECT c.id FROM MdmRefCode c
            WHERE c.domain.domainKey = :domainKey AND c.code IN :codes AND c.active = 1
            """)
    List<Long> findActiveIdsByCodes(@Param("domainKey") String domainKey,
                                    @Param("codes") Collection<String> codes);

    /**
     * True only when the id names an active code inside the domain with that key; an inactive id
     * or one from another domain gives false.
     */
    @Query("""
            SELECT COUNT(c) > 0 FROM MdmRefCode c
            WHERE c.domain.domainKey = :domainKey AND c.id = :codeId AND c.active = 1
            """)
    boolean existsActiveInDomain(@Param("domainKey") String domainKey, @Param("codeId") Long codeId);
}
