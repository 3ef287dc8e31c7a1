/*
 * Spring Data JPA lookups of MdmRefDomain by domain key, either one key at a time or a batch of
 * keys filtered by an active flag value.
 */
package com.selrebex.genealogy.repository;

import com.selrebex.genealogy.entity.MdmRefDomain;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MdmRefDomainRepository extends JpaRepository<MdmRefDomain, Long> {

    List<MdmRefDomain> findByDomainKeyInAndActive(Collection<String> domainKeys, Integer active);

    Optional<MdmRefDomain> findByDomainKey(String domainKey);
}
