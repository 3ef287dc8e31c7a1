/*
 * Loads a JSON catalog of image categories, optional subgroups and images from the classpath,
 * makes sure each category and subgroup has a system-scope asset group, and imports each image
 * file into the asset library keyed by its catalog key. listSystemImages and resolveByKey both run
 * ensureSeeded first, then reload the catalog and turn each image into a DTO. The DTO points at
 * the stored asset's public URL, or at the static path when the import failed. Seeding runs once
 * per instance, but reads still call ensureCatalogAsset for every image, so a missing file or a
 * changed name is repaired on a later read.
 */
package com.selrebex.genealogy.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selrebex.genealogy.dto.SystemImageCategoryDto;
import com.selrebex.genealogy.dto.SystemImageItemDto;
import com.selrebex.genealogy.dto.SystemImageSubgroupDto;
import com.selrebex.genealogy.entity.DocAsset;
import com.selrebex.genealogy.entity.DocAssetGroup;
import com.selrebex.genealogy.repository.DocAssetGroupRepository;
import com.selrebex.genealogy.repository.DocAssetRepository;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 从 classpath 目录 JSON 清单加载系统素材，并在首次使用时导入资产库（system scope）。
 */
@Service
@RequiredArgsConstructor
public class SystemImageService {

    private static final Logger log = LoggerFactory.getLogger(SystemImageService.class);

    /**
     * Scope written on every group and asset this class creates, and used to look assets up by
     * catalog key.
     */
    private static final String SCOPE_SYSTEM = "system";
    /** 系统素材组默认归属账号 */
    private static final Long SYSTEM_OWNER_USER_ID = 1L;

    private final DocAssetGroupRepository groupRepository;
    private final DocAssetRepository assetRepository;
    private final AssetService assetService;
    private final ObjectMapper objectMapper;

    /**
     * Shared across threads. It becomes true only after a full seeding pass finishes. If
     * loadCatalog throws, it stays false and the next call retries. Failures on single images are
     * logged and swallowed, so they do not block it.
     */
    private final AtomicBoolean seeded = new AtomicBoolean(false);

    /**
     * Returns one DTO per catalog category, in catalog order. Each image is resolved again against
     * the repository on every call, because the catalog is reread each time.
     */
    public List<SystemImageCategoryDto> listSystemImages() {
        ensureSeeded();
        List<CatalogCategory> catalog = loadCatalog();
        List<SystemImageCategoryDto> result = new ArrayList<>();
        for (CatalogCategory category : catalog) {
            // Looks the group up by category key and creates it if absent, so listing still works
            // when seeding skipped or lost a group.
            DocAssetGroup group = requireSystemGroup(category.key, category.name);
            List<SystemImageItemDto> images = resolveCatalogImages(group, category.images);
            List<SystemImageSubgroupDto> subgroups = new ArrayList<>();
            if (category.subgroups != null) {
                for (CatalogSubgroup subgroup : category.subgroups) {
                    // A subgroup's group is keyed as category key, colon, subgroup key. For
                    // example, category "seal" with subgroup "round" uses group "seal:round".
                    DocAssetGroup subGroup = requireSystemGroup(
                            category.key + ":" + subgroup.key, category.name + "-" + subgroup.name);
                    List<SystemImageItemDto> subImages = resolveCatalogImages(subGroup, subgroup.images);
                    subgroups.add(SystemImageSubgroupDto.builder()
                            .key(subgroup.key)
                            .name(subgroup.name)
                            .images(subImages)
                            .build());
                }
            }
            // An empty subgroup list becomes null, so categories without subgroups carry null
            // rather than an empty list.
            result.add(SystemImageCategoryDto.builder()
                    .key(category.key)
                    .name(category.name)
                    .images(images)
                    .subgroups(subgroups.isEmpty() ? null : subgroups)
                    .build());
        }
        return result;
    }

    /**
     * Linear search over the whole catalog. Category-level images are checked before that
     * category's subgroups, and the first match wins, so a duplicate key later in the catalog is
     * never reached. No match throws IllegalArgumentException.
     */
    public SystemImageItemDto resolveByKey(String catalogKey) {
        ensureSeeded();
        for (CatalogCategory category : loadCatalog()) {
            if (category.images != null) {
                for (CatalogImage image : category.images) {
                    if (catalogKey.equals(image.key)) {
                        DocAssetGroup group = requireSystemGroup(category.key, category.name);
                        // The key already matched, so this is empty only when the entry has no
                        // path. A failed import still yields a static-URL fallback.
                        return resolveCatalogImage(group, image)
                                .orElseThrow(() -> new IllegalArgumentException("系统素材不存在"));
                    }
                }
            }
            if (category.subgroups != null) {
                for (CatalogSubgroup subgroup : category.subgroups) {
                    if (subgroup.images == null) {
                        continue;
                    }
                    for (CatalogImage image : subgroup.images) {
                        if (catalogKey.equals(image.key)) {
                            DocAssetGroup group = requireSystemGroup(
                                    category.key + ":" + subgroup.key, category.name + "-" + subgroup.name);
                            return resolveCatalogImage(group, image)
                                    .orElseThrow(() -> new IllegalArgumentException("系统素材不存在"));
                        }
                    }
                }
            }
        }
        throw new IllegalArgumentException("系统素材不存在");
    }

    /** 按目录将 static 文件导入为系统素材（重建缺失文件、改名同步）。 */
    @Transactional
    public void ensureSeeded() {
        // Fast path without the lock once seeding is done.
        if (seeded.get()) {
            return;
        }
        synchronized (seeded) {
            // Re-checked under the lock so a thread that waited here does not seed a second time.
            if (seeded.get()) {
                return;
            }
            for (CatalogCategory category : loadCatalog()) {
                DocAssetGroup group = ensureSystemGroup(category.key, category.name);
                seedImages(group, category.images);
                if (category.subgroups != null) {
                    for (CatalogSubgroup subgroup : category.subgroups) {
                        DocAssetGroup subGroup = ensureSystemGroup(
                                category.key + ":" + subgroup.key,
                                category.name + "-" + subgroup.name);
                        seedImages(subGroup, subgroup.images);
                    }
                }
            }
            // Set only after every category and subgroup was processed.
            seeded.set(true);
        }
    }

    /**
     * A null list is skipped. The asset returned for each image is ignored, and failures are only
     * logged inside ensureCatalogAsset.
     */
    private void seedImages(DocAssetGroup group, List<CatalogImage> images) {
        if (images == null) {
            return;
        }
        for (CatalogImage image : images) {
            ensureCatalogAsset(group, image);
        }
    }

    /**
     * Always returns a new list, empty when the catalog entry has no images. Entries with a null
     * key or path are dropped.
     */
    private List<SystemImageItemDto> resolveCatalogImages(DocAssetGroup group, List<CatalogImage> images) {
        List<SystemImageItemDto> result = new ArrayList<>();
        if (images == null) {
            return result;
        }
        for (CatalogImage image : images) {
            resolveCatalogImage(group, image).ifPresent(result::add);
        }
        return result;
    }

    /**
     * Empty only for an unusable entry. Otherwise it always yields a DTO: from the stored asset
     * when one exists, or from the static path with a null assetId. The stored asset name wins
     * over the catalog name.
     */
    private Optional<SystemImageItemDto> resolveCatalogImage(DocAssetGroup group, CatalogImage image) {
        if (image == null || image.key == null || image.path == null) {
            return Optional.empty();
        }
        Optional<DocAsset> assetOpt = ensureCatalogAsset(group, image);
        if (assetOpt.isPresent()) {
            DocAsset asset = assetOpt.get();
            return Optional.of(SystemImageItemDto.builder()
                    .assetId(asset.getId())
                    .key(image.key)
                    .name(asset.getAssetName() != null ? asset.getAssetName() : image.name)
                    .url(assetService.publicFileUrl(asset.getId()))
                    .build());
        }
        // Import or re-import failed for a missing file, so the frontend is given the classpath
        // static path instead.
        log.warn("系统素材未导入资产库，回退静态 URL: key={} path={}", image.key, image.path);
        return Optional.of(SystemImageItemDto.builder()
                .assetId(null)
                .key(image.key)
                .name(image.name)
                .url(toStaticPublicUrl(image.path))
                .build());
    }

    /**
     * 与目录 JSON 中的 path（如 templates/signatures/a.svg）对应的 Web 路径，供前端直接作为 src 使用。
     */
    private static String toStaticPublicUrl(String staticRelativePath) {
        // Backslashes become slashes, and a leading slash is added only when missing. For example,
        // "templates\signatures\a.svg" becomes "/templates/signatures/a.svg", and null becomes
        // "/".
        String normalized = staticRelativePath == null ? "" : staticRelativePath.replace('\\', '/');
        if (normalized.startsWith("/")) {
            return normalized;
        }
        return "/" + normalized;
    }

    private Optional<DocAsset> ensureCatalogAsset(DocAssetGroup group, CatalogImage image) {
        if (image == null || image.key == null || image.path == null) {
            return Optional.empty();
        }
        // The lookup uses only scope and catalog key, not the group. An existing asset is reused
        // whatever group it sits in.
        Optional<DocAsset> existing = assetRepository.findFirstByScopeAndCatalogKey(SCOPE_SYSTEM, image.key);
        if (existing.isPresent()) {
            DocAsset asset = existing.get();
            // A rename counts only when the catalog name is non-blank and differs from the stored
            // name. A blank catalog name never overwrites the stored one.
            boolean nameChanged = image.name != null && !image.name.isBlank()
                    && !image.name.equals(asset.getAssetName());
            boolean missingFile = !assetService.assetPhysicalFileExists(asset);
            if (missingFile || nameChanged) {
                try {
                    asset = assetService.rehydrateSystemAssetFromClasspath(
                            asset, image.name, image.path);
                } catch (IOException | IllegalStateException | IllegalArgumentException ex) {
                    log.warn("系统素材重导入失败 key={} path={} missingFile={} nameChanged={}: {}",
                            image.key, image.path, missingFile, nameChanged, ex.toString());
                    // A missing file cannot be served, so the caller falls back to the static URL.
                    // When both flags are set, this branch wins and the name is not updated.
                    if (missingFile) {
                        return Optional.empty();
                    }
                    // The file is still present and only the rename failed, so the new name is
                    // saved directly on the existing row.
                    if (nameChanged) {
                        asset.setAssetName(image.name);
                        asset = assetRepository.save(asset);
                    }
                }
            }
            return Optional.of(asset);
        }
        try {
            // First import for this key. The MIME type is guessed from the path extension, and the
            // system owner is recorded.
            DocAsset imported = assetService.importStaticSystemAsset(
                    group.getId(),
                    image.name,
                    image.path,
                    guessMimeType(image.path),
                    SYSTEM_OWNER_USER_ID);
            // The catalog key is set after import and saved again, so later lookups by key find
            // this asset instead of importing it again.
            imported.setCatalogKey(image.key);
            return Optional.of(assetRepository.save(imported));
        } catch (IOException | IllegalStateException | IllegalArgumentException ex) {
            log.warn("系统素材首次导入失败 key={} path={}: {}", image.key, image.path, ex.toString());
            return Optional.empty();
        }
    }

    private DocAssetGroup ensureSystemGroup(String key, String name) {
        // Loads every system group with no family owned by the system account, ordered by sort
        // order then id, and picks the first whose group name equals the key. With duplicate
        // names, the lowest sort order then lowest id wins. A miss creates the group.
        return groupRepository.findByScopeAndFamilyIdIsNullAndCreatedByUserIdOrderBySortOrderAscIdAsc(
                        SCOPE_SYSTEM, SYSTEM_OWNER_USER_ID).stream()
                .filter(g -> key.equals(g.getGroupName()))
                .findFirst()
                .orElseGet(() -> createSystemGroup(key, name));
    }

    private DocAssetGroup requireSystemGroup(String key, String name) {
        // Same lookup-or-create as ensureSystemGroup, used on the read paths.
        return groupRepository.findByScopeAndFamilyIdIsNullAndCreatedByUserIdOrderBySortOrderAscIdAsc(
                        SCOPE_SYSTEM, SYSTEM_OWNER_USER_ID).stream()
                .filter(g -> key.equals(g.getGroupName()))
                .findFirst()
                .orElseGet(() -> createSystemGroup(key, name));
    }

    /**
     * The group name is the catalog key, which is what the lookups match on. Family id stays null
     * and the owner is the system account so the lookup query finds this group.
     */
    private DocAssetGroup createSystemGroup(String key, String name) {
        LocalDateTime now = LocalDateTime.now();
        DocAssetGroup group = new DocAssetGroup();
        group.setScope(SCOPE_SYSTEM);
        group.setFamilyId(null);
        group.setGroupName(key);
        group.setSortOrder(0);
        group.setIsSystemDefault(0);
        group.setCreatedByUserId(SYSTEM_OWNER_USER_ID);
        group.setCreatedAt(now);
        group.setUpdatedAt(now);
        return groupRepository.save(group);
    }

    private String guessMimeType(String path) {
        // Matches the extension case-insensitively; for example "A.PNG" gives image/png. The path
        // is non-null here because ensureCatalogAsset checked it first.
        String lower = path.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".svg")) {
            return "image/svg+xml";
        }
        if (lower.endsWith(".png")) {
            return "image/png";
        }
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (lower.endsWith(".gif")) {
            return "image/gif";
        }
        if (lower.endsWith(".webp")) {
            return "image/webp";
        }
        return "application/octet-stream";
    }

    /**
     * Read from the classpath on every call, with no caching. A missing or unreadable file becomes
     * IllegalStateException, which fails listing and resolving and leaves seeded false.
     */
    private List<CatalogCategory> loadCatalog() {
        try (InputStream in = new ClassPathResource("system-image-catalog.json").getInputStream()) {
            return objectMapper.readValue(in, new TypeReference<List<CatalogCategory>>() { });
        } catch (IOException ex) {
            throw new IllegalStateException("无法加载系统素材目录", ex);
        }
    }

    /**
     * Jackson fills the public fields. Lists absent from the JSON stay null, which is why every
     * caller null-checks images and subgroups.
     */
    private static class CatalogCategory {
        public String key;
        public String name;
        public List<CatalogImage> images;
        public List<CatalogSubgroup> subgroups;
    }

    private static class CatalogSubgroup {
        public String key;
        public String name;
        public List<CatalogImage> images;
    }

    private static class CatalogImage {
        public String key;
        public String name;
        public String path;
    }
}
