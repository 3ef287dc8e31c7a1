/*
 * Checks where the audit-log archive draws its line. One row is saved a second before the
 * retention cutoff and one exactly at it, and then the archive job runs. Only the older row may
 * leave the live table, and it must reappear in the history table under the same id, with its
 * family, summary and creation time kept and an archive timestamp set.
 */
package com.selrebex.genealogy.web;

import static org.assertj.core.api.Assertions.assertThat;

import com.selrebex.genealogy.ApiTestSupport;
import com.selrebex.genealogy.entity.OpsAuditLog;
import com.selrebex.genealogy.entity.OpsAuditLogHistory;
import com.selrebex.genealogy.repository.OpsAuditLogHistoryRepository;
import com.selrebex.genealogy.repository.OpsAuditLogRepository;
import com.selrebex.genealogy.service.AuditLogArchiveService;
import com.selrebex.genealogy.service.AuditLogQueryService;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The monthly archive moves rows older than the retention into the history table. */
class AuditLogArchiveTest extends ApiTestSupport {

    @Autowired
    AuditLogArchiveService archiveService;

    @Autowired
    OpsAuditLogRepository auditLogRepository;

    @Autowired
    OpsAuditLogHistoryRepository historyRepository;

    /**
     * Saves a live audit row with a fixed module and action, so only family, summary and creation
     * time vary. Returns the saved entity, whose generated id the assertions look up later.
     */
    private OpsAuditLog row(long familyId, String summary, LocalDateTime createdAt) {
        OpsAuditLog row = new OpsAuditLog();
        row.setFamilyId(familyId);
        row.setModuleCode("document");
        row.setAction("新增");
        row.setSummaryZh(summary);
        row.setCreatedAt(createdAt);
        return auditLogRepository.save(row);
    }

    @Test
    void archiveMovesOnlyRowsOlderThanRetention() throws Exception {
        long familyId = createFamily(unique("归档"));
        // The cutoff comes from the query service's own retention rule. A row stamped exactly at
        // the cutoff must stay live, so only rows strictly older than it are archived.
        LocalDateTime cutoff = AuditLogQueryService.retentionSince();
        OpsAuditLog old = row(familyId, "旧记录", cutoff.minusSeconds(1));
        OpsAuditLog kept = row(familyId, "保留记录", cutoff);

        archiveService.archiveExpiredLogs();

        assertThat(auditLogRepository.findById(old.getId())).isEmpty();
        assertThat(auditLogRepository.findById(kept.getId())).isPresent();
        assertThat(historyRepository.findById(kept.getId())).isEmpty();
        // Looking up history by the live row's id depends on the archive keeping the id instead of
        // assigning a new one.
        OpsAuditLogHistory moved = historyRepository.findById(old.getId()).orElseThrow();
        assertThat(moved.getFamilyId()).isEqualTo(familyId);
        assertThat(moved.getSummaryZh()).isEqualTo("旧记录");
        assertThat(moved.getCreatedAt()).isEqualTo(old.getCreatedAt());
        assertThat(moved.getArchivedAt()).isNotNull();
    }
}
