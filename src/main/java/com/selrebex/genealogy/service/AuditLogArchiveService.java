/*
 * A monthly scheduled job moves audit rows older than the query service's retention cutoff into
 * the history table. It reads up to 5000 expired rows, lowest id first. For each row it copies
 * every field into a history entity with the same id, saves it and deletes the original. All of
 * this runs in one transaction, so an exception rolls back both the inserts and the deletes.
 */
package com.selrebex.genealogy.service;

import com.selrebex.genealogy.entity.OpsAuditLog;
import com.selrebex.genealogy.entity.OpsAuditLogHistory;
import com.selrebex.genealogy.repository.OpsAuditLogHistoryRepository;
import com.selrebex.genealogy.repository.OpsAuditLogRepository;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.time.LocalDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class AuditLogArchiveService {

    private static final Logger log = LoggerFactory.getLogger(AuditLogArchiveService.class);

    private final OpsAuditLogRepository auditLogRepository;
    private final OpsAuditLogHistoryRepository historyRepository;
    @PersistenceContext
    private EntityManager entityManager;

    /** 每月 1 日凌晨 2:30 执行 */
    @Scheduled(cron = "0 30 2 1 * *")
    @Transactional
    public void archiveExpiredLogs() {
        // Uses the same cutoff that hides rows from the queries, so only rows users can no longer
        // see are archived.
        LocalDateTime cutoff = AuditLogQueryService.retentionSince();
        // At most 5000 rows move per run, and the job fires once a month, so any larger backlog
        // waits for later runs.
        List<OpsAuditLog> expired = entityManager.createQuery(
                        "SELECT l FROM OpsAuditLog l WHERE l.createdAt < :cutoff ORDER BY l.id ASC",
                        OpsAuditLog.class)
                .setParameter("cutoff", cutoff)
                .setMaxResults(5000)
                .getResultList();

        if (expired.isEmpty()) {
            return;
        }

        // One timestamp is shared by the whole batch, so every row archived in this run gets the
        // same archivedAt.
        LocalDateTime archivedAt = LocalDateTime.now();
        for (OpsAuditLog row : expired) {
            OpsAuditLogHistory history = new OpsAuditLogHistory();
            // Copying the id keeps each archived row identifiable by the id it had in the live
            // table.
            history.setId(row.getId());
            history.setFamilyId(row.getFamilyId());
            history.setUserId(row.getUserId());
            history.setModuleCode(row.getModuleCode());
            history.setLineageId(row.getLineageId());
            history.setLineageName(row.getLineageName());
            history.setAction(row.getAction());
            history.setEntityType(row.getEntityType());
            history.setEntityId(row.getEntityId());
            history.setEntityNameSnapshot(row.getEntityNameSnapshot());
            history.setOperatorDisplayName(row.getOperatorDisplayName());
            history.setSummaryZh(row.getSummaryZh());
            history.setPayloadJson(row.getPayloadJson());
            history.setClientIp(row.getClientIp());
            history.setUserAgent(row.getUserAgent());
            history.setCreatedAt(row.getCreatedAt());
            history.setArchivedAt(archivedAt);
            historyRepository.save(history);
            auditLogRepository.delete(row);
        }
        log.info("操作日志归档完成，迁移 {} 条记录，cutoff={}", expired.size(), cutoff);
    }
}
