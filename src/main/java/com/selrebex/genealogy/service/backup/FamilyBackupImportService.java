/*
 * Restores a .zyfam backup as a new private family owned by the caller, all inside one
 * transaction. importFamily copies the upload to a temp file, checks it, opens it into a zip and
 * passes the archive to importArchive. importArchive reads each JSON section and inserts rows in
 * dependency order: family, generation names, asset groups, assets, lineages, members in two
 * passes, directories, documents, pages, then page elements. Every section goes through
 * importRows, which binds a row without its id, lets a per-section saver rewrite foreign keys
 * through the old-to-new id maps built by earlier sections, and records the new id. Dictionary ids
 * are resolved through RefCodeTranslator, and asset files written to storage are deleted again if
 * the transaction does not commit.
 */
package com.selrebex.genealogy.service.backup;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.selrebex.genealogy.audit.AuditEvent;
import com.selrebex.genealogy.audit.AuditModules;
import com.selrebex.genealogy.common.FamilyNameConflictException;
import com.selrebex.genealogy.dto.FamilyRowDto;
import com.selrebex.genealogy.entity.DocAsset;
import com.selrebex.genealogy.entity.DocAssetGroup;
import com.selrebex.genealogy.entity.DocDirectory;
import com.selrebex.genealogy.entity.DocDocument;
import com.selrebex.genealogy.entity.DocPage;
import com.selrebex.genealogy.entity.DocPageElement;
import com.selrebex.genealogy.entity.FamFamily;
import com.selrebex.genealogy.entity.FamFamilyGenerationName;
import com.selrebex.genealogy.entity.LineLineage;
import com.selrebex.genealogy.entity.LineMember;
import com.selrebex.genealogy.entity.LineProfileFemaleBioDaughter;
import com.selrebex.genealogy.entity.LineProfileFemaleSpouseOfMale;
import com.selrebex.genealogy.entity.LineProfileMaleDing;
import com.selrebex.genealogy.entity.LineProfileSonInLaw;
import com.selrebex.genealogy.entity.LineProfileSpouseBase;
import com.selrebex.genealogy.repository.DocAssetGroupRepository;
import com.selrebex.genealogy.repository.DocDirectoryRepository;
import com.selrebex.genealogy.repository.DocDocumentRepository;
import com.selrebex.genealogy.repository.DocPageElementRepository;
import com.selrebex.genealogy.repository.DocPageRepository;
import com.selrebex.genealogy.repository.FamFamilyGenerationNameRepository;
import com.selrebex.genealogy.repository.FamFamilyRepository;
import com.selrebex.genealogy.repository.LineLineageRepository;
import com.selrebex.genealogy.repository.LineMemberRepository;
import com.selrebex.genealogy.repository.LineProfileFemaleBioDaughterRepository;
import com.selrebex.genealogy.repository.LineProfileFemaleSpouseOfMaleRepository;
import com.selrebex.genealogy.repository.LineProfileMaleDingRepository;
import com.selrebex.genealogy.repository.LineProfileSonInLawRepository;
import com.selrebex.genealogy.service.AssetService;
import com.selrebex.genealogy.service.AuditService;
import com.selrebex.genealogy.service.FamilyService;
import com.selrebex.genealogy.service.ImageLibraryService;
import com.selrebex.genealogy.service.MembershipQuota;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * 家谱 .zyfam 备份包导入服务（{@link FamilyBackupExportService} 的逆过程）。
 *
 * <p>总是新建一个私有家族；包内所有 id 重新分配，引用按新 id 重映射，字典 id 按 refCodes 的稳定码解析回本库。</p>
 */
@Service
@RequiredArgsConstructor
public class FamilyBackupImportService {

    private final FamFamilyRepository famFamilyRepository;
    private final FamFamilyGenerationNameRepository generationNameRepository;
    private final LineLineageRepository lineageRepository;
    private final LineMemberRepository memberRepository;
    private final LineProfileMaleDingRepository maleDingRepository;
    private final LineProfileFemaleSpouseOfMaleRepository spouseRepository;
    private final LineProfileFemaleBioDaughterRepository daughterRepository;
    private final LineProfileSonInLawRepository sonInLawRepository;
    private final DocDirectoryRepository directoryRepository;
    private final DocDocumentRepository documentRepository;
    private final DocPageRepository pageRepository;
    private final DocPageElementRepository pageElementRepository;
    private final DocAssetGroupRepository assetGroupRepository;
    private final AssetService assetService;
    private final AuditService auditService;
    private final FamilyService familyService;
    /**
     * Checked twice before anything is written: once for creating another family and once for the
     * number of member rows in the backup.
     */
    private final MembershipQuota membershipQuota;
    /**
     * Turns a row's refCodes entry back into a local dictionary id for one domain key, falling
     * back to the id stored in the row.
     */
    private final RefCodeTranslator refCodeTranslator;

    /**
     * Rows are bound to entity fields by name: the exporter's snapshot keys and the profile beans'
     * property names equal the field names (getter naming would turn "zIndex"/"xMm" into
     * "zindex"/"xmm"). Keys that are no field (refCodes, profile, zipPath, ...) are ignored.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

    /** 导入 .zyfam 为当前用户名下的新家族。 */
    @Transactional(rollbackFor = Exception.class)
    public FamilyRowDto importFamily(MultipartFile file, String familyName, Long userId) throws IOException {
        // The upload goes to a temp file because the format check and the unsealing both work on
        // paths; both temp files are removed in the finally block whether the import succeeds or
        // fails.
        Path sealed = Files.createTempFile("zyfam-import-", FamilyBackupFormat.FILE_EXTENSION);
        // Starts as null so the finally block can still run when a failure happens before the zip
        // exists; deleteQuietly skips null.
        Path zip = null;
        try {
            file.transferTo(sealed);
            // Rejects a file that fails the format check before any decoding or database work
            // takes place.
            if (!FamilyBackupFormat.looksLikeZyfam(sealed)) {
                throw new IllegalArgumentException("不是有效的家谱备份文件（.zyfam）");
            }
            zip = Files.createTempFile("zyfam-import-", ".zip");
            FamilyBackupFormat.openToFile(sealed, zip);
            // The archive is closed when importArchive returns or throws, and only after that are
            // the temp files deleted.
            try (BackupArchive archive = BackupArchive.read(zip)) {
                return importArchive(archive, familyName, userId);
            }
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("备份文件内容已损坏，无法导入", e);
        } finally {
            deleteQuietly(sealed);
            deleteQuietly(zip);
        }
    }

    private FamilyRowDto importArchive(BackupArchive archive, String familyName, Long userId) throws IOException {
        // json returns MissingNode for an absent entry. A missing manifest therefore gives an
        // empty format text and fails this check, and a missing family.json is not an object.
        JsonNode manifest = json(archive, "manifest.json");
        JsonNode familyRow = json(archive, "family.json");
        if (!FamilyBackupFormat.FORMAT_ID.equals(manifest.path("format").asText()) || !familyRow.isObject()) {
            throw new IllegalArgumentException("备份文件格式不受支持或内容不完整");
        }
        // Read before any save because its row count feeds the quota check. An absent members.json
        // is a MissingNode of size 0.
        JsonNode members = json(archive, "members.json");
        // read drops the row's id, so saving inserts a new family rather than overwriting one.
        FamFamily family = read(familyRow, FamFamily.class);
        // A non-blank familyName argument, trimmed, overrides the backed-up name; a null or blank
        // argument keeps the name from family.json.
        String name = StringUtils.hasText(familyName) ? familyName.trim() : family.getFamilyName();
        // The name clash and quota checks run before the first save, so either failure leaves
        // nothing written.
        if (famFamilyRepository.existsOwnedActiveByName(userId, name)) {
            throw new FamilyNameConflictException(name);
        }
        membershipQuota.assertCanCreateFamily(userId);
        // Counts every row in members.json, including rows that are later skipped because their
        // lineage was not imported.
        membershipQuota.assertCanAddPeopleForOwner(userId, members.size());

        LocalDateTime now = LocalDateTime.now();
        family.setFamilyName(name);
        family.setOwnerUserId(userId);
        // Prefers the dictionary id translated from the row's refCodes; when refCodes lacks this
        // field the id bound from the row is kept.
        family.setDefaultWifeMarriageMatchCodeId(code(familyRow, "defaultWifeMarriageMatchCodeId",
                RefCodeTranslator.SPOUSE_MATCH_OF_MALE, family.getDefaultWifeMarriageMatchCodeId()));
        family.setDefaultSonInLawMarriageMatchCodeId(code(familyRow, "defaultSonInLawMarriageMatchCodeId",
                RefCodeTranslator.SPOUSE_MATCH_OF_DAUGHTER, family.getDefaultSonInLawMarriageMatchCodeId()));
        // Sharing, sample and generated-PDF state are never taken from the backup: the new family
        // always starts private, active and not a sample, with hasGeneratedHdPdf set to 0.
        family.setVisibility("private");
        family.setIsSample(0);
        family.setSampleNote(null);
        family.setHasGeneratedHdPdf(0);
        family.setStatus("active");
        // Records the family id the backup came from, or null when the manifest has no
        // sourceFamilyId.
        family.setImportSourceFamilyId(longOf(manifest, "sourceFamilyId"));
        family.setCreatedAt(now);
        family.setUpdatedAt(now);
        famFamilyRepository.save(family);
        // The id assigned by save is captured in an effectively final local so the section lambdas
        // below can use it.
        Long familyId = family.getId();

        // No other section refers to generation names, so the saver returns null and the id map is
        // discarded.
        importRows(json(archive, "generation-names.json"), FamFamilyGenerationName.class, (row, g) -> {
            g.setFamilyId(familyId);
            g.setCreatedByUserId(userId);
            g.setCreatedAt(now);
            g.setUpdatedAt(now);
            generationNameRepository.save(g);
            return null;
        });

        // 素材先行：成员头像、页面缩略图和页面元素都引用素材 id
        Map<Long, Long> groupIds = importRows(json(archive, "asset-groups.json"), DocAssetGroup.class, (row, g) -> {
            // Groups are always imported into family scope under the new family and the importing
            // user, whatever their scope was in the backup.
            g.setScope(ImageLibraryService.SCOPE_FAMILY);
            g.setFamilyId(familyId);
            g.setCreatedByUserId(userId);
            g.setCreatedAt(now);
            g.setUpdatedAt(now);
            return assetGroupRepository.save(g).getId();
        });
        // Registered before any asset file is stored, so every file written by storeImportedFile
        // below is added to a list that is only read when the transaction completes.
        List<Path> storedFiles = deleteOnRollback();
        Map<Long, Long> assetIds = importRows(json(archive, "assets.json"), DocAsset.class, (row, a) -> {
            Path source = archive.assetFile(row.path("zipPath").asText(null));
            // 未打包文件的素材不导入，引用它的地方置空
            if (source == null) {
                return null;
            }
            a.setScope(ImageLibraryService.SCOPE_FAMILY);
            a.setFamilyId(familyId);
            // Group ids are remapped; an asset whose group is absent from asset-groups.json ends
            // up with a null group.
            a.setGroupId(mapId(groupIds, a.getGroupId()));
            a.setOriginFamilyId(null);
            a.setCreatedByUserId(userId);
            DocAsset saved = assetService.storeImportedFile(a, source);
            // The physical file is recorded right after it is stored, so a later failure in any
            // section still removes it.
            storedFiles.add(assetService.resolvePhysicalPath(saved.getUrl()));
            return saved.getId();
        });

        Map<Long, Long> lineageIds = importRows(json(archive, "lineages.json"), LineLineage.class, (row, l) -> {
            // Lineages point at the managed family entity itself rather than at its id.
            l.setFamily(family);
            l.setCreatedAt(now);
            l.setUpdatedAt(now);
            return lineageRepository.save(l).getId();
        });

        // 第一遍建成员拿到新 id，第二遍回填成员间引用与资料（资料里的父母 id 也要新 id）
        Map<Long, LineMember> membersByOldId = new HashMap<>();
        // Members whose lineage was not imported are skipped: they get no new id, so anything that
        // referred to them is later set to null.
        Map<Long, Long> memberIds = importRows(members, LineMember.class, (row, m) -> {
            Long lineageId = mapId(lineageIds, longOf(row, "lineageId"));
            if (lineageId == null) {
                return null;
            }
            m.setFamilyId(familyId);
            // getReferenceById supplies a lineage reference for the new id without loading the
            // row.
            m.setLineage(lineageRepository.getReferenceById(lineageId));
            m.setGenderCodeId(code(row, "genderCodeId", RefCodeTranslator.GENDER, m.getGenderCodeId()));
            m.setAvatarAssetId(mapId(assetIds, m.getAvatarAssetId()));
            // Parent and attachment ids are cleared here because the other members' new ids are
            // not all known yet; the second pass fills them.
            m.setParentMemberId(null);
            m.setAttachedToMemberId(null);
            m.setDeletedAt(null);
            m.setCreatedByUserId(userId);
            m.setUpdatedByUserId(userId);
            m.setCreatedAt(now);
            m.setUpdatedAt(now);
            memberRepository.save(m);
            // Keyed by the id from the JSON row, because read removed the id from the entity.
            membersByOldId.put(longOf(row, "id"), m);
            return m.getId();
        });
        // In the second pass every surviving member already has a new id. For example, an old
        // parentMemberId 12 that mapped to 305 becomes 305, while a parent that was skipped or
        // absent becomes null. The entities are managed, so these changes are written at flush
        // without another save.
        for (JsonNode row : members) {
            LineMember m = membersByOldId.get(longOf(row, "id"));
            if (m != null) {
                m.setParentMemberId(mapId(memberIds, longOf(row, "parentMemberId")));
                m.setAttachedToMemberId(mapId(memberIds, longOf(row, "attachedToMemberId")));
                // Profiles are imported here rather than in the first pass because their father
                // and mother ids need the complete member map.
                importProfile(m, row, memberIds, assetIds);
            }
        }

        Map<Long, Long> directoryIds = importRows(json(archive, "directories.json"), DocDirectory.class, (row, d) -> {
            d.setFamilyId(familyId);
            d.setCreatedAt(now);
            d.setUpdatedAt(now);
            return directoryRepository.save(d).getId();
        });
        Map<Long, Long> documentIds = importRows(json(archive, "documents.json"), DocDocument.class, (row, d) -> {
            d.setFamilyId(familyId);
            // A directory id with no imported match becomes null, and the document is still saved.
            d.setDirectoryId(mapId(directoryIds, d.getDirectoryId()));
            d.setCreatedAt(now);
            d.setUpdatedAt(now);
            return documentRepository.save(d).getId();
        });
        Map<Long, Long> pageIds = importRows(json(archive, "pages.json"), DocPage.class, (row, p) -> {
            // A page whose document was not imported is dropped, and so are its elements, because
            // they can no longer map to a page id.
            p.setDocumentId(mapId(documentIds, p.getDocumentId()));
            if (p.getDocumentId() == null) {
                return null;
            }
            p.setFamilyId(familyId);
            // A thumbnail or element asset that was skipped for lacking its packed file becomes
            // null rather than a dangling id.
            p.setThumbnailAssetId(mapId(assetIds, p.getThumbnailAssetId()));
            p.setCreatedAt(now);
            p.setUpdatedAt(now);
            return pageRepository.save(p).getId();
        });
        importRows(json(archive, "page-elements.json"), DocPageElement.class, (row, e) -> {
            e.setPageId(mapId(pageIds, e.getPageId()));
            if (e.getPageId() == null) {
                return null;
            }
            e.setFamilyId(familyId);
            e.setAssetId(mapId(assetIds, e.getAssetId()));
            e.setCreatedAt(now);
            e.setUpdatedAt(now);
            pageElementRepository.save(e);
            return null;
        });

        // Logged inside the same transaction after every section has been saved, so a failed
        // import leaves no audit entry.
        auditService.log(AuditEvent.builder()
                .familyId(familyId)
                .moduleCode(AuditModules.FAMILY)
                .action("导入")
                .entityType("family")
                .entityId(familyId)
                .entityNameSnapshot(name)
                .summaryZh("导入 家族备份 " + name)
                .build());
        // The result is the family as FamilyService reads it back for this user.
        return familyService.getFamily(familyId, userId);
    }

    /** The profile is the serialized entity; its key, avatar, parents and dictionary ids are remapped. */
    private void importProfile(LineMember m, JsonNode row, Map<Long, Long> memberIds,
                               Map<Long, Long> assetIds) throws IOException {
        // A member row without an object profile simply gets no profile row.
        JsonNode json = row.get("profile");
        if (json == null || !json.isObject()) {
            return;
        }
        // nodeKind picks the profile class and the dictionary domains used for its codes; any
        // other kind drops the profile.
        switch (m.getNodeKind()) {
            case "MALE_DING" -> {
                LineProfileMaleDing p = mapper.treeToValue(json, LineProfileMaleDing.class);
                // The profile is keyed by the new member id, replacing whatever member id the
                // backup held.
                p.setMemberId(m.getId());
                p.setAvatarAssetId(mapId(assetIds, p.getAvatarAssetId()));
                p.setFatherMemberId(mapId(memberIds, p.getFatherMemberId()));
                p.setMotherMemberId(mapId(memberIds, p.getMotherMemberId()));
                // The marital code is translated from the member row's refCodes under
                // maritalCodeId, not from the profile JSON.
                p.setMaritalCodeId(code(row, "maritalCodeId", RefCodeTranslator.MARITAL_MALE_DING, p.getMaritalCodeId()));
                maleDingRepository.save(p);
            }
            case "FEMALE_BIO" -> {
                LineProfileFemaleBioDaughter p = mapper.treeToValue(json, LineProfileFemaleBioDaughter.class);
                p.setMemberId(m.getId());
                p.setAvatarAssetId(mapId(assetIds, p.getAvatarAssetId()));
                p.setFatherMemberId(mapId(memberIds, p.getFatherMemberId()));
                p.setMotherMemberId(mapId(memberIds, p.getMotherMemberId()));
                p.setMaritalCodeId(code(row, "maritalCodeId", RefCodeTranslator.MARITAL_FEMALE_BIO, p.getMaritalCodeId()));
                daughterRepository.save(p);
            }
            case "FEMALE_SPOUSE_OF_MALE" -> spouseRepository.save(spouseLike(json, LineProfileFemaleSpouseOfMale.class,
                    m, row, assetIds, RefCodeTranslator.MARITAL_WIFE_OF_MALE, RefCodeTranslator.SPOUSE_MATCH_OF_MALE));
            case "SON_IN_LAW" -> sonInLawRepository.save(spouseLike(json, LineProfileSonInLaw.class,
                    m, row, assetIds, RefCodeTranslator.MARITAL_SON_IN_LAW, RefCodeTranslator.SPOUSE_MATCH_OF_DAUGHTER));
            default -> { }
        }
    }

    /**
     * Shared by the wife and son-in-law profiles, which carry no parent ids; it remaps the member,
     * avatar, marital code and match code, and the caller saves the result.
     */
    private <T extends LineProfileSpouseBase> T spouseLike(JsonNode json, Class<T> type, LineMember m, JsonNode row,
                                                           Map<Long, Long> assetIds, String maritalDomain,
                                                           String matchDomain) throws IOException {
        T p = mapper.treeToValue(json, type);
        p.setMemberId(m.getId());
        p.setAvatarAssetId(mapId(assetIds, p.getAvatarAssetId()));
        p.setMaritalCodeId(code(row, "maritalCodeId", maritalDomain, p.getMaritalCodeId()));
        p.setMarriageMatchCodeId(code(row, "marriageMatchCodeId", matchDomain, p.getMarriageMatchCodeId()));
        return p;
    }

    /** Saves one section row by row; returns old id → new id for the rows the saver kept (non-null result). */
    private <T> Map<Long, Long> importRows(JsonNode rows, Class<T> type, RowSaver<T> saver) throws IOException {
        // Iterating a MissingNode yields nothing, so an absent section gives an empty map. A row
        // without an id is still saved but cannot be referenced, and a repeated old id keeps the
        // last new id.
        Map<Long, Long> ids = new HashMap<>();
        for (JsonNode row : rows) {
            Long newId = saver.save(row, read(row, type));
            Long oldId = longOf(row, "id");
            if (newId != null && oldId != null) {
                ids.put(oldId, newId);
            }
        }
        return ids;
    }

    @FunctionalInterface
    private interface RowSaver<T> {
        /**
         * Returns the new id to record for the row, or null to leave it out of the map, either
         * because it was skipped or because nothing refers to it.
         */
        Long save(JsonNode row, T entity) throws IOException;
    }

    /** Binds a row to a new entity without its id, so saving always inserts. */
    private <T> T read(JsonNode row, Class<T> type) throws IOException {
        // The row is copied so the original keeps its id and refCodes for importRows, longOf and
        // code, which read them after binding.
        ObjectNode copy = row.deepCopy();
        copy.remove("id");
        return mapper.treeToValue(copy, type);
    }

    private JsonNode json(BackupArchive archive, String entry) throws IOException {
        byte[] bytes = archive.json(entry);
        // A MissingNode answers path() with further missing nodes and iterates as empty, so
        // callers need no null checks for absent entries.
        return bytes == null ? MissingNode.getInstance() : mapper.readTree(bytes);
    }

    /** Stable code from the row's refCodes; the stored id is kept when refCodes lacks the field. */
    private Long code(JsonNode row, String field, String domainKey, Long storedId) {
        // Given no refCodes (a null node), the resolution falls back to storedId as described
        // above.
        return refCodeTranslator.resolve(row.get("refCodes"), field, domainKey, storedId);
    }

    private static Long longOf(JsonNode node, String field) {
        // An absent field or a JSON null gives null; otherwise asLong converts the value,
        // including numeric text.
        return node.hasNonNull(field) ? node.get(field).asLong() : null;
    }

    private static Long mapId(Map<Long, Long> ids, Long oldId) {
        // Null when there is no old id or when the referenced row was not imported; for example,
        // old 7 not in the map gives null.
        return oldId == null ? null : ids.get(oldId);
    }

    /** Asset files written by this import are removed again if the transaction does not commit. */
    private static List<Path> deleteOnRollback() {
        List<Path> files = new ArrayList<>();
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            @Override
            public void afterCompletion(int status) {
                // Any outcome other than commit, including rollback and an unknown status, deletes
                // the stored files.
                if (status != STATUS_COMMITTED) {
                    files.forEach(FamilyBackupImportService::deleteQuietly);
                }
            }
        });
        return files;
    }

    private static void deleteQuietly(Path path) {
        if (path == null) {
            return;
        }
        try {
            // Failures are ignored so that cleanup in finally or after completion never hides the
            // exception that caused it.
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
        }
    }
}
