/*
 * Spring Data JPA repository for the history rows that the monthly archive job writes.
 */
package com.selrebex.genealogy.repository;

import com.selrebex.genealogy.entity.OpsAuditLogHistory;

import org.springframework.data.jpa.repository.JpaRepository;

public interface OpsAuditLogHistoryRepository extends JpaRepository<OpsAuditLogHistory, Long> {
}
