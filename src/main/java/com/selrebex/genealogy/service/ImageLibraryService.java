/*
 * Manages a family's own image library and a global library keyed by the family owner's user id,
 * each made of groups that hold image assets. Each public operation checks permissions through the
 * permission service, confirms that the family and the group or asset belong to the caller's
 * family, changes the repositories, and writes an audit event. Family-scope groups and assets are
 * matched by family id. Global-scope ones are matched by a group creator equal to the family
 * owner, so families with the same owner share one global library. Default groups are created on
 * first need, deleting a group moves its images into the default group, and an image cannot be
 * deleted while a page element still refers to it.
 */
package com.selrebex.genealogy.service;

import com.selrebex.genealogy.audit.AuditEvent;
import com.selrebex.genealogy.audit.AuditModules;
import com.selrebex.genealogy.dto.AssetUsageDto;
import com.selrebex.genealogy.dto.AssetUsageRefDto;
import com.selrebex.genealogy.dto.ImageLibraryAssetDto;
import com.selrebex.genealogy.dto.ImageLibraryDto;
import com.selrebex.genealogy.dto.ImageLibraryGroupDto;
import com.selrebex.genealogy.entity.DocAsset;
import com.selrebex.genealogy.entity.DocAssetGroup;
import com.selrebex.genealogy.entity.DocDocument;
import com.selrebex.genealogy.entity.DocPage;
import com.selrebex.genealogy.entity.DocPageElement;
import com.selrebex.genealogy.entity.FamFamily;
import com.selrebex.genealogy.repository.DocAssetGroupRepository;
import com.selrebex.genealogy.repository.DocAssetRepository;
import com.selrebex.genealogy.repository.DocDocumentRepository;
import com.selrebex.genealogy.repository.DocPageElementRepository;
import com.selrebex.genealogy.repository.DocPageRepository;
import com.selrebex.genealogy.repository.FamFamilyRepository;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * 谱文图片文献库：家族专属与家族创建的全局图片。
 * <p>
 * 分组按范围存储（scope + familyId 或 createdByUserId）。
 * 默认分组：{@code is_system_default=1} 的"未分组"。
 */
@Service
@lombok.RequiredArgsConstructor
public class ImageLibraryService {

    /**
     * Scope strings are stored on both groups and assets. createGroup, uploadImage and the
     * default-group helpers treat any value other than the family scope as the global branch,
     * while the access checks reject a value that is neither.
     */
    public static final String SCOPE_FAMILY = "family";
    public static final String SCOPE_GLOBAL = "global";

    /**
     * Name given to the lazily created default group, the one with the system-default flag set to
     * 1. Groups made by createGroup get flag 0, and deleteGroup refuses to remove a flagged group.
     */
    private static final String DEFAULT_GROUP_NAME = "未分组";

    private final FamFamilyRepository familyRepository;
    private final DocAssetGroupRepository groupRepository;
    private final DocAssetRepository assetRepository;
    private final DocPageElementRepository elementRepository;
    private final DocPageRepository pageRepository;
    private final DocDocumentRepository documentRepository;
    private final AssetService assetService;
    private final DocumentPermissionService permissionService;
    private final AuditService auditService;

    // --- 查询接口 ---

    /**
     * 列出家族专属图片库（分组 + 图片）。
     */
    public ImageLibraryDto listFamilyLibrary(Long familyId, Long userId) {
        // The permission check runs before any lookup, so a caller without image-edit rights
        // triggers no repository work and no default-group creation.
        permissionService.requireFamilyImageEdit(familyId, userId);
        FamFamily family = requireFamily(familyId);
        // The default group is ensured before the query, so even a new family's listing contains
        // at least that group.
        ensureDefaultGroup(SCOPE_FAMILY, familyId, family.getOwnerUserId());

        // Ordered by sort order, then id. The default group has sort order 0 and createGroup
        // assigns max + 1, so the default group comes first.
        List<DocAssetGroup> groups = groupRepository.findByScopeAndFamilyIdOrderBySortOrderAscIdAsc(
                SCOPE_FAMILY, familyId);

        return ImageLibraryDto.builder()
                .scope(SCOPE_FAMILY)
                .groups(groups.stream().map(this::toGroupDto).collect(Collectors.toList()))
                .build();
    }

    /**
     * 列出家族创建的全局图片库。
     * 分组在此上下文中按创建者（家族管理员 owner）隔离。
     */
    public ImageLibraryDto listGlobalLibrary(Long familyId, Long userId) {
        // Reading the global library needs the global-insert permission rather than the family
        // image-edit permission.
        permissionService.requireGlobalInsert(familyId, userId);
        FamFamily family = requireFamily(familyId);
        Long ownerUserId = family.getOwnerUserId();
        // Global groups carry no family id and are found by the owner's user id, so the default
        // group is ensured for the owner rather than for the family.
        ensureDefaultGroup(SCOPE_GLOBAL, null, ownerUserId);

        List<DocAssetGroup> groups = groupRepository.findByScopeAndFamilyIdIsNullAndCreatedByUserIdOrderBySortOrderAscIdAsc(
                SCOPE_GLOBAL, ownerUserId);

        // Legacy sample groups are hidden only here, by name. Their records and assets stay in the
        // repository.
        return ImageLibraryDto.builder()
                .scope(SCOPE_GLOBAL)
                .groups(groups.stream()
                        .filter(g -> !isLegacySampleGroup(g))
                        .map(this::toGroupDto)
                        .collect(Collectors.toList()))
                .build();
    }

    // --- 分组管理 ---

    @Transactional
    public ImageLibraryGroupDto createGroup(String scope, Long familyId, Long userId, String groupName) {
        permissionService.requireFamilyImageEdit(familyId, userId);
        FamFamily family = requireFamily(familyId);
        String safeName = sanitizeName(groupName, "新分组");
        LocalDateTime now = LocalDateTime.now();

        DocAssetGroup group = new DocAssetGroup();
        group.setScope(scope);
        // A family group records the requesting user as creator, or the owner when userId is null.
        // A global group always records the owner, because the global access checks compare the
        // creator with the family owner.
        if (SCOPE_FAMILY.equals(scope)) {
            group.setFamilyId(familyId);
            group.setCreatedByUserId(userId != null ? userId : family.getOwnerUserId());
        } else {
            // Creating a global group also needs genealogy-admin rights, on top of the image-edit
            // check above.
            permissionService.requireGenealogyAdmin(familyId, userId);
            group.setFamilyId(null);
            group.setCreatedByUserId(family.getOwnerUserId());
        }
        group.setGroupName(safeName);
        // For the global scope the family id is ignored and the owner's groups are counted
        // instead.
        group.setSortOrder(nextSortOrder(scope, familyId, family.getOwnerUserId()));
        group.setIsSystemDefault(0);
        group.setCreatedAt(now);
        group.setUpdatedAt(now);
        group = groupRepository.save(group);
        // The audit event is written after the save so that it can carry the generated group id.
        logImageAudit(familyId, "新增", "image_group", group.getId(),
                group.getGroupName(), "新增 图片分组 " + group.getGroupName());
        return toGroupDto(group);
    }

    @Transactional
    public ImageLibraryGroupDto renameGroup(Long familyId, Long userId, Long groupId, String groupName) {
        permissionService.requireFamilyImageEdit(familyId, userId);
        DocAssetGroup group = requireGroup(groupId);
        assertGroupAccessible(familyId, group);
        // A null or blank name keeps the current name. A name longer than 128 characters is cut to
        // 128.
        group.setGroupName(sanitizeName(groupName, group.getGroupName()));
        group.setUpdatedAt(LocalDateTime.now());
        groupRepository.save(group);
        logImageAudit(familyId, "修改", "image_group", group.getId(),
                group.getGroupName(), "修改 图片分组 " + group.getGroupName());
        return toGroupDto(group);
    }

    @Transactional
    public void deleteGroup(Long familyId, Long userId, Long groupId) {
        permissionService.requireFamilyImageEdit(familyId, userId);
        DocAssetGroup group = requireGroup(groupId);
        assertGroupAccessible(familyId, group);
        // A null flag counts as not default, so only a group with flag exactly 1 is protected.
        if (group.getIsSystemDefault() != null && group.getIsSystemDefault() == 1) {
            throw new IllegalArgumentException("默认分组不可删除");
        }

        FamFamily family = requireFamily(familyId);
        // The fallback is the default group of the deleted group's own scope and family, owned by
        // its creator, or by the family owner when the creator is null. The images therefore stay
        // in the same library, and the fallback is created if it is missing.
        DocAssetGroup fallback = requireDefaultGroup(group.getScope(), group.getFamilyId(),
                resolveOwnerUserId(group, family));
        List<DocAsset> assets = assetRepository.findByGroupIdOrderByIdAsc(groupId);
        // Assets are repointed before the group is deleted, so no asset is left with the id of a
        // removed group.
        for (DocAsset asset : assets) {
            asset.setGroupId(fallback.getId());
            assetRepository.save(asset);
        }
        groupRepository.delete(group);
        // The id and name come from the parameter and the in-memory entity, which are still
        // readable after the delete.
        logImageAudit(familyId, "删除", "image_group", groupId, group.getGroupName(),
                "删除 图片分组 " + group.getGroupName());
    }

    // --- 图片上传与管理 ---

    @Transactional
    public ImageLibraryAssetDto uploadImage(String scope, Long familyId, Long userId,
                                             Long groupId, MultipartFile file) throws IOException {
        permissionService.requireFamilyImageEdit(familyId, userId);
        FamFamily family = requireFamily(familyId);
        // A global upload also needs genealogy-admin rights.
        if (SCOPE_GLOBAL.equals(scope)) {
            permissionService.requireGenealogyAdmin(familyId, userId);
        }

        DocAssetGroup group = requireGroup(groupId);
        assertGroupAccessible(familyId, group);
        // The requested scope must equal the group's scope. For example, a global upload aimed at
        // a family group is rejected here.
        if (!scope.equals(group.getScope())) {
            throw new IllegalArgumentException("分组范围不匹配");
        }

        // The name comes from the client's original filename, trimmed and cut to 128 characters,
        // with a fixed default when it is missing or blank.
        String desiredName = sanitizeName(file.getOriginalFilename(), "未命名图片");
        // Uniqueness is checked against the assets of the same scope and family id, with a null
        // family id for the global scope, before the file is stored.
        String uniqueName = resolveUniqueAssetName(scope, SCOPE_FAMILY.equals(scope) ? familyId : null,
                desiredName);

        // The asset service stores the file and creates the record. The owner's user id is passed
        // for both scopes, and the family id only for the family scope.
        DocAsset asset = assetService.uploadLibraryImage(scope,
                SCOPE_FAMILY.equals(scope) ? familyId : null,
                family.getOwnerUserId(),
                groupId,
                file,
                "document");
        // A second save happens only when the stored name differs from the unique one. For
        // example, if "photo.jpg" already exists, the new asset is renamed to "photo_copy.jpg".
        if (!uniqueName.equals(asset.getAssetName())) {
            asset.setAssetName(uniqueName);
            asset = assetRepository.save(asset);
        }
        logImageAudit(familyId, "上传", "image_asset", asset.getId(),
                asset.getAssetName(), "上传 图片文献 " + asset.getAssetName());
        return toAssetDto(asset);
    }

    @Transactional
    public ImageLibraryAssetDto renameAsset(Long familyId, Long userId, Long assetId, String assetName) {
        permissionService.requireFamilyImageEdit(familyId, userId);
        DocAsset asset = requireAccessibleAsset(familyId, assetId);
        // Blank input keeps the old name, as in renameGroup.
        asset.setAssetName(sanitizeName(assetName, asset.getAssetName()));
        assetRepository.save(asset);
        logImageAudit(familyId, "修改", "image_asset", asset.getId(),
                asset.getAssetName(), "修改 图片文献 " + asset.getAssetName());
        return toAssetDto(asset);
    }

    @Transactional
    public void deleteAsset(Long familyId, Long userId, Long assetId) {
        permissionService.requireFamilyImageEdit(familyId, userId);
        DocAsset asset = requireAccessibleAsset(familyId, assetId);
        // The name is captured first because the asset no longer exists when the audit entry is
        // written.
        String deletedName = asset.getAssetName();
        AssetUsageDto usage = getAssetUsage(assetId);
        // Deletion stops while any page reference resolves. The usage message is preferred, with a
        // built-in text when it is null.
        if (usage.isInUse()) {
            throw new IllegalArgumentException(
                    usage.getMessage() != null ? usage.getMessage() : "该图片正在谱文中使用，暂不允许删除");
        }
        assetService.deleteAsset(assetId);
        logImageAudit(familyId, "删除", "image_asset", assetId, deletedName,
                "删除 图片文献 " + deletedName);
    }

    @Transactional
    public void moveAsset(Long familyId, Long userId, Long assetId, Long targetGroupId) {
        permissionService.requireFamilyImageEdit(familyId, userId);
        DocAsset asset = requireAccessibleAsset(familyId, assetId);
        DocAssetGroup target = requireGroup(targetGroupId);
        assertGroupAccessible(familyId, target);
        // Moves stay within one scope. Changing scope goes only through migrateToGlobal and
        // migrateToFamily, which also fix the family and origin fields.
        if (!asset.getScope().equals(target.getScope())) {
            throw new IllegalArgumentException("不能跨范围移动图片");
        }
        asset.setGroupId(targetGroupId);
        assetRepository.save(asset);
        logImageAudit(familyId, "移动", "image_asset", asset.getId(),
                asset.getAssetName(), "移动 图片文献 " + asset.getAssetName());
    }

    // --- 迁移 ---

    @Transactional
    public ImageLibraryAssetDto migrateToGlobal(Long familyId, Long userId, Long assetId) {
        permissionService.requireFamilyImageEdit(familyId, userId);
        DocAsset asset = requireAccessibleAsset(familyId, assetId);
        // Only family assets can be migrated out. Global assets are rejected, even ones that were
        // earlier migrated from a family.
        if (!SCOPE_FAMILY.equals(asset.getScope())) {
            throw new IllegalArgumentException("仅家族图片可迁入全局");
        }
        FamFamily family = requireFamily(familyId);
        ensureDefaultGroup(SCOPE_GLOBAL, null, family.getOwnerUserId());
        // The asset lands in the owner's global default group, which is created if absent.
        DocAssetGroup globalDefault = requireDefaultGroup(SCOPE_GLOBAL, null, family.getOwnerUserId());

        asset.setScope(SCOPE_GLOBAL);
        asset.setFamilyId(null);
        // The origin family is recorded so that migrateToFamily can limit the return trip to this
        // family, and toAssetDto can flag the asset as migrated.
        asset.setOriginFamilyId(familyId);
        asset.setGroupId(globalDefault.getId());
        assetRepository.save(asset);
        logImageAudit(familyId, "迁移", "image_asset", asset.getId(),
                asset.getAssetName(), "迁移 图片文献至全局 " + asset.getAssetName());
        return toAssetDto(asset);
    }

    @Transactional
    public ImageLibraryAssetDto migrateToFamily(Long familyId, Long userId, Long assetId, Long targetGroupId) {
        // Moving an image back needs genealogy-admin rights rather than image-edit rights.
        permissionService.requireGenealogyAdmin(familyId, userId);
        DocAsset asset = requireAccessibleAsset(familyId, assetId);
        if (!SCOPE_GLOBAL.equals(asset.getScope())) {
            throw new IllegalArgumentException("仅全局图片可迁回家族");
        }
        // A null origin means the image was never migrated from a family, so no family can take it
        // back.
        if (asset.getOriginFamilyId() == null || !asset.getOriginFamilyId().equals(familyId)) {
            throw new IllegalArgumentException("该图片不是从当前家族迁入全局的，无法迁回");
        }
        DocAssetGroup target = requireGroup(targetGroupId);
        // The target must be a family group of this very family. This check replaces
        // assertGroupAccessible here.
        if (!SCOPE_FAMILY.equals(target.getScope()) || !familyId.equals(target.getFamilyId())) {
            throw new IllegalArgumentException("目标分组无效");
        }

        asset.setScope(SCOPE_FAMILY);
        asset.setFamilyId(familyId);
        // The origin is cleared, so the returned DTO reports migratedFromFamily as false again.
        asset.setOriginFamilyId(null);
        asset.setGroupId(targetGroupId);
        assetRepository.save(asset);
        logImageAudit(familyId, "迁移", "image_asset", asset.getId(),
                asset.getAssetName(), "迁移 图片文献至家族 " + asset.getAssetName());
        return toAssetDto(asset);
    }

    // --- 引用检测 ---

    public AssetUsageDto getAssetUsage(Long assetId) {
        // Usage is found through page elements that point at the asset, then resolved to their
        // pages and documents.
        List<DocPageElement> elements = elementRepository.findByAssetId(assetId);
        // With no elements the asset is free. The result has empty refs and an empty message.
        if (elements.isEmpty()) {
            return AssetUsageDto.builder()
                    .assetId(assetId)
                    .inUse(false)
                    .refs(List.of())
                    .message("")
                    .build();
        }

        // The caches let several elements on one page or document share one lookup.
        // computeIfAbsent stores nothing when the lookup yields null, so a missing page is queried
        // again for each of its elements.
        Map<Long, DocPage> pageMap = new HashMap<>();
        Map<Long, DocDocument> docMap = new HashMap<>();
        List<AssetUsageRefDto> refs = new ArrayList<>();
        for (DocPageElement element : elements) {
            DocPage page = pageMap.computeIfAbsent(element.getPageId(),
                    id -> pageRepository.findById(id).orElse(null));
            // Elements whose page no longer exists are skipped. If every element is skipped, inUse
            // ends up false.
            if (page == null) {
                continue;
            }
            DocDocument doc = docMap.computeIfAbsent(page.getDocumentId(),
                    id -> documentRepository.findById(id).orElse(null));
            // Page numbers are 1-based: page index 0 is reported as page 1, and a null index gives
            // a null page number. A missing document gets a placeholder title.
            refs.add(AssetUsageRefDto.builder()
                    .documentId(page.getDocumentId())
                    .documentTitle(doc != null ? doc.getDocumentName() : "未命名谱文")
                    .pageId(page.getId())
                    .pageNo(page.getPageIndex() != null ? page.getPageIndex() + 1 : null)
                    .elementType(element.getElementType())
                    .build());
        }

        // The message is set whenever elements were found, but deleteAsset reads it only when
        // inUse is true.
        return AssetUsageDto.builder()
                .assetId(assetId)
                .inUse(!refs.isEmpty())
                .refs(refs)
                .message("该图片正在谱文中使用，暂不允许删除。请先在谱文中移除后再删除。")
                .build();
    }

    private boolean isLegacySampleGroup(DocAssetGroup group) {
        // Matched by exact group name only, and used only when listing the global library.
        return group != null && "系统示例资源".equals(group.getGroupName());
    }

    /**
     * An asset counts as a legacy sample when its URL starts with a fixed placeholder prefix or
     * its name is one of two fixed placeholder names. Such assets are hidden from every group
     * listing but stay stored.
     */
    private boolean isLegacySampleAsset(DocAsset asset) {
        if (asset == null) {
            return false;
        }
        String url = asset.getUrl();
        if (url != null && url.startsWith("https://example.com/")) {
            return true;
        }
        String name = asset.getAssetName();
        return "示例占位图片".equals(name) || "示例字体文件(占位)".equals(name);
    }

    private ImageLibraryGroupDto toGroupDto(DocAssetGroup group) {
        // One asset query runs per group, so a listing of N groups makes N asset queries.
        List<ImageLibraryAssetDto> images = assetRepository.findByGroupIdOrderByIdAsc(group.getId())
                .stream()
                .filter(a -> !isLegacySampleAsset(a))
                .map(this::toAssetDto)
                .collect(Collectors.toList());
        return ImageLibraryGroupDto.builder()
                .id(group.getId())
                .name(group.getGroupName())
                .systemDefault(group.getIsSystemDefault() != null && group.getIsSystemDefault() == 1)
                .images(images)
                .build();
    }

    private ImageLibraryAssetDto toAssetDto(DocAsset asset) {
        return ImageLibraryAssetDto.builder()
                .id(asset.getId())
                .name(asset.getAssetName())
                .url(assetService.publicFileUrl(asset.getId()))
                .mimeType(asset.getMimeType())
                .sizeBytes(asset.getSizeBytes())
                .originFamilyId(asset.getOriginFamilyId())
                .migratedFromFamily(asset.getOriginFamilyId() != null)
                .build();
    }

    /**
     * Find-or-create for the default group. The family scope is keyed by family id, and the global
     * scope by owner user id with a null family id.
     */
    private void ensureDefaultGroup(String scope, Long familyId, Long ownerUserId) {
        if (SCOPE_FAMILY.equals(scope)) {
            groupRepository.findFirstByScopeAndFamilyIdAndIsSystemDefault(SCOPE_FAMILY, familyId, 1)
                    .orElseGet(() -> createDefaultGroup(SCOPE_FAMILY, familyId, ownerUserId));
        } else {
            groupRepository.findFirstByScopeAndFamilyIdIsNullAndCreatedByUserIdAndIsSystemDefault(
                            SCOPE_GLOBAL, ownerUserId, 1)
                    .orElseGet(() -> createDefaultGroup(SCOPE_GLOBAL, null, ownerUserId));
        }
    }

    /**
     * The default group gets sort order 0 and flag 1, so the next group created by createGroup
     * gets sort order 1.
     */
    private DocAssetGroup createDefaultGroup(String scope, Long familyId, Long ownerUserId) {
        LocalDateTime now = LocalDateTime.now();
        DocAssetGroup group = new DocAssetGroup();
        group.setScope(scope);
        group.setFamilyId(familyId);
        group.setGroupName(DEFAULT_GROUP_NAME);
        group.setSortOrder(0);
        group.setIsSystemDefault(1);
        group.setCreatedByUserId(ownerUserId);
        group.setCreatedAt(now);
        group.setUpdatedAt(now);
        return groupRepository.save(group);
    }

    /**
     * After ensuring the group exists it is read again, so the exception is thrown only if the
     * repository still finds no default group after creating one.
     */
    private DocAssetGroup requireDefaultGroup(String scope, Long familyId, Long ownerUserId) {
        ensureDefaultGroup(scope, familyId, ownerUserId);
        if (SCOPE_FAMILY.equals(scope)) {
            return groupRepository.findFirstByScopeAndFamilyIdAndIsSystemDefault(SCOPE_FAMILY, familyId, 1)
                    .orElseThrow(() -> new IllegalArgumentException("默认分组不存在"));
        }
        return groupRepository.findFirstByScopeAndFamilyIdIsNullAndCreatedByUserIdAndIsSystemDefault(
                        SCOPE_GLOBAL, ownerUserId, 1)
                .orElseThrow(() -> new IllegalArgumentException("默认分组不存在"));
    }

    /**
     * The new group goes after every existing one. Sort orders 0, 1 and 4 give 5, and an empty
     * list gives 0 + 1 = 1.
     */
    private int nextSortOrder(String scope, Long familyId, Long ownerUserId) {
        List<DocAssetGroup> groups;
        if (SCOPE_FAMILY.equals(scope)) {
            groups = groupRepository.findByScopeAndFamilyIdOrderBySortOrderAscIdAsc(SCOPE_FAMILY, familyId);
        } else {
            groups = groupRepository.findByScopeAndFamilyIdIsNullAndCreatedByUserIdOrderBySortOrderAscIdAsc(
                    SCOPE_GLOBAL, ownerUserId);
        }
        return groups.stream()
                .map(DocAssetGroup::getSortOrder)
                .max(Comparator.naturalOrder())
                .orElse(0) + 1;
    }

    private FamFamily requireFamily(Long familyId) {
        // A missing family raises the same exception type as the validation failures, so callers
        // see one error kind for both.
        return familyRepository.findById(familyId)
                .orElseThrow(() -> new IllegalArgumentException("家族不存在"));
    }

    private DocAssetGroup requireGroup(Long groupId) {
        return groupRepository.findById(groupId)
                .orElseThrow(() -> new IllegalArgumentException("分组不存在"));
    }

    /**
     * A family asset must carry the caller's family id. A global asset is checked through its
     * group's creator against the family owner, and any other scope is rejected.
     */
    private DocAsset requireAccessibleAsset(Long familyId, Long assetId) {
        DocAsset asset = assetRepository.findById(assetId)
                .orElseThrow(() -> new IllegalArgumentException("图片不存在"));
        FamFamily family = requireFamily(familyId);
        if (SCOPE_FAMILY.equals(asset.getScope())) {
            if (!familyId.equals(asset.getFamilyId())) {
                throw new IllegalArgumentException("无权访问该图片");
            }
        } else if (SCOPE_GLOBAL.equals(asset.getScope())) {
            // A missing group id or a null creator leaves the owner unknown, and then no owner
            // comparison is made. A group id with no stored group throws from requireGroup.
            DocAssetGroup group = asset.getGroupId() != null ? requireGroup(asset.getGroupId()) : null;
            Long ownerUserId = group != null ? group.getCreatedByUserId() : null;
            if (ownerUserId != null && !ownerUserId.equals(family.getOwnerUserId())) {
                throw new IllegalArgumentException("无权访问该图片");
            }
        } else {
            throw new IllegalArgumentException("图片范围无效");
        }
        return asset;
    }

    /**
     * The family is loaded only to obtain its owner for the global-scope comparison. A global
     * group with a null creator is rejected.
     */
    private void assertGroupAccessible(Long familyId, DocAssetGroup group) {
        FamFamily family = requireFamily(familyId);
        if (SCOPE_FAMILY.equals(group.getScope())) {
            if (!familyId.equals(group.getFamilyId())) {
                throw new IllegalArgumentException("分组不属于当前家族");
            }
        } else if (SCOPE_GLOBAL.equals(group.getScope())) {
            if (group.getCreatedByUserId() == null
                    || !group.getCreatedByUserId().equals(family.getOwnerUserId())) {
                throw new IllegalArgumentException("分组不属于当前族谱管理员");
            }
        } else {
            throw new IllegalArgumentException("分组范围无效");
        }
    }

    /**
     * Used by deleteGroup to find the owner of the fallback default group.
     */
    private Long resolveOwnerUserId(DocAssetGroup group, FamFamily family) {
        if (group.getCreatedByUserId() != null) {
            return group.getCreatedByUserId();
        }
        return family.getOwnerUserId();
    }

    /**
     * Examples: "  a.png  " becomes "a.png", and null or whitespace returns the fallback. A name
     * of 200 characters keeps its first 128 UTF-16 units.
     */
    private String sanitizeName(String raw, String fallback) {
        String trimmed = raw == null ? "" : raw.trim();
        if (trimmed.isEmpty()) {
            return fallback;
        }
        return trimmed.length() > 128 ? trimmed.substring(0, 128) : trimmed;
    }

    /**
     * Only non-blank existing names are collected. The suffix is added until the name is free:
     * with "photo.jpg" and "photo_copy.jpg" taken, the result is "photo_copy_copy.jpg". The final
     * call cuts the result to 128 characters.
     */
    private String resolveUniqueAssetName(String scope, Long familyId, String desiredName) {
        String baseName = sanitizeName(desiredName, "未命名图片");
        Set<String> existingNames = new HashSet<>();
        for (DocAsset asset : assetRepository.findByScopeAndFamilyId(scope, familyId)) {
            if (asset.getAssetName() != null && !asset.getAssetName().isBlank()) {
                existingNames.add(asset.getAssetName());
            }
        }
        if (!existingNames.contains(baseName)) {
            return baseName;
        }
        String candidate = appendCopySuffix(baseName);
        while (existingNames.contains(candidate)) {
            candidate = appendCopySuffix(candidate);
        }
        return sanitizeName(candidate, baseName);
    }

    /**
     * The suffix goes before the last dot when that dot is not the first character.
     * "archive.tar.gz" becomes "archive.tar_copy.gz", while ".hidden" becomes ".hidden_copy".
     */
    private String appendCopySuffix(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return "_copy";
        }
        int dot = fileName.lastIndexOf('.');
        if (dot > 0) {
            return fileName.substring(0, dot) + "_copy" + fileName.substring(dot);
        }
        return fileName + "_copy";
    }

    /**
     * Every image and group event is filed under the document audit module. Callers pass the
     * action label and the summary text.
     */
    private void logImageAudit(Long familyId, String action, String entityType, Long entityId,
                                String entityName, String summary) {
        auditService.log(AuditEvent.builder()
                .familyId(familyId)
                .moduleCode(AuditModules.DOCUMENT)
                .action(action)
                .entityType(entityType)
                .entityId(entityId)
                .entityNameSnapshot(entityName)
                .summaryZh(summary)
                .build());
    }
}
