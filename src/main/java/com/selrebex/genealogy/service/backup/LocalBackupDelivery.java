/*
 * Under the offline profile, reports cloud upload as unavailable and rejects every upload attempt
 * with IllegalStateException, so callers that check enabled() first never reach the throw.
 */
package com.selrebex.genealogy.service.backup;

import java.nio.file.Path;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/** 单机版服务：不提供 CDN 下发。 */
@Service
@Profile("offline")
public class LocalBackupDelivery implements BackupDelivery {

    @Override
    public boolean enabled() {
        return false;
    }

    @Override
    public String uploadAndSign(Long familyId, Path file, String originalFilename) {
        throw new IllegalStateException("单机版不提供备份 CDN 下发");
    }
}
