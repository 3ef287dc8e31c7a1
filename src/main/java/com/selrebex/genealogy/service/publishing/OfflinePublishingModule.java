/*
 * Spring bean, active only under the offline profile, that fulfils PublishingModule with no
 * publishing behaviour. Book counts are zero, no document is reported as catalog-referenced, and
 * every lifecycle hook and the backup check return without doing anything.
 */
package com.selrebex.genealogy.service.publishing;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("offline")
public class OfflinePublishingModule implements PublishingModule {

    @Override
    public int countActiveBooks(Long familyId) {
        return 0;
    }

    @Override
    public boolean isDocumentReferencedByCatalog(Long documentId) {
        return false;
    }

    @Override
    public void onDocumentRenamed(Long documentId, String oldName, String newName) {
    }

    @Override
    public void onDocumentDeleting(Long documentId) {
    }

    @Override
    public void onFamilyDeleting(Long familyId) {
    }

    @Override
    public void onLineageDeleting(Long lineageId) {
    }

    @Override
    public void onMemberDeleting(Long memberId) {
    }

    /**
     * Returning without throwing means no family's backup export is ever blocked under this
     * profile.
     */
    @Override
    public void assertFamilyMayExportBackup(Long familyId) {
    }
}
