package com.selrebex.genealogy.dto;

import lombok.Builder;
import lombok.Value;

/** Capability flags for the image library. */
@Value
@Builder
public class ImageLibraryPermissionsDto {
    Long userId;
    /**
     * Flags are primitive, so any flag left unset in the builder reads false; only userId can be
     * null.
     */
    boolean genealogyAdmin;
    /** Edit images in the family library. */
    boolean canEditFamilyImages;
    /** Create items in the global library. */
    boolean canInsertGlobal;
    /** Upload new files to the global library. */
    boolean canUploadGlobal;
    /** Migrate family images into the global library. */
    boolean canMigrateToGlobal;
    /** Fall back to the family library. */
    boolean canFallbackToFamily;
}
