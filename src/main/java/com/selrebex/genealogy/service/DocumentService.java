/*
 * Manages a family's genealogy texts: directories, the documents filed in them, and each
 * document's pages of positioned elements. Reads (getCatalog, getDocumentContent) load active
 * entities and map them to DTOs. Each mutating public method except ensureDefaultDirectories first
 * passes the sample-family guard, changes entities, and most finish with an entry through
 * logDocumentAudit. Directories are soft-deleted by status, while documents are removed together
 * with their pages and elements after the publishing module is consulted. Sample families see a
 * virtual catalog of the default names with no rows behind it; other families get those defaults
 * created on their first catalog read or directory creation.
 */
package com.selrebex.genealogy.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.selrebex.genealogy.audit.AuditEvent;
import com.selrebex.genealogy.audit.AuditModules;
import com.selrebex.genealogy.dto.DocCatalogDto;
import com.selrebex.genealogy.dto.DocDirectoryCreateRequest;
import com.selrebex.genealogy.dto.DocDirectoryNodeDto;
import com.selrebex.genealogy.dto.DocDirectoryRenameRequest;
import com.selrebex.genealogy.dto.DocDocumentContentDto;
import com.selrebex.genealogy.dto.DocDocumentContentSaveRequest;
import com.selrebex.genealogy.dto.DocDocumentCreateRequest;
import com.selrebex.genealogy.dto.DocDocumentSummaryDto;
import com.selrebex.genealogy.dto.DocDocumentUpdateRequest;
import com.selrebex.genealogy.dto.DocPageDetailDto;
import com.selrebex.genealogy.dto.DocPageElementDetailDto;
import com.selrebex.genealogy.dto.DocPageElementSaveDto;
import com.selrebex.genealogy.dto.DocPageSaveDto;
import com.selrebex.genealogy.dto.DocReorderRequest;
import com.selrebex.genealogy.entity.DocDirectory;
import com.selrebex.genealogy.entity.DocDocument;
import com.selrebex.genealogy.entity.DocPage;
import com.selrebex.genealogy.entity.DocPageElement;
import com.selrebex.genealogy.entity.FamFamily;
import com.selrebex.genealogy.repository.DocDirectoryRepository;
import com.selrebex.genealogy.repository.DocDocumentRepository;
import com.selrebex.genealogy.repository.DocPageElementRepository;
import com.selrebex.genealogy.repository.DocPageRepository;
import com.selrebex.genealogy.repository.FamFamilyRepository;
import com.selrebex.genealogy.service.publishing.PublishingModule;
import com.selrebex.genealogy.util.NumberStyleConverter;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class DocumentService {

    /**
     * Fourteen names seeded as system directories (isSystem 1) in list order, so their sort orders
     * run 0 to 13; the same list forms the in-memory catalog shown for sample families.
     */
    private static final List<String> DEFAULT_DIRECTORY_NAMES = List.of(
            "序", "源流", "行派", "画像", "村图", "祠堂",
            "坟茔", "谱例", "谱论", "家规祖训", "传记", "艺文", "附录", "后跋");

    private final FamFamilyRepository famFamilyRepository;
    private final DocDirectoryRepository directoryRepository;
    private final DocDocumentRepository documentRepository;
    private final DocPageRepository pageRepository;
    private final DocPageElementRepository elementRepository;
    /**
     * Consulted before a document is deleted, and told about renames and deletions so its catalog
     * arrangements can follow.
     */
    private final PublishingModule publishingModule;
    /**
     * Reads and rewrites page settings JSON, only to get and set the canvasZoomPercent key.
     */
    private final ObjectMapper objectMapper;
    /**
     * Used through assertFamilyWritable.
     */
    private final SampleFamilyGuard sampleFamilyGuard;
    private final AuditService auditService;

    /**
     * Used to flush pending deletes and index updates so they reach the database before the
     * statements that depend on them.
     */
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Throws for a missing or inactive family, returns the virtual catalog for sample families,
     * and otherwise lists active directories by sortOrder, each with its active documents by
     * sortOrder, using one document query per directory.
     */
    public DocCatalogDto getCatalog(Long familyId) {
        FamFamily family = loadActiveFamily(familyId);
        // isSample is an Integer, so comparing from the constant side treats a null flag as not a
        // sample.
        if (Integer.valueOf(1).equals(family.getIsSample())) {
            return buildVirtualSampleCatalog(family);
        }
        // Seeding before the read means a family's first catalog request already shows the
        // fourteen default directories.
        ensureDefaultDirectories(familyId);
        List<DocDirectory> directories = directoryRepository.findByFamilyIdAndStatusOrderBySortOrderAsc(
                familyId, "active");
        List<DocDirectoryNodeDto> nodes = directories.stream().map(dir -> {
            List<DocDocumentSummaryDto> docs = documentRepository
                    .findByDirectoryIdAndStatusOrderBySortOrderAsc(dir.getId(), "active")
                    .stream()
                    .map(this::toDocumentSummary)
                    .collect(Collectors.toList());
            return DocDirectoryNodeDto.builder()
                    .id(dir.getId())
                    .directoryName(dir.getDirectoryName())
                    .sortOrder(dir.getSortOrder())
                    .isSystem(dir.getIsSystem())
                    .documents(docs)
                    .build();
        }).collect(Collectors.toList());
        return DocCatalogDto.builder()
                .familyId(family.getId())
                .familyName(family.getFamilyName())
                .isSample(family.getIsSample())
                .directories(nodes)
                .build();
    }

    /**
     * Built purely in memory: ids are null, sortOrder is the list position, and no documents are
     * attached, so reading a sample family never creates rows for it.
     */
    private DocCatalogDto buildVirtualSampleCatalog(FamFamily family) {
        List<DocDirectoryNodeDto> nodes = new ArrayList<>();
        for (int i = 0; i < DEFAULT_DIRECTORY_NAMES.size(); i++) {
            nodes.add(DocDirectoryNodeDto.builder()
                    .id(null)
                    .directoryName(DEFAULT_DIRECTORY_NAMES.get(i))
                    .sortOrder(i)
                    .isSystem(1)
                    .documents(List.of())
                    .build());
        }
        return DocCatalogDto.builder()
                .familyId(family.getId())
                .familyName(family.getFamilyName())
                .isSample(1)
                .directories(nodes)
                .build();
    }

    @Transactional
    public DocDirectoryNodeDto createDirectory(DocDirectoryCreateRequest request) {
        Long familyId = request.getFamilyId();
        assertFamilyWritable(familyId);
        // Seeding must come before the sort-order lookup: otherwise the new directory would be the
        // family's only active one, get order 0, and ensureDefaultDirectories would then never
        // seed because the list is no longer empty.
        ensureDefaultDirectories(familyId);
        // Names are compared after trimming, so " 序 " collides with an existing "序".
        String name = request.getDirectoryName().trim();
        // Uniqueness is checked only among active directories, so a soft-deleted directory's name
        // can be used again.
        if (directoryRepository.existsByFamilyIdAndDirectoryNameAndStatus(familyId, name, "active")) {
            throw new IllegalArgumentException("该家族下已存在同名目录");
        }
        // Worked example for the sort order below: with the defaults at 0..13 the maximum is 13
        // and the new directory gets 14; orElse(-1) gives 0 when none are active.
        LocalDateTime now = LocalDateTime.now();
        // The new directory is appended after all active directories, one past their largest
        // sort order.
        int sortOrder = directoryRepository.findByFamilyIdAndStatusOrderBySortOrderAsc(familyId, "active").stream()
                .mapToInt(DocDirectory::getSortOrder).max().orElse(-1) + 1;
        DocDirectory dir = new DocDirectory();
        dir.setFamilyId(familyId);
        dir.setDirectoryName(name);
        dir.setSortOrder(sortOrder);
        // 0 marks a user-created directory; seeded ones carry 1.
        dir.setIsSystem(0);
        dir.setStatus("active");
        dir.setCreatedAt(now);
        dir.setUpdatedAt(now);
        // Reassigned to the saved instance so the generated id is available for the audit entry
        // and the returned DTO.
        dir = directoryRepository.save(dir);
        logDocumentAudit(
                dir.getFamilyId(), "新增", "doc_directory", dir.getId(),
                dir.getDirectoryName(), "新增 文献目录 " + dir.getDirectoryName());
        return DocDirectoryNodeDto.builder()
                .id(dir.getId())
                .directoryName(dir.getDirectoryName())
                .sortOrder(dir.getSortOrder())
                .isSystem(dir.getIsSystem())
                .documents(List.of())
                .build();
    }

    /**
     * Loads only an active directory; the duplicate check is skipped when the trimmed name is
     * unchanged, so renaming to the same name succeeds and still touches updatedAt and writes an
     * audit entry.
     */
    @Transactional
    public void renameDirectory(Long directoryId, DocDirectoryRenameRequest request) {
        DocDirectory dir = loadDirectory(directoryId);
        assertFamilyWritable(dir.getFamilyId());
        String name = request.getDirectoryName().trim();
        if (!name.equals(dir.getDirectoryName())
                && directoryRepository.existsByFamilyIdAndDirectoryNameAndStatus(
                        dir.getFamilyId(), name, "active")) {
            throw new IllegalArgumentException("该家族下已存在同名目录");
        }
        dir.setDirectoryName(name);
        dir.setUpdatedAt(LocalDateTime.now());
        directoryRepository.save(dir);
        logDocumentAudit(
                dir.getFamilyId(), "修改", "doc_directory", dir.getId(),
                name, "修改 文献目录 " + name);
    }

    /**
     * Refuses while any active document remains in the directory, then soft-deletes it by setting
     * status to "deleted", which loadDirectory and the catalog query then exclude.
     */
    @Transactional
    public void deleteDirectory(Long directoryId) {
        DocDirectory dir = loadDirectory(directoryId);
        assertFamilyWritable(dir.getFamilyId());
        long docCount = documentRepository.countByDirectoryIdAndStatus(directoryId, "active");
        if (docCount > 0) {
            throw new IllegalArgumentException("目录下仍有谱文，请先删除谱文");
        }
        String dirName = dir.getDirectoryName();
        Long familyId = dir.getFamilyId();
        Long dirId = dir.getId();
        dir.setStatus("deleted");
        dir.setUpdatedAt(LocalDateTime.now());
        directoryRepository.save(dir);
        logDocumentAudit(
                familyId, "删除", "doc_directory", dirId,
                dirName, "删除 文献目录 " + dirName);
    }

    /**
     * Each id's position in orderedIds becomes its sortOrder: for [7, 3, 9], directory 7 gets 0, 3
     * gets 1 and 9 gets 2. Directories left out of the list keep their old values, which may then
     * tie with new ones. Any missing or foreign id throws, and the transaction rolls back every
     * change made so far.
     */
    @Transactional
    public void reorderDirectories(Long familyId, DocReorderRequest request) {
        assertFamilyWritable(familyId);
        for (int i = 0; i < request.getOrderedIds().size(); i++) {
            Long id = request.getOrderedIds().get(i);
            DocDirectory dir = directoryRepository.findById(id)
                    .orElseThrow(() -> new IllegalArgumentException("目录不存在"));
            if (!familyId.equals(dir.getFamilyId())) {
                throw new IllegalArgumentException("目录不属于当前家族");
            }
            dir.setSortOrder(i);
            dir.setUpdatedAt(LocalDateTime.now());
            directoryRepository.save(dir);
        }
        logDocumentAudit(
                familyId, "调整", "doc_directory", null,
                null, "调整 文献目录排序");
    }

    /**
     * The directory must belong to the request's family, which keeps a document's familyId equal
     * to its directory's.
     */
    @Transactional
    public DocDocumentSummaryDto createDocument(DocDocumentCreateRequest request) {
        assertFamilyWritable(request.getFamilyId());
        DocDirectory dir = loadDirectory(request.getDirectoryId());
        if (!request.getFamilyId().equals(dir.getFamilyId())) {
            throw new IllegalArgumentException("目录不属于当前家族");
        }
        String name = request.getDocumentName().trim();
        LocalDateTime now = LocalDateTime.now();
        // The new document goes after the active documents already in the directory, one past
        // their largest sort order.
        int sortOrder = documentRepository.findByDirectoryIdAndStatusOrderBySortOrderAsc(
                request.getDirectoryId(), "active").stream().mapToInt(DocDocument::getSortOrder).max().orElse(-1) + 1;
        DocDocument doc = new DocDocument();
        doc.setFamilyId(request.getFamilyId());
        doc.setDirectoryId(request.getDirectoryId());
        doc.setDocumentName(name);
        // Documents created here are always of type "article".
        doc.setDocumentType("article");
        doc.setSortOrder(sortOrder);
        // A blank size key is stored as null rather than as an empty string.
        doc.setSizeOptionKey(trimToNull(request.getSizeOptionKey()));
        doc.setStatus("active");
        doc.setCreatedAt(now);
        doc.setUpdatedAt(now);
        doc = documentRepository.save(doc);

        // Every new document starts with one page at index 0 whose settings carry a zoom of 100,
        // the value extractCanvasZoom later reads back; the page inherits the document's size key.
        DocPage page = new DocPage();
        page.setFamilyId(request.getFamilyId());
        page.setDocumentId(doc.getId());
        page.setPageIndex(0);
        page.setPageTitle("第1页");
        page.setSizeOptionKey(doc.getSizeOptionKey());
        page.setPageSettingsJson("{\"canvasZoomPercent\":100}");
        page.setCreatedAt(now);
        page.setUpdatedAt(now);
        pageRepository.save(page);

        logDocumentAudit(
                request.getFamilyId(), "新增", "doc_document", doc.getId(),
                name, "新增 文献 " + name);
        return toDocumentSummary(doc);
    }

    /**
     * Partial update: a null or blank name keeps the old one; a null size key leaves it alone
     * while a blank one clears it to null; a non-null number style is stored in the form
     * NumberStyleConverter normalises it to.
     */
    @Transactional
    public void updateDocument(Long documentId, DocDocumentUpdateRequest request) {
        DocDocument doc = loadDocument(documentId);
        assertFamilyWritable(doc.getFamilyId());
        String oldName = doc.getDocumentName();
        boolean renamed = false;
        if (request.getDocumentName() != null && !request.getDocumentName().isBlank()) {
            String newName = request.getDocumentName().trim();
            renamed = !newName.equals(oldName);
            doc.setDocumentName(newName);
        }
        if (request.getSizeOptionKey() != null) {
            doc.setSizeOptionKey(trimToNull(request.getSizeOptionKey()));
        }
        if (request.getContentNumberStyle() != null) {
            doc.setContentNumberStyle(
                    NumberStyleConverter.normalizeDocumentStyle(
                            request.getContentNumberStyle()));
        }
        doc.setUpdatedAt(LocalDateTime.now());
        documentRepository.save(doc);
        // Publishing is told only when the trimmed name really differs, and only after the save;
        // the audit entry below is written even when nothing changed.
        if (renamed) {
            publishingModule.onDocumentRenamed(documentId, oldName, doc.getDocumentName());
        }
        logDocumentAudit(
                doc.getFamilyId(), "修改", "doc_document", doc.getId(),
                doc.getDocumentName(), "修改 文献 " + doc.getDocumentName());
    }

    /**
     * Refuses while the publishing catalog references the document, then removes the document and
     * its content outright rather than by status.
     */
    @Transactional
    public void deleteDocument(Long documentId) {
        DocDocument doc = loadDocument(documentId);
        assertFamilyWritable(doc.getFamilyId());
        if (publishingModule.isDocumentReferencedByCatalog(documentId)) {
            throw new IllegalArgumentException("该谱文已被谱书目录编排引用，请先解除引用后再删除");
        }
        String docName = doc.getDocumentName();
        Long familyId = doc.getFamilyId();
        Long docId = doc.getId();
        deleteDocumentCascade(doc);
        logDocumentAudit(
                familyId, "删除", "doc_document", docId,
                docName, "删除 文献 " + docName);
    }

    /**
     * Same positional scheme as reorderDirectories, but every id must already sit in this
     * directory, so documents cannot be moved between directories here.
     */
    @Transactional
    public void reorderDocuments(Long directoryId, DocReorderRequest request) {
        DocDirectory dir = loadDirectory(directoryId);
        assertFamilyWritable(dir.getFamilyId());
        for (int i = 0; i < request.getOrderedIds().size(); i++) {
            Long id = request.getOrderedIds().get(i);
            DocDocument doc = documentRepository.findById(id)
                    .orElseThrow(() -> new IllegalArgumentException("谱文不存在"));
            if (!directoryId.equals(doc.getDirectoryId())) {
                throw new IllegalArgumentException("谱文不属于当前目录");
            }
            doc.setSortOrder(i);
            doc.setUpdatedAt(LocalDateTime.now());
            documentRepository.save(doc);
        }
        logDocumentAudit(
                dir.getFamilyId(), "调整", "doc_document", null,
                null, "调整 文献排序");
    }

    /**
     * The family is loaded only to reject inactive ones; no writable check applies, so sample
     * families' documents can be read. The zoom comes from the lowest-indexed page, and each
     * page's elements come back in ascending zIndex from one query per page.
     */
    public DocDocumentContentDto getDocumentContent(Long documentId) {
        DocDocument doc = loadDocument(documentId);
        loadActiveFamily(doc.getFamilyId());
        List<DocPage> pages = pageRepository.findByDocumentIdOrderByPageIndexAsc(documentId);
        Integer canvasZoom = extractCanvasZoom(pages);
        List<DocPageDetailDto> pageDtos = pages.stream()
                .map(this::toPageDetail)
                .collect(Collectors.toList());
        return DocDocumentContentDto.builder()
                .id(doc.getId())
                .familyId(doc.getFamilyId())
                .directoryId(doc.getDirectoryId())
                .documentName(doc.getDocumentName())
                .sizeOptionKey(doc.getSizeOptionKey())
                .contentNumberStyle(doc.getContentNumberStyle())
                .canvasZoomPercent(canvasZoom)
                .pages(pageDtos)
                .build();
    }

    /**
     * 单体保存：页 id 稳定，保存后返回页 id 列表。
     */
    @Transactional
    public List<Long> saveDocumentContent(Long documentId, DocDocumentContentSaveRequest request) {
        // Incoming pages are matched to stored ones by id. Stored pages not referenced are deleted
        // with their elements, matched pages are parked at negative indexes, then each incoming
        // page is written in list order. Example: stored pages 10 (index 0) and 11 (index 1),
        // incoming [11, new]: 10 is deleted, 11 is parked at -1 and then set to index 0, and a new
        // page is inserted at index 1; the result is [11, newId], in incoming order.
        DocDocument doc = loadDocument(documentId);
        assertFamilyWritable(doc.getFamilyId());
        LocalDateTime now = LocalDateTime.now();
        List<DocPageSaveDto> incoming = request.getPages();
        // Rejecting an empty list keeps every document at one page or more.
        if (incoming == null || incoming.isEmpty()) {
            throw new IllegalArgumentException("谱文至少应包含一页");
        }

        List<DocPage> existingPages = pageRepository.findByDocumentIdOrderByPageIndexAsc(documentId);
        Map<Long, DocPage> existingById = new LinkedHashMap<>();
        for (DocPage page : existingPages) {
            existingById.put(page.getId(), page);
        }

        // Ids that do not belong to this document are not reused; such entries become new pages.
        // The set also collapses repeated ids.
        Set<Long> reusedIds = new LinkedHashSet<>();
        for (DocPageSaveDto pageDto : incoming) {
            if (pageDto.getId() != null && existingById.containsKey(pageDto.getId())) {
                reusedIds.add(pageDto.getId());
            }
        }

        List<Long> removedIds = existingPages.stream()
                .map(DocPage::getId)
                .filter(id -> !reusedIds.contains(id))
                .collect(Collectors.toList());
        // Elements go before their pages, and the flush makes both deletes run before later
        // inserts take over the freed page indexes.
        if (!removedIds.isEmpty()) {
            elementRepository.deleteByPageIdIn(removedIds);
            pageRepository.deleteAllById(removedIds);
            entityManager.flush();
        }

        // 先把待复用页的 page_index 挪到负数，避免与本次写入的新页序冲突
        if (!reusedIds.isEmpty()) {
            // Each reused page gets its own value, -1, -2, -3 and so on, and the flush forces
            // these updates out before any final index is written.
            int park = -1;
            for (Long id : reusedIds) {
                existingById.get(id).setPageIndex(park--);
                pageRepository.save(existingById.get(id));
            }
            entityManager.flush();
        }

        List<Long> savedIds = new ArrayList<>(incoming.size());
        // Only the first occurrence of an id reuses its page: for incoming ids [5, 5] the first
        // entry updates page 5 and the second, because add returns false, becomes a fresh page.
        Set<Long> claimedIds = new LinkedHashSet<>();
        for (int i = 0; i < incoming.size(); i++) {
            DocPageSaveDto pageDto = incoming.get(i);
            // A missing pageIndex falls back to the entry's position in the list.
            int pageIndex = pageDto.getPageIndex() != null ? pageDto.getPageIndex() : i;
            Long incomingId = pageDto.getId();
            // Also yields null for an id absent from existingById, so such an entry is created as
            // a new page.
            DocPage page = incomingId != null && claimedIds.add(incomingId)
                    ? existingById.get(incomingId) : null;
            boolean reused = page != null;
            if (!reused) {
                page = new DocPage();
                page.setFamilyId(doc.getFamilyId());
                page.setDocumentId(documentId);
                page.setCreatedAt(now);
            }
            page.setPageIndex(pageIndex);
            page.setPageTitle(trimToNull(pageDto.getPageTitle()));
            // A page without its own size key takes the document's; a blank result is stored as
            // null.
            page.setSizeOptionKey(trimToNull(
                    pageDto.getSizeOptionKey() != null ? pageDto.getSizeOptionKey() : doc.getSizeOptionKey()));
            // The unchanged flag is honoured only for reused pages; it keeps the stored settings
            // and skips the element rewrite, while for new pages settings and elements always come
            // from the request.
            boolean contentUnchanged = reused && Boolean.TRUE.equals(pageDto.getContentUnchanged());
            String settings = contentUnchanged
                    ? page.getPageSettingsJson()
                    : pageDto.getPageSettingsJson();
            // The zoom is merged into whichever page is saved at index 0, even an unchanged one,
            // since that is the page extractCanvasZoom reads.
            if (pageIndex == 0 && request.getCanvasZoomPercent() != null) {
                settings = mergeCanvasZoom(settings, request.getCanvasZoomPercent());
            }
            page.setPageSettingsJson(settings);
            page.setUpdatedAt(now);
            // Reassigned so new pages carry their generated id into savedIds and into the elements
            // below.
            page = pageRepository.save(page);
            savedIds.add(page.getId());

            if (contentUnchanged) {
                continue;
            }

            // A reused page's elements are all deleted and flushed, then recreated from the
            // request, so every content save replaces the element set and gives elements new ids.
            if (reused) {
                elementRepository.deleteByPageIdIn(List.of(page.getId()));
                entityManager.flush();
            }

            if (pageDto.getElements() != null) {
                for (DocPageElementSaveDto elDto : pageDto.getElements()) {
                    DocPageElement el = new DocPageElement();
                    el.setFamilyId(doc.getFamilyId());
                    el.setPageId(page.getId());
                    el.setElementType(elDto.getElementType());
                    // A missing zIndex becomes 0; coordinates and size are rounded to two
                    // decimals, and missing ones become 0.
                    el.setZIndex(elDto.getZIndex() != null ? elDto.getZIndex() : 0);
                    el.setXMm(roundMm(elDto.getXMm()));
                    el.setYMm(roundMm(elDto.getYMm()));
                    el.setWMm(roundMm(elDto.getWMm()));
                    el.setHMm(roundMm(elDto.getHMm()));
                    el.setRotateDeg(elDto.getRotateDeg() != null
                            ? roundMm(elDto.getRotateDeg()) : BigDecimal.ZERO);
                    el.setWritingMode(trimToNull(elDto.getWritingMode()));
                    el.setAssetId(elDto.getAssetId());
                    el.setFontId(elDto.getFontId());
                    el.setContentJson(elDto.getContentJson());
                    el.setStyleJson(elDto.getStyleJson());
                    el.setCreatedAt(now);
                    el.setUpdatedAt(now);
                    elementRepository.save(el);
                }
            }
        }

        // No audit entry is written per save; closeDocumentContentEditSession records the edit
        // once.
        doc.setUpdatedAt(now);
        documentRepository.save(doc);
        return savedIds;
    }

    /**
     * Writes nothing but one "编辑" audit entry for the document, so an editing session is logged
     * once however many content saves it made.
     */
    public void closeDocumentContentEditSession(Long documentId) {
        DocDocument doc = loadDocument(documentId);
        assertFamilyWritable(doc.getFamilyId());
        logDocumentAudit(
                doc.getFamilyId(), "编辑", "doc_document_content", doc.getId(),
                doc.getDocumentName(), "编辑 文献 " + doc.getDocumentName());
    }

    /**
     * Synchronized so that parallel first reads of a family's catalog create the defaults once:
     * getCatalog calls it on this instance, where each save commits on its own, and a second
     * caller waits and then finds them.
     */
    @Transactional
    public synchronized void ensureDefaultDirectories(Long familyId) {
        // Seeds only when the family has no active directory at all; if every directory, system
        // ones included, has been soft-deleted, the next call seeds all fourteen again.
        List<DocDirectory> existing = directoryRepository.findByFamilyIdAndStatusOrderBySortOrderAsc(
                familyId, "active");
        if (!existing.isEmpty()) {
            return;
        }
        LocalDateTime now = LocalDateTime.now();
        for (int i = 0; i < DEFAULT_DIRECTORY_NAMES.size(); i++) {
            DocDirectory dir = new DocDirectory();
            dir.setFamilyId(familyId);
            dir.setDirectoryName(DEFAULT_DIRECTORY_NAMES.get(i));
            dir.setSortOrder(i);
            dir.setIsSystem(1);
            dir.setStatus("active");
            dir.setCreatedAt(now);
            dir.setUpdatedAt(now);
            directoryRepository.save(dir);
        }
    }

    /**
     * Publishing is notified first, then children are removed before parents, elements of every
     * page, then the pages, then the document, so no element or page is left pointing at a removed
     * document.
     */
    private void deleteDocumentCascade(DocDocument doc) {
        publishingModule.onDocumentDeleting(doc.getId());
        List<DocPage> pages = pageRepository.findByDocumentIdOrderByPageIndexAsc(doc.getId());
        if (!pages.isEmpty()) {
            List<Long> pageIds = pages.stream().map(DocPage::getId).collect(Collectors.toList());
            elementRepository.deleteByPageIdIn(pageIds);
        }
        pageRepository.deleteByDocumentId(doc.getId());
        // Forces the bulk page and element deletes out before the document row is deleted.
        entityManager.flush();
        documentRepository.delete(doc);
    }

    private DocPageDetailDto toPageDetail(DocPage page) {
        List<DocPageElementDetailDto> elements = elementRepository
                .findByPageIdOrderByZIndexAsc(page.getId())
                .stream()
                .map(this::toElementDetail)
                .collect(Collectors.toList());
        return DocPageDetailDto.builder()
                .id(page.getId())
                .pageIndex(page.getPageIndex())
                .pageTitle(page.getPageTitle())
                .sizeOptionKey(page.getSizeOptionKey())
                .pageSettingsJson(page.getPageSettingsJson())
                .elements(elements)
                .build();
    }

    private DocPageElementDetailDto toElementDetail(DocPageElement el) {
        return DocPageElementDetailDto.builder()
                .id(el.getId())
                .elementType(el.getElementType())
                .zIndex(el.getZIndex())
                .xMm(el.getXMm())
                .yMm(el.getYMm())
                .wMm(el.getWMm())
                .hMm(el.getHMm())
                .rotateDeg(el.getRotateDeg())
                .writingMode(el.getWritingMode())
                .assetId(el.getAssetId())
                .fontId(el.getFontId())
                .contentJson(el.getContentJson())
                .styleJson(el.getStyleJson())
                .build();
    }

    private DocDocumentSummaryDto toDocumentSummary(DocDocument doc) {
        return DocDocumentSummaryDto.builder()
                .id(doc.getId())
                .directoryId(doc.getDirectoryId())
                .documentName(doc.getDocumentName())
                .sizeOptionKey(doc.getSizeOptionKey())
                .contentNumberStyle(doc.getContentNumberStyle())
                .sortOrder(doc.getSortOrder())
                .build();
    }

    /**
     * Returns 100 when there are no pages, the first page's settings are blank or malformed, or
     * the key is absent; a value asInt cannot convert also falls back to 100.
     */
    private Integer extractCanvasZoom(List<DocPage> pages) {
        if (pages.isEmpty()) {
            return 100;
        }
        String json = pages.get(0).getPageSettingsJson();
        if (json == null || json.isBlank()) {
            return 100;
        }
        try {
            JsonNode node = objectMapper.readTree(json);
            if (node.has("canvasZoomPercent")) {
                return node.get("canvasZoomPercent").asInt(100);
            }
        } catch (JsonProcessingException ignored) {
            // ignore malformed settings
        }
        return 100;
    }

    /**
     * Keeps existing keys and overwrites only the zoom: '{"grid":true}' with 120 becomes
     * '{"grid":true,"canvasZoomPercent":120}'. Null or blank settings start from an empty object,
     * and unparseable settings are replaced by an object holding only the zoom.
     */
    private String mergeCanvasZoom(String settingsJson, Integer zoom) {
        try {
            ObjectNode node = settingsJson != null && !settingsJson.isBlank()
                    ? (ObjectNode) objectMapper.readTree(settingsJson)
                    : objectMapper.createObjectNode();
            node.put("canvasZoomPercent", zoom);
            return objectMapper.writeValueAsString(node);
        } catch (JsonProcessingException e) {
            return "{\"canvasZoomPercent\":" + zoom + "}";
        }
    }

    /**
     * HALF_UP to two places: 12.345 becomes 12.35 and 12.344 becomes 12.34; null becomes 0 so
     * stored geometry is never null.
     */
    private BigDecimal roundMm(BigDecimal value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * A soft-deleted directory is reported as missing, so no method here can act on it.
     */
    private DocDirectory loadDirectory(Long directoryId) {
        return directoryRepository.findById(directoryId)
                .filter(d -> "active".equals(d.getStatus()))
                .orElseThrow(() -> new IllegalArgumentException("目录不存在"));
    }

    /**
     * As with directories, documents whose status is not "active" count as missing.
     */
    private DocDocument loadDocument(Long documentId) {
        return documentRepository.findById(documentId)
                .filter(d -> "active".equals(d.getStatus()))
                .orElseThrow(() -> new IllegalArgumentException("谱文不存在"));
    }

    private FamFamily loadActiveFamily(Long familyId) {
        return famFamilyRepository.findById(familyId)
                .filter(f -> "active".equals(f.getStatus()))
                .orElseThrow(() -> new IllegalArgumentException("家族不存在"));
    }

    /**
     * Every check uses the document-module message, so a refusal here reads the same whichever
     * operation was attempted.
     */
    private void assertFamilyWritable(Long familyId) {
        sampleFamilyGuard.assertWritable(familyId, SampleFamilyGuard.MSG_DOCUMENT);
    }

    /**
     * Both null and whitespace-only input become null; " a " becomes "a".
     */
    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Every entry is filed under the document module; reorder entries pass null for entity id and
     * name because they cover several rows.
     */
    private void logDocumentAudit(
            Long familyId, String action, String entityType, Long entityId,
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
