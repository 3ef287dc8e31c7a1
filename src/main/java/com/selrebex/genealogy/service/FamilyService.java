/*
 * Serves genealogy family records: listing, reading, creating, editing, marriage-default settings
 * and deletion, each returning row DTOs built with live counts. Reads pass through
 * loadActiveFamily and requireFamilyAccess. Writes pass through requireFamilyOwner, then save,
 * then an audit event in the same transaction. Deleting a sample family only stores a per-user
 * hidden marker. Deleting an owned family is refused while active lineages, document pages or
 * active books remain; otherwise a bulk cascade clears dependent tables in a fixed
 * child-before-parent order before the family row itself is removed.
 */
package com.selrebex.genealogy.service;

import com.selrebex.genealogy.audit.AuditEvent;
import com.selrebex.genealogy.audit.AuditModules;
import com.selrebex.genealogy.dto.FamilyCreateRequest;
import com.selrebex.genealogy.dto.FamilyMarriageDefaultDto;
import com.selrebex.genealogy.dto.FamilyMarriageDefaultRequest;
import com.selrebex.genealogy.dto.FamilyRowDto;
import com.selrebex.genealogy.entity.FamFamily;
import com.selrebex.genealogy.entity.IamUser;
import com.selrebex.genealogy.entity.IamUserHiddenSampleFamily;
import com.selrebex.genealogy.repository.DocPageRepository;
import com.selrebex.genealogy.repository.FamFamilyRepository;
import com.selrebex.genealogy.repository.IamFamilyMembershipRepository;
import com.selrebex.genealogy.repository.IamUserHiddenSampleFamilyRepository;
import com.selrebex.genealogy.repository.IamUserRepository;
import com.selrebex.genealogy.repository.LineLineageRepository;
import com.selrebex.genealogy.repository.LineMemberRepository;
import com.selrebex.genealogy.repository.MdmRefCodeRepository;
import com.selrebex.genealogy.service.publishing.PublishingModule;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FamilyService {

    /**
     * Account looked up when createFamily receives no positive owner id; the new family is then
     * owned by this account.
     */
    private static final String SYSTEM_ACCOUNT = "system";

    private final FamFamilyRepository famFamilyRepository;
    private final IamFamilyMembershipRepository membershipRepository;
    private final IamUserHiddenSampleFamilyRepository hiddenSampleFamilyRepository;
    private final LineLineageRepository lineageRepository;
    private final LineMemberRepository memberRepository;
    private final DocPageRepository docPageRepository;
    /**
     * Supplies active-book counts for rows and delete checks, and a hook invoked during the delete
     * cascade.
     */
    private final PublishingModule publishingModule;
    /**
     * Runs native deletes on tables reached by SQL table name rather than by entity; tables absent
     * from the database are skipped.
     */
    private final LegacyTableCleaner legacyTableCleaner;
    private final MdmRefCodeRepository refCodeRepository;
    private final IamUserRepository userRepository;
    private final AssetService assetService;
    private final AuditService auditService;
    private final MembershipQuota membershipQuota;

    /**
     * Used only by runBulk; bulk JPQL statements bypass the persistence context, so entities
     * already loaded are not refreshed by them.
     */
    @PersistenceContext
    private EntityManager entityManager;

    public FamilyService(final FamFamilyRepository famFamilyRepository,
                         final IamFamilyMembershipRepository membershipRepository,
                         final IamUserHiddenSampleFamilyRepository hiddenSampleFamilyRepository,
                         final LineLineageRepository lineageRepository,
                         final LineMemberRepository memberRepository,
                         final DocPageRepository docPageRepository,
                         final PublishingModule publishingModule,
                         final LegacyTableCleaner legacyTableCleaner,
                         final MdmRefCodeRepository refCodeRepository,
                         final IamUserRepository userRepository,
                         final AssetService assetService,
                         final AuditService auditService,
                         final MembershipQuota membershipQuota) {
        this.famFamilyRepository = famFamilyRepository;
        this.membershipRepository = membershipRepository;
        this.hiddenSampleFamilyRepository = hiddenSampleFamilyRepository;
        this.lineageRepository = lineageRepository;
        this.memberRepository = memberRepository;
        this.docPageRepository = docPageRepository;
        this.publishingModule = publishingModule;
        this.legacyTableCleaner = legacyTableCleaner;
        this.refCodeRepository = refCodeRepository;
        this.userRepository = userRepository;
        this.assetService = assetService;
        this.auditService = auditService;
        this.membershipQuota = membershipQuota;
    }

    /** 未登录也可查询。 */
    public List<FamilyRowDto> listFamilies(Long userId) {
        // A null, zero or negative id is treated as an anonymous caller.
        List<FamFamily> rows = (userId == null || userId <= 0)
                ? famFamilyRepository.listVisibleWithoutAuth()
                : famFamilyRepository.listVisibleForUser(userId);
        // Each row runs four count queries inside toRow, so a list of N families issues about 4N
        // extra queries.
        return rows.stream().map(f -> toRow(f, userId)).collect(Collectors.toList());
    }

    /** 仅该账号自建的家族（不含示例家族）。 */
    public List<FamilyRowDto> listAssignableFamilies(Long userId) {
        // Anonymous callers get an empty immutable list instead of an error.
        if (userId == null || userId <= 0) {
            return List.of();
        }
        return famFamilyRepository.listOwnedNonSample(userId).stream()
                .map(f -> toRow(f, userId))
                .collect(Collectors.toList());
    }

    public FamilyRowDto getFamily(Long familyId, Long userId) {
        if (familyId == null) {
            throw new IllegalArgumentException("familyId 不能为空");
        }
        FamFamily family = loadActiveFamily(familyId);
        requireFamilyAccess(family, userId);
        return toRow(family, userId);
    }

    /**
     * Uses the same read rules as getFamily, so anonymous viewers of public or sample families can
     * read these defaults too.
     */
    public FamilyMarriageDefaultDto getMarriageDefaults(Long familyId, Long userId) {
        FamFamily family = loadActiveFamily(familyId);
        requireFamilyAccess(family, userId);
        return toMarriageDefaultDto(family);
    }

    @Transactional
    public FamilyMarriageDefaultDto updateMarriageDefaults(Long familyId, FamilyMarriageDefaultRequest request, Long userId) {
        FamFamily family = loadActiveFamily(familyId);
        // The owner check runs before code validation, so a non-owner gets the permission error
        // even when the codes are invalid.
        requireFamilyOwner(family, userId, "示例家族不可修改");
        // A null request clears both defaults: both ids become null, and null skips validation.
        Long wifeId = request != null ? request.getWifeDefaultMarriageMatchCodeId() : null;
        Long sonInLawId = request != null ? request.getSonInLawDefaultMarriageMatchCodeId() : null;
        // Each id must be an active code in its own domain, wife defaults in the male spouse-match
        // domain and son-in-law defaults in the daughter domain; null means no default.
        validateMarriageMatchCodeId(wifeId, "SPOUSE_MATCH_OF_MALE");
        validateMarriageMatchCodeId(sonInLawId, "SPOUSE_MATCH_OF_DAUGHTER");
        family.setDefaultWifeMarriageMatchCodeId(wifeId);
        family.setDefaultSonInLawMarriageMatchCodeId(sonInLawId);
        family.setUpdatedAt(LocalDateTime.now());
        famFamilyRepository.save(family);
        auditService.log(AuditEvent.builder()
                .familyId(family.getId())
                .moduleCode(AuditModules.FAMILY)
                .action("修改")
                .entityType("family_marriage_defaults")
                .entityId(family.getId())
                .entityNameSnapshot(family.getFamilyName())
                .summaryZh("修改 家族婚配默认值 " + family.getFamilyName())
                .build());
        return toMarriageDefaultDto(family);
    }

    @Transactional
    public FamilyRowDto createFamily(FamilyCreateRequest request, Long ownerUserId) {
        LocalDateTime now = LocalDateTime.now();
        // For example, ownerUserId 0 or null falls back to the system account, and a missing
        // system account raises IllegalStateException before anything is written.
        Long resolvedOwner = (ownerUserId != null && ownerUserId > 0) ? ownerUserId : resolveSystemUserId();
        // The quota is checked against the resolved owner, so fallback creations count against the
        // system account.
        membershipQuota.assertCanCreateFamily(resolvedOwner);
        FamFamily family = new FamFamily();
        family.setOwnerUserId(resolvedOwner);
        // Name and surname must be non-null because they are trimmed directly; optional fields go
        // through trimToNull, so blank input is stored as null.
        family.setFamilyName(request.getFamilyName().trim());
        family.setSurname(request.getFamilySurname().trim());
        family.setFounderName(trimToNull(request.getAncestor()));
        family.setHallName(trimToNull(request.getHallName()));
        family.setLocationText(trimToNull(request.getLocation()));
        family.setIntroText(trimToNull(request.getDescription()));
        // New families start private, non-sample and active, so only the owner and active members
        // pass canAccessFamily until visibility changes.
        family.setVisibility("private");
        family.setIsSample(0);
        family.setHasGeneratedHdPdf(0);
        family.setStatus("active");
        family.setCreatedAt(now);
        family.setUpdatedAt(now);
        // Reassigned to the saved instance so the generated id is available to the audit event and
        // the returned row.
        family = famFamilyRepository.save(family);
        auditService.log(AuditEvent.builder()
                .familyId(family.getId())
                .moduleCode(AuditModules.FAMILY)
                .action("新增")
                .entityType("family")
                .entityId(family.getId())
                .entityNameSnapshot(family.getFamilyName())
                .summaryZh("新增 家族 " + family.getFamilyName())
                .build());
        // The row is built for the resolved owner, so isOwner comes back true for the creator.
        return toRow(family, resolvedOwner);
    }

    /** 管理员编辑家族基本信息（含姓氏）。 */
    @Transactional
    public FamilyRowDto updateFamily(Long familyId, FamilyCreateRequest request, Long userId) {
        // Loaded without the active filter; requireFamilyOwner then reports a non-active family
        // with the same not-found message.
        FamFamily family = famFamilyRepository.findById(familyId)
                .orElseThrow(() -> new IllegalArgumentException("家族不存在"));
        requireFamilyOwner(family, userId, "示例家族不可修改");
        // The request replaces every editable field, so an omitted optional field becomes null.
        applyFamilyFields(family, request);
        family.setUpdatedAt(LocalDateTime.now());
        family = famFamilyRepository.save(family);
        auditService.log(AuditEvent.builder()
                .familyId(family.getId())
                .moduleCode(AuditModules.FAMILY)
                .action("修改")
                .entityType("family")
                .entityId(family.getId())
                .entityNameSnapshot(family.getFamilyName())
                .summaryZh("修改 家族基本信息 " + family.getFamilyName())
                .build());
        return toRow(family, userId);
    }

    /**
     * Same normalisation as createFamily: required fields are trimmed, optional ones are trimmed
     * to null.
     */
    private void applyFamilyFields(FamFamily family, FamilyCreateRequest request) {
        family.setFamilyName(request.getFamilyName().trim());
        family.setSurname(request.getFamilySurname().trim());
        family.setFounderName(trimToNull(request.getAncestor()));
        family.setHallName(trimToNull(request.getHallName()));
        family.setLocationText(trimToNull(request.getLocation()));
        family.setIntroText(trimToNull(request.getDescription()));
    }

    @Transactional
    public void deleteFamily(Long familyId, Long userId) {
        if (familyId == null) {
            throw new IllegalArgumentException("familyId 不能为空");
        }
        FamFamily family = famFamilyRepository.findById(familyId)
                .orElseThrow(() -> new IllegalArgumentException("家族不存在"));
        // Sample families are never physically deleted here; the call hides the family for this
        // user and returns before any owner or count check.
        if (Integer.valueOf(1).equals(family.getIsSample())) {
            hideSampleFamilyForUser(family, userId);
            return;
        }
        requireFamilyOwner(family, userId, "示例家族不可删除");
        // Only active lineages block deletion; lineages in other states are removed by the
        // cascade. Document pages and active books block deletion as well.
        int lineageCount = (int) lineageRepository.countByFamily_IdAndStatus(familyId, "active");
        int documentCount = (int) docPageRepository.countByFamilyId(familyId);
        int bookCount = publishingModule.countActiveBooks(familyId);
        if (lineageCount > 0) {
            throw new IllegalArgumentException("该家族下存在 " + lineageCount + " 个世系，请先删除世系");
        }
        if (documentCount > 0) {
            throw new IllegalArgumentException("该家族下存在 " + documentCount + " 个文献");
        }
        if (bookCount > 0) {
            throw new IllegalArgumentException("该家族下存在 " + bookCount + " 个谱书");
        }
        // Logged before the cascade runs, while the loaded entity still supplies the name
        // snapshot.
        auditService.log(AuditEvent.builder()
                .familyId(familyId)
                .moduleCode(AuditModules.FAMILY)
                .action("删除")
                .entityType("family")
                .entityId(familyId)
                .entityNameSnapshot(family.getFamilyName())
                .summaryZh("删除 家族 " + family.getFamilyName())
                .build());
        // The cascade must finish first so that no dependent rows still point at the family when
        // its own row is removed.
        physicalDeleteFamilyCascade(familyId);
        // Deletes through the entity loaded at the start, which the bulk statements never touched.
        famFamilyRepository.delete(family);
    }

    /**
     * An inactive sample reads as missing, and anonymous callers are told to log in. The exists
     * check makes repeated removals a no-op instead of adding duplicate rows.
     */
    private void hideSampleFamilyForUser(FamFamily family, Long userId) {
        if (!"active".equals(family.getStatus())) {
            throw new IllegalArgumentException("家族不存在");
        }
        if (userId == null || userId <= 0) {
            throw new IllegalArgumentException("请先登录后再移除示例家族");
        }
        if (hiddenSampleFamilyRepository.existsByUserIdAndFamilyId(userId, family.getId())) {
            return;
        }
        IamUserHiddenSampleFamily hidden = new IamUserHiddenSampleFamily();
        hidden.setUserId(userId);
        hidden.setFamilyId(family.getId());
        hidden.setCreatedAt(LocalDateTime.now());
        hiddenSampleFamilyRepository.save(hidden);
    }

    /**
     * Deletes children before the rows they reference. Profile rows go first because their
     * subquery finds member ids through LineMember rows that must still exist. Parent relations
     * and member self-references are cleared next, then members, then lineages and documents.
     */
    private void physicalDeleteFamilyCascade(Long familyId) {
        for (String profile : List.of(
                "LineProfileMaleDing",
                "LineProfileFemaleSpouseOfMale",
                "LineProfileFemaleBioDaughter",
                "LineProfileSonInLaw")) {
            // Each profile entity name comes from the fixed list above; each statement removes
            // profiles whose member belongs to this family.
            runBulk("DELETE FROM " + profile + " p WHERE p.memberId IN (SELECT m.id FROM LineMember m WHERE m.familyId = :familyId)", familyId);
        }
        // Matches a relation when either its child side or its parent side is a member of this
        // family; both ?1 placeholders bind the same single parameter.
        legacyTableCleaner.deleteFrom(
                "line_member_parent_relation",
                "child_member_id IN (SELECT id FROM line_member WHERE family_id = ?1) OR parent_member_id IN (SELECT id FROM line_member WHERE family_id = ?1)",
                familyId);
        // Clearing attachment and parent pointers before the member delete lets one DELETE remove
        // every member without some remaining row still referencing another.
        runBulk("UPDATE LineMember m SET m.attachedToMemberId = NULL, m.attachmentRole = NULL WHERE m.familyId = :familyId", familyId);
        runBulk("UPDATE LineMember m SET m.parentMemberId = NULL WHERE m.familyId = :familyId", familyId);
        runBulk("DELETE FROM LineMember m WHERE m.familyId = :familyId", familyId);
        runBulk("DELETE FROM LineLineage l WHERE l.family.id = :familyId", familyId);
        // Document data is removed from the innermost level outward: elements, pages, documents,
        // then directories.
        runBulk("DELETE FROM DocPageElement e WHERE e.familyId = :familyId", familyId);
        runBulk("DELETE FROM DocPage p WHERE p.familyId = :familyId", familyId);
        runBulk("DELETE FROM DocDocument d WHERE d.familyId = :familyId", familyId);
        runBulk("DELETE FROM DocDirectory d WHERE d.familyId = :familyId", familyId);
        legacyTableCleaner.deleteFrom("doc_template_apply_log", "family_id = ?1", familyId);
        legacyTableCleaner.deleteFrom("doc_template", "family_id = ?1", familyId);
        // Runs while the DocAsset rows still exist; those rows are removed by the next statement.
        assetService.deleteAllForFamily(familyId);
        runBulk("DELETE FROM DocAsset a WHERE a.familyId = :familyId", familyId);
        runBulk("DELETE FROM DocAssetGroup g WHERE g.familyId = :familyId", familyId);
        legacyTableCleaner.deleteFrom("doc_font", "family_id = ?1", familyId);
        runBulk("DELETE FROM FamFamilyGenerationName g WHERE g.familyId = :familyId", familyId);
        // The publishing hook runs after document and asset cleanup and before memberships and
        // audit logs are removed.
        publishingModule.onFamilyDeleting(familyId);
        runBulk("DELETE FROM IamFamilyMembership m WHERE m.familyId = :familyId", familyId);
        runBulk("DELETE FROM OpsAuditLog l WHERE l.familyId = :familyId", familyId);
        runBulk("DELETE FROM OpsAuditLogHistory h WHERE h.familyId = :familyId", familyId);
        legacyTableCleaner.deleteFrom("ops_backup_job", "family_id = ?1", familyId);
    }

    /**
     * Binds only :familyId, so every statement passed here must use exactly that named parameter.
     */
    private void runBulk(String jpql, Long familyId) {
        entityManager.createQuery(jpql)
                .setParameter("familyId", familyId)
                .executeUpdate();
    }

    private FamilyRowDto toRow(FamFamily family) {
        return toRow(family, null);
    }

    /**
     * memberCount counts only members with no deletedAt. isOwner is false for anonymous viewers
     * and for every sample family; for example, with viewer 7, owner 7 and isSample 1 the result
     * is false.
     */
    private FamilyRowDto toRow(FamFamily family, Long viewerUserId) {
        Long familyId = family.getId();
        int lineageCount = (int) lineageRepository.countByFamily_IdAndStatus(familyId, "active");
        int documentCount = (int) docPageRepository.countByFamilyId(familyId);
        int bookCount = publishingModule.countActiveBooks(familyId);
        int memberCount = (int) memberRepository.countByFamilyIdAndDeletedAtIsNull(familyId);
        boolean isOwner = viewerUserId != null && viewerUserId > 0
                && viewerUserId.equals(family.getOwnerUserId())
                && !Integer.valueOf(1).equals(family.getIsSample());
        return FamilyRowDto.builder()
                .id(familyId)
                .familyName(family.getFamilyName())
                .surname(family.getSurname())
                .founderName(family.getFounderName())
                .hallName(family.getHallName())
                .locationText(family.getLocationText())
                .introText(family.getIntroText())
                .visibility(family.getVisibility())
                .isSample(family.getIsSample())
                .isOwner(isOwner)
                .status(family.getStatus())
                .lineageCount(lineageCount)
                .documentCount(documentCount)
                .bookCount(bookCount)
                .memberCount(memberCount)
                .wifeDefaultMarriageMatchCodeId(family.getDefaultWifeMarriageMatchCodeId())
                .sonInLawDefaultMarriageMatchCodeId(family.getDefaultSonInLawMarriageMatchCodeId())
                .build();
    }

    /**
     * A missing family and a non-active family produce the same message, so callers cannot tell
     * the two cases apart.
     */
    private FamFamily loadActiveFamily(Long familyId) {
        FamFamily family = famFamilyRepository.findById(familyId)
                .orElseThrow(() -> new IllegalArgumentException("家族不存在"));
        if (!"active".equals(family.getStatus())) {
            throw new IllegalArgumentException("家族不存在");
        }
        return family;
    }

    private FamilyMarriageDefaultDto toMarriageDefaultDto(FamFamily family) {
        return FamilyMarriageDefaultDto.builder()
                .wifeDefaultMarriageMatchCodeId(family.getDefaultWifeMarriageMatchCodeId())
                .sonInLawDefaultMarriageMatchCodeId(family.getDefaultSonInLawMarriageMatchCodeId())
                .build();
    }

    private void validateMarriageMatchCodeId(Long codeId, String domainKey) {
        if (codeId == null) {
            return;
        }
        if (!refCodeRepository.existsActiveInDomain(domainKey, codeId)) {
            throw new IllegalArgumentException("婚配关系选项无效");
        }
    }

    /**
     * findFirst picks one row when several users share the account name; with none, creation
     * aborts.
     */
    private Long resolveSystemUserId() {
        return userRepository.findFirstByAccount(SYSTEM_ACCOUNT)
                .map(IamUser::getId)
                .orElseThrow(() -> new IllegalStateException("系统账号 system 不存在"));
    }

    private void requireFamilyAccess(FamFamily family, Long userId) {
        if (canAccessFamily(family, userId)) {
            return;
        }
        throw new IllegalArgumentException("无权访问该家族");
    }

    /** 仅创建者可操作；示例家族不可操作。 */
    private void requireFamilyOwner(FamFamily family, Long userId, String sampleBlockedMessage) {
        if (!"active".equals(family.getStatus())) {
            throw new IllegalArgumentException("家族不存在");
        }
        if (Integer.valueOf(1).equals(family.getIsSample())) {
            throw new IllegalArgumentException(sampleBlockedMessage);
        }
        if (userId == null || userId <= 0 || !userId.equals(family.getOwnerUserId())) {
            throw new IllegalArgumentException("仅族谱管理员可执行此操作");
        }
    }

    /**
     * Checks run in order: a non-active family is denied; a logged-in user who hid a sample is
     * denied; public or sample families are allowed, anonymous callers included; other anonymous
     * callers are denied; the owner is allowed; anyone else needs an active membership. For
     * example, user 5 who hid sample 12 is refused, while an anonymous caller can still open
     * sample 12.
     */
    private boolean canAccessFamily(FamFamily family, Long userId) {
        if (family == null || !"active".equals(family.getStatus())) {
            return false;
        }
        if (userId != null && userId > 0 && Integer.valueOf(1).equals(family.getIsSample())
                && hiddenSampleFamilyRepository.existsByUserIdAndFamilyId(userId, family.getId())) {
            return false;
        }
        if ("public".equals(family.getVisibility()) || Integer.valueOf(1).equals(family.getIsSample())) {
            return true;
        }
        if (userId == null || userId <= 0) {
            return false;
        }
        if (userId.equals(family.getOwnerUserId())) {
            return true;
        }
        return membershipRepository.findFirstByFamilyIdAndUserIdAndStatus(family.getId(), userId, "active").isPresent();
    }

    /**
     * For example, "  abc " becomes "abc", while "   " and null both become null.
     */
    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
