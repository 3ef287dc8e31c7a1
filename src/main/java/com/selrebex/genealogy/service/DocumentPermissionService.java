/*
 * Decides what a user may do in a family's document image library from two facts: whether the user
 * owns the family, and whether their active membership carries a document-editing role.
 * resolvePermissions combines these into a DTO, and the require methods each resolve it afresh and
 * throw IllegalArgumentException when the needed flag is false. Sample families deny every editing
 * flag, but their owner still counts as genealogy admin.
 */
package com.selrebex.genealogy.service;

import com.selrebex.genealogy.dto.ImageLibraryPermissionsDto;
import com.selrebex.genealogy.entity.FamFamily;
import com.selrebex.genealogy.entity.IamFamilyMembership;
import com.selrebex.genealogy.repository.FamFamilyRepository;
import com.selrebex.genealogy.repository.IamFamilyMembershipRepository;

import java.util.Locale;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

/**
 * 文献图片库权限判定。
 * <p>
 * - 族谱管理员：族谱创建人（{@code ownerUserId}）。
 * - 文献管理与编辑员：协作权限为「文献管理」「全部」等文献相关角色。
 */
@Service
@RequiredArgsConstructor
public class DocumentPermissionService {

    /**
     * Chinese and English role codes are both accepted. Matching compares both the trimmed code
     * and its lower-cased form, so " ALL " and "Doc" also qualify.
     */
    private static final Set<String> DOC_EDIT_ROLE_CODES = Set.of(
            "全部", "文献管理", "all", "full", "doc", "document", "literature", "doc_editor", "main_editor");

    private final FamFamilyRepository familyRepository;
    private final IamFamilyMembershipRepository membershipRepository;

    public ImageLibraryPermissionsDto resolvePermissions(Long familyId, Long userId) {
        FamFamily family = familyRepository.findById(familyId)
                .orElseThrow(() -> new IllegalArgumentException("家族不存在"));
        // Only an isSample value of exactly 1 marks a sample family; null counts as a normal
        // family.
        boolean sample = family.getIsSample() != null && family.getIsSample() == 1;
        boolean genealogyAdmin = isGenealogyAdmin(family, userId);
        // The owner gets editing rights without a membership row, and the sample check overrides
        // both paths. For a sample family, the owner therefore keeps upload and fallback, which
        // follow genealogyAdmin, but loses edit, insert and migrate.
        boolean docEditor = !sample && (genealogyAdmin || hasDocumentEditRole(familyId, userId));

        return ImageLibraryPermissionsDto.builder()
                .userId(userId)
                .genealogyAdmin(genealogyAdmin)
                .canEditFamilyImages(docEditor)
                .canInsertGlobal(docEditor)
                .canUploadGlobal(genealogyAdmin)
                .canMigrateToGlobal(docEditor)
                .canFallbackToFamily(genealogyAdmin)
                .build();
    }

    /**
     * Each require call reloads the family and may query the membership, so calling several of
     * them repeats those lookups.
     */
    public void requireFamilyImageEdit(Long familyId, Long userId) {
        if (!resolvePermissions(familyId, userId).isCanEditFamilyImages()) {
            throw new IllegalArgumentException("无文献图片管理权限");
        }
    }

    public void requireGenealogyAdmin(Long familyId, Long userId) {
        if (!resolvePermissions(familyId, userId).isGenealogyAdmin()) {
            throw new IllegalArgumentException("需要族谱管理员权限");
        }
    }

    public void requireGlobalInsert(Long familyId, Long userId) {
        if (!resolvePermissions(familyId, userId).isCanInsertGlobal()) {
            throw new IllegalArgumentException("无全局图片使用权限");
        }
    }

    private boolean isGenealogyAdmin(FamFamily family, Long userId) {
        // A null user or a family without an owner never matches, which avoids treating two nulls
        // as equal.
        if (userId == null || family.getOwnerUserId() == null) {
            return false;
        }
        return userId.equals(family.getOwnerUserId());
    }

    private boolean hasDocumentEditRole(Long familyId, Long userId) {
        if (userId == null) {
            return false;
        }
        // Only a membership with status "active" is considered; an inactive membership, or none,
        // means no document role.
        return membershipRepository.findFirstByFamilyIdAndUserIdAndStatus(familyId, userId, "active")
                .map(IamFamilyMembership::getRoleCode)
                .map(this::isDocumentEditRoleCode)
                .orElse(false);
    }

    private boolean isDocumentEditRoleCode(String roleCode) {
        if (roleCode == null || roleCode.isBlank()) {
            return false;
        }
        String normalized = roleCode.trim().toLowerCase(Locale.ROOT);
        return DOC_EDIT_ROLE_CODES.contains(roleCode.trim()) || DOC_EDIT_ROLE_CODES.contains(normalized);
    }
}
