/*
 * Builds a portable backup of one family's genealogy data. It checks that the caller owns an
 * active, non-sample family and that publishing permits a backup. It then writes a ZIP of JSON
 * snapshots plus whatever asset files can be read, and seals that ZIP into the .zyfam format.
 * exportFamily hands the sealed temp file to its caller, who must delete it. exportDownloadPayload
 * either only names the local source, or exports, uploads through BackupDelivery and deletes the
 * file itself. The persistence context is cleared between sections so entities from one section
 * are not kept while the next is loaded.
 */
package com.selrebex.genealogy.service.backup;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.selrebex.genealogy.audit.AuditEvent;
import com.selrebex.genealogy.audit.AuditModules;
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
import com.selrebex.genealogy.repository.DocAssetGroupRepository;
import com.selrebex.genealogy.repository.DocAssetRepository;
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
import com.selrebex.genealogy.service.ImageLibraryService;
import com.selrebex.genealogy.service.publishing.PublishingModule;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 家谱 .zyfam 备份包导出服务。
 */
@Service
@RequiredArgsConstructor
public class FamilyBackupExportService {

    private static final Logger log = LoggerFactory.getLogger(FamilyBackupExportService.class);

    /**
     * Gives the 14-digit yyyyMMddHHmmss suffix placed between the sanitized family name and the
     * extension in the download filename.
     */
    private static final DateTimeFormatter FILE_TS = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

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
    private final DocAssetRepository assetRepository;
    private final DocAssetGroupRepository assetGroupRepository;
    private final AssetService assetService;
    private final AuditService auditService;
    private final BackupDelivery backupDelivery;
    private final PublishingModule publishingModule;

    /**
     * Supplies the id-to-stable-code map used to attach portable codes next to raw code ids in
     * family.json and members.json.
     */
    private final RefCodeTranslator refCodeTranslator;

    /**
     * Used here only to clear the context between export sections and to detach page entities; the
     * repositories share it within the surrounding transaction.
     */
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Shared by every JSON entry; with JavaTimeModule registered and timestamp output disabled,
     * java.time values are written as ISO text rather than numbers.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    /** 导出指定家族为封装后的 .zyfam 临时文件。 */
    @Transactional
    public ExportFile exportFamily(Long familyId, Long userId) {
        // Ownership and status checks come first, so no temp file is created for a rejected
        // request.
        FamFamily family = loadOwnedFamily(familyId, userId);
        publishingModule.assertFamilyMayExportBackup(family.getId());
        Path zipTmp = null;
        Path sealedTmp = null;
        try {
            // Both temp files are created up front so the catch blocks can delete whichever
            // exists; a null path means nothing to delete.
            zipTmp = Files.createTempFile("zyfam-export-", ".zip");
            sealedTmp = Files.createTempFile("zyfam-export-", FamilyBackupFormat.FILE_EXTENSION);
            // The ZIP stream is fully closed inside buildZipToFile before sealing, so sealToFile
            // reads a finished archive.
            buildZipToFile(family, zipTmp);
            // 打包完成后清空持久化上下文，释放导出过程中加载的实体
            entityManager.clear();
            FamilyBackupFormat.sealToFile(zipTmp, sealedTmp);
            // Deleting the intermediate ZIP here and nulling the variable stops the catch blocks
            // from acting on a file that is already gone.
            Files.deleteIfExists(zipTmp);
            zipTmp = null;

            String safeName = sanitizeFilename(family.getFamilyName());
            // For example, a family named "张氏/族谱" yields "张氏_族谱", then the timestamp, then the
            // backup extension.
            String filename = safeName + LocalDateTime.now().format(FILE_TS) + FamilyBackupFormat.FILE_EXTENSION;
            auditService.log(AuditEvent.builder()
                    .familyId(familyId)
                    .moduleCode(AuditModules.FAMILY)
                    .action("导出")
                    .entityType("family")
                    .entityId(familyId)
                    .entityNameSnapshot(family.getFamilyName())
                    .summaryZh("导出 家族备份 " + family.getFamilyName())
                    .build());
            // The sealed file stays on disk; per ExportFile, the caller owns it and must delete it
            // after use.
            return new ExportFile(filename, sealedTmp, Files.size(sealedTmp));
        } catch (IOException e) {
            // On an I/O failure both temp files are removed and the checked exception is wrapped,
            // keeping its message and cause.
            deleteQuietly(zipTmp);
            deleteQuietly(sealedTmp);
            throw new IllegalStateException("导出家族备份失败：" + e.getMessage(), e);
        } catch (RuntimeException e) {
            // Runtime failures, including ones from the audit call, also clean up both files but
            // are rethrown unchanged so the transaction sees the original exception.
            deleteQuietly(zipTmp);
            deleteQuietly(sealedTmp);
            throw e;
        }
    }

    /**
     * 导出并返回前端应使用的下载来源。
     *
     * <p>未启用 CDN 时直接返回 {@code source=cvm}；启用时导出并上传，成功返回 {@code {url, filename}}
     * 及 {@code source=cdn}，上传或签名失败时回退为 {@code source=cvm}。临时文件在返回前删除。</p>
     *
     * <p>Transactional because it calls exportFamily on this instance, past the proxy; that
     * export then runs in this method's transaction.</p>
     */
    @Transactional
    public Map<String, String> exportDownloadPayload(Long familyId, Long userId) {
        // Runs the same checks before looking at delivery, so even the disabled-delivery reply is
        // only given to the owner of an exportable family.
        loadOwnedFamily(familyId, userId);
        publishingModule.assertFamilyMayExportBackup(familyId);
        Map<String, String> payload = new LinkedHashMap<>();
        // When delivery is disabled no export is built at all; the payload holds only source=cvm.
        if (!backupDelivery.enabled()) {
            payload.put("source", "cvm");
            return payload;
        }
        // Failures while building the export are outside the try below, so they propagate instead
        // of falling back to cvm.
        ExportFile file = exportFamily(familyId, userId);
        try {
            String url = backupDelivery.uploadAndSign(familyId, file.path(), file.filename());
            payload.put("url", url);
            payload.put("filename", file.filename());
            payload.put("source", "cdn");
            return payload;
        } catch (Exception ex) {
            log.warn("家族备份上传 CDN 失败，将回退本机下载 familyId={}: {}", familyId, ex.getMessage());
            payload.put("source", "cvm");
            return payload;
        } finally {
            // Runs on both the cdn and the fallback path, so the sealed file never outlives this
            // call.
            deleteQuietly(file.path());
        }
    }

    /**
     * Checks run in a fixed order: null id, missing row, non-active status, sample flag, then
     * owner match; a missing row and a non-active family give the same message.
     */
    private FamFamily loadOwnedFamily(Long familyId, Long userId) {
        if (familyId == null) {
            throw new IllegalArgumentException("familyId 不能为空");
        }
        FamFamily family = famFamilyRepository.findById(familyId)
                .orElseThrow(() -> new IllegalArgumentException("家族不存在"));
        if (!"active".equals(family.getStatus())) {
            throw new IllegalArgumentException("家族不存在");
        }
        // Only an isSample of exactly 1 blocks export; null or any other value passes.
        if (Integer.valueOf(1).equals(family.getIsSample())) {
            throw new IllegalArgumentException("示例家族不支持导出");
        }
        // A null, zero or negative userId is rejected before comparing with the owner, so it can
        // never match a null owner id.
        if (userId == null || userId <= 0 || !userId.equals(family.getOwnerUserId())) {
            throw new IllegalArgumentException("仅族谱管理员可导出家族");
        }
        return family;
    }

    /**
     * Writes entries in a fixed order, with asset files written before assets.json so each row's
     * filePacked flag is known by the time that JSON is written.
     */
    private void buildZipToFile(FamFamily family, Path zipPath) throws IOException {
        Long familyId = family.getId();
        // For a family that was itself imported, the manifest keeps pointing at the first source;
        // for example, family 42 imported from 7 records sourceFamilyId 7 and exportedFamilyId 42.
        Long rootSourceFamilyId = family.getImportSourceFamilyId() != null
                ? family.getImportSourceFamilyId() : familyId;
        // The try-with-resources closes the ZipOutputStream, which writes the central directory,
        // before control returns to the sealing step.
        try (OutputStream fos = new BufferedOutputStream(Files.newOutputStream(zipPath));
             ZipOutputStream zos = new ZipOutputStream(fos)) {

            Map<String, Object> manifest = new LinkedHashMap<>();
            manifest.put("format", FamilyBackupFormat.FORMAT_ID);
            manifest.put("exportedAt", LocalDateTime.now().toString());
            manifest.put("sourceFamilyId", rootSourceFamilyId);
            manifest.put("exportedFamilyId", familyId);
            manifest.put("sourceFamilyName", family.getFamilyName());
            // Books are not part of this export, and the manifest says so explicitly.
            manifest.put("includesBooks", false);
            writeJson(zos, "manifest.json", manifest);

            // Loaded once and reused for both the family and every member, rather than looked up
            // per row.
            Map<Long, String> refCodesById = refCodeTranslator.codesById();
            writeJson(zos, "family.json", familySnapshot(family, refCodesById));
            writeJson(zos, "generation-names.json",
                    generationNameRepository.findByFamilyIdOrderByGenerationNoAsc(familyId).stream()
                            .map(this::generationNameSnapshot).toList());

            // Family and generation-name entities are no longer needed once their JSON is written,
            // so the context is emptied before the larger lineage and member reads.
            entityManager.clear();
            // lineages / members：只导出快照字段，不直接序列化实体
            List<LineLineage> lineages = lineageRepository.findByFamily_IdAndStatusOrderBySortOrderAsc(familyId, "active");
            List<Map<String, Object>> lineageRows = new ArrayList<>(lineages.size());
            for (LineLineage l : lineages) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("id", l.getId());
                row.put("lineageName", l.getLineageName());
                row.put("sortOrder", l.getSortOrder());
                row.put("status", l.getStatus());
                lineageRows.add(row);
            }
            writeJson(zos, "lineages.json", lineageRows);
            // Dropping the list references lets the loaded entities and row maps be collected once
            // they are also cleared from the context.
            lineages = null; lineageRows = null;
            entityManager.clear();

            List<LineMember> members = memberRepository
                    .findByFamilyIdAndDeletedAtIsNullAndRecordStatusOrderByIdAsc(familyId, "active");
            List<Map<String, Object>> memberRows = new ArrayList<>(members.size());
            for (LineMember m : members) {
                // Each member snapshot may trigger one profile lookup, so member export costs one
                // extra query per member whose kind has a profile.
                memberRows.add(memberSnapshot(m, refCodesById));
            }
            writeJson(zos, "members.json", memberRows);
            members = null; memberRows = null;

            entityManager.clear();
            writeJson(zos, "directories.json", directoryRepository.findByFamilyIdAndStatusOrderBySortOrderAsc(familyId, "active").stream()
                    .map(this::directorySnapshot).toList());

            entityManager.clear();
            writeJson(zos, "documents.json", documentRepository.findByFamilyIdAndStatusOrderBySortOrderAsc(familyId, "active").stream()
                    .map(this::documentSnapshot).toList());

            // pages/elements 分别写入，每段前清空持久化上下文
            entityManager.clear();
            writePagesStreaming(zos, familyId);
            entityManager.clear();
            writePageElementsStreaming(zos, familyId);

            entityManager.clear();
            writeJson(zos, "asset-groups.json", assetGroupRepository
                    .findByScopeAndFamilyIdOrderBySortOrderAscIdAsc(ImageLibraryService.SCOPE_FAMILY, familyId).stream().map(this::groupSnapshot).toList());
            entityManager.clear();

            // Assets are read after the last clear and are not cleared again, since only their
            // getters and the file copy are used below.
            List<DocAsset> assets = assetRepository.findByScopeAndFamilyId(ImageLibraryService.SCOPE_FAMILY, familyId);
            List<Map<String, Object>> assetRows = new ArrayList<>(assets.size());
            for (DocAsset a : assets) {
                Map<String, Object> row = assetSnapshot(a);
                // The entry name uses the asset id plus the extension from its URL; for example,
                // asset 17 at ".../photo.jpg" becomes assets/files/17.jpg. zipPath is recorded
                // even when the file is not packed.
                String entryName = "assets/files/" + a.getId() + extensionOf(a.getUrl());
                row.put("zipPath", entryName);
                boolean packed = false;
                try {
                    Path physical = assetService.resolvePhysicalPath(a.getUrl());
                    // A missing path or a directory is skipped quietly, leaving filePacked false.
                    if (Files.isRegularFile(physical)) {
                        putFileEntry(zos, entryName, physical);
                        packed = true;
                    }
                } catch (RuntimeException | IOException ignored) {
                    // 资源文件无法读取时降级为仅导出元数据
                }
                row.put("filePacked", packed);
                assetRows.add(row);
            }
            writeJson(zos, "assets.json", assetRows);
        }
    }

    /** 写入 pages.json，每处理 50 页分离一次实体。 */
    private void writePagesStreaming(ZipOutputStream zos, Long familyId) throws IOException {
        // All pages for the family are loaded in a single query, ordered by document and page
        // index, before any row is built.
        List<DocPage> pages = pageRepository.findByFamilyIdOrderByDocumentIdAscPageIndexAsc(familyId);
        List<Map<String, Object>> rows = new ArrayList<>(Math.min(pages.size(), 256));
        int batch = 0;
        for (DocPage page : pages) {
            rows.add(pageSnapshot(page));
            // The counter counts pages: on the 50th, 100th and so on, only that page is detached,
            // after its values are copied into the row map.
            if (++batch % 50 == 0) {
                // 将已处理的页面实体从持久化上下文中分离
                entityManager.detach(page);
            }
        }
        writeJson(zos, "pages.json", rows);
    }

    /**
     * Loads every element of the family in one list, ordered by page and z-index, and serializes
     * the rows as one JSON entry.
     */
    private void writePageElementsStreaming(ZipOutputStream zos, Long familyId) throws IOException {
        List<DocPageElement> elements = pageElementRepository.findByFamilyIdOrderByPageIdAscZIndexAsc(familyId);
        List<Map<String, Object>> rows = new ArrayList<>(Math.min(elements.size(), 512));
        for (DocPageElement e : elements) {
            rows.add(elementSnapshot(e));
        }
        writeJson(zos, "page-elements.json", rows);
    }

    private Map<String, Object> familySnapshot(FamFamily f, Map<Long, String> refCodesById) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("familyName", f.getFamilyName());
        m.put("surname", f.getSurname());
        m.put("founderName", f.getFounderName());
        m.put("hallName", f.getHallName());
        m.put("countyName", f.getCountyName());
        m.put("locationText", f.getLocationText());
        m.put("introText", f.getIntroText());
        // 保留原始 ID，同时在 refCodes 中附带对应的稳定码
        m.put("defaultWifeMarriageMatchCodeId", f.getDefaultWifeMarriageMatchCodeId());
        m.put("defaultSonInLawMarriageMatchCodeId", f.getDefaultSonInLawMarriageMatchCodeId());
        Map<String, String> refCodes = new LinkedHashMap<>();
        putCode(refCodes, "defaultWifeMarriageMatchCodeId", f.getDefaultWifeMarriageMatchCodeId(), refCodesById);
        putCode(refCodes, "defaultSonInLawMarriageMatchCodeId", f.getDefaultSonInLawMarriageMatchCodeId(), refCodesById);
        m.put("refCodes", refCodes);
        // Visibility is always written as private, whatever the source family's setting.
        m.put("visibility", "private");
        return m;
    }

    private Map<String, Object> generationNameSnapshot(FamFamilyGenerationName g) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("generationNo", g.getGenerationNo());
        m.put("nameValue", g.getNameValue());
        m.put("outerNameValue", g.getOuterNameValue());
        return m;
    }

    private Map<String, Object> memberSnapshot(LineMember m, Map<Long, String> refCodesById) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", m.getId());
        // A member without a lineage gets a null lineageId instead of causing an error.
        row.put("lineageId", m.getLineage() != null ? m.getLineage().getId() : null);
        row.put("nodeKind", m.getNodeKind());
        row.put("genderCodeId", m.getGenderCodeId());
        row.put("parentMemberId", m.getParentMemberId());
        row.put("siblingSort", m.getSiblingSort());
        row.put("lineageDisplayOrder", m.getLineageDisplayOrder());
        row.put("generationNo", m.getGenerationNo());
        row.put("attachedToMemberId", m.getAttachedToMemberId());
        row.put("attachmentRole", m.getAttachmentRole());
        row.put("displaySurname", m.getDisplaySurname());
        row.put("displayGiven", m.getDisplayGiven());
        row.put("displayFullName", m.getDisplayFullName());
        row.put("avatarAssetId", m.getAvatarAssetId());
        row.put("isLiving", m.getIsLiving());
        row.put("bookOutputOverrideCode", m.getBookOutputOverrideCode());
        row.put("recordStatus", m.getRecordStatus());

        // The profile is the entity object returned by the matching repository, serialized by the
        // mapper as it is, or null for other node kinds or a missing row.
        Object profile = loadProfileEntity(m);
        row.put("profile", profile);
        row.put("refCodes", memberRefCodes(m, profile, refCodesById));
        return row;
    }

    /**
     * Adds genderCodeId for every member, then the marital and marriage-match codes that apply to
     * the profile's concrete type; a null profile yields only the gender code.
     */
    private Map<String, String> memberRefCodes(LineMember member, Object profile,
                                               Map<Long, String> refCodesById) {
        Map<String, String> codes = new LinkedHashMap<>();
        putCode(codes, "genderCodeId", member.getGenderCodeId(), refCodesById);
        // Male and daughter profiles carry only a marital code, while spouse and son-in-law
        // profiles also carry a marriage-match code.
        if (profile instanceof LineProfileMaleDing p) {
            putCode(codes, "maritalCodeId", p.getMaritalCodeId(), refCodesById);
        } else if (profile instanceof LineProfileFemaleSpouseOfMale p) {
            putCode(codes, "maritalCodeId", p.getMaritalCodeId(), refCodesById);
            putCode(codes, "marriageMatchCodeId", p.getMarriageMatchCodeId(), refCodesById);
        } else if (profile instanceof LineProfileFemaleBioDaughter p) {
            putCode(codes, "maritalCodeId", p.getMaritalCodeId(), refCodesById);
        } else if (profile instanceof LineProfileSonInLaw p) {
            putCode(codes, "maritalCodeId", p.getMaritalCodeId(), refCodesById);
            putCode(codes, "marriageMatchCodeId", p.getMarriageMatchCodeId(), refCodesById);
        }
        return codes;
    }

    /**
     * Adds nothing when the id is null or has no entry in the map, so refCodes holds only
     * resolvable fields and may be empty.
     */
    private void putCode(Map<String, String> target, String field, Long codeId,
                         Map<Long, String> refCodesById) {
        if (codeId == null) {
            return;
        }
        String code = refCodesById.get(codeId);
        if (code != null) {
            target.put(field, code);
        }
    }

    /**
     * Each profile table is looked up by the member's own id, so a profile row shares its member's
     * primary key.
     */
    private Object loadProfileEntity(LineMember m) {
        return switch (m.getNodeKind()) {
            case "MALE_DING" -> maleDingRepository.findById(m.getId()).orElse(null);
            case "FEMALE_SPOUSE_OF_MALE" -> spouseRepository.findById(m.getId()).orElse(null);
            case "FEMALE_BIO" -> daughterRepository.findById(m.getId()).orElse(null);
            case "SON_IN_LAW" -> sonInLawRepository.findById(m.getId()).orElse(null);
            default -> null;
        };
    }

    private Map<String, Object> directorySnapshot(DocDirectory d) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", d.getId());
        m.put("directoryName", d.getDirectoryName());
        m.put("sortOrder", d.getSortOrder());
        m.put("isSystem", d.getIsSystem());
        m.put("status", d.getStatus());
        return m;
    }

    /**
     * directoryId is kept so documents can be reattached to the directories exported in
     * directories.json.
     */
    private Map<String, Object> documentSnapshot(DocDocument d) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", d.getId());
        m.put("directoryId", d.getDirectoryId());
        m.put("documentName", d.getDocumentName());
        m.put("documentType", d.getDocumentType());
        m.put("sortOrder", d.getSortOrder());
        m.put("sizeOptionKey", d.getSizeOptionKey());
        m.put("contentNumberStyle", d.getContentNumberStyle());
        m.put("status", d.getStatus());
        return m;
    }

    /**
     * Page settings and render data are copied as stored values; thumbnailAssetId refers to an
     * asset in assets.json.
     */
    private Map<String, Object> pageSnapshot(DocPage p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", p.getId());
        m.put("documentId", p.getDocumentId());
        m.put("pageIndex", p.getPageIndex());
        m.put("pageTitle", p.getPageTitle());
        m.put("sizeOptionKey", p.getSizeOptionKey());
        m.put("pageSettingsJson", p.getPageSettingsJson());
        m.put("renderJson", p.getRenderJson());
        m.put("thumbnailAssetId", p.getThumbnailAssetId());
        return m;
    }

    /**
     * Position and size fields are the element's millimetre values, together with z-index,
     * rotation and writing mode.
     */
    private Map<String, Object> elementSnapshot(DocPageElement e) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", e.getId());
        m.put("pageId", e.getPageId());
        m.put("elementType", e.getElementType());
        m.put("zIndex", e.getZIndex());
        m.put("xMm", e.getXMm());
        m.put("yMm", e.getYMm());
        m.put("wMm", e.getWMm());
        m.put("hMm", e.getHMm());
        m.put("rotateDeg", e.getRotateDeg());
        m.put("writingMode", e.getWritingMode());
        m.put("assetId", e.getAssetId());
        m.put("fontId", e.getFontId());
        m.put("contentJson", e.getContentJson());
        m.put("styleJson", e.getStyleJson());
        return m;
    }

    /**
     * Groups come from the family scope only, sorted by sort order and then id.
     */
    private Map<String, Object> groupSnapshot(DocAssetGroup g) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", g.getId());
        m.put("groupName", g.getGroupName());
        m.put("sortOrder", g.getSortOrder());
        m.put("isSystemDefault", g.getIsSystemDefault());
        return m;
    }

    /**
     * The checksum and size are copied from the stored record, not recomputed from the file that
     * gets packed.
     */
    private Map<String, Object> assetSnapshot(DocAsset a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", a.getId());
        m.put("groupId", a.getGroupId());
        m.put("catalogKey", a.getCatalogKey());
        m.put("assetName", a.getAssetName());
        m.put("url", a.getUrl());
        m.put("mimeType", a.getMimeType());
        m.put("sizeBytes", a.getSizeBytes());
        m.put("checksumSm3", a.getChecksumSm3());
        return m;
    }

    /**
     * The whole value is serialized to a byte array in memory before it is written, so the largest
     * list sets the peak memory of its entry.
     */
    private void writeJson(ZipOutputStream zos, String name, Object value) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        zos.putNextEntry(entry);
        byte[] bytes = mapper.writeValueAsBytes(value);
        zos.write(bytes);
        zos.closeEntry();
    }

    /**
     * The file is streamed into the entry without loading it fully into memory, and its stream is
     * closed before the entry is.
     */
    private static void putFileEntry(ZipOutputStream zos, String name, Path file) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        zos.putNextEntry(entry);
        try (InputStream in = Files.newInputStream(file)) {
            in.transferTo(zos);
        }
        zos.closeEntry();
    }

    /**
     * Only the last path segment is searched for a dot, so "v1.2/readme" gives "", while
     * "a/b.photo.jpg" gives ".jpg"; a null URL also gives "".
     */
    private static String extensionOf(String url) {
        if (url == null) {
            return "";
        }
        int slash = url.lastIndexOf('/');
        String name = slash >= 0 ? url.substring(slash + 1) : url;
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot) : "";
    }

    /**
     * A null or blank name becomes "家族"; each run of backslash, slash, colon, asterisk, question
     * mark, quote, angle brackets, pipe, CR or LF collapses into one underscore.
     */
    private static String sanitizeFilename(String name) {
        String raw = name == null ? "家族" : name.trim();
        if (raw.isEmpty()) {
            raw = "家族";
        }
        return raw.replaceAll("[\\\\/:*?\"<>|\\r\\n]+", "_");
    }

    /**
     * Used only on cleanup paths, where a failed delete must not hide the original outcome, so its
     * IOException is ignored.
     */
    private static void deleteQuietly(Path path) {
        if (path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
        }
    }

    /**
     * 导出产物的元数据：文件名 + 临时文件路径 + 字节总量。
     *
     * <p>临时文件由调用方在使用后删除。</p>
     */
    public record ExportFile(String filename, Path path, long sizeBytes) {
    }
}
