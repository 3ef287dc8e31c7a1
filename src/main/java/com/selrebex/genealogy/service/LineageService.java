/*
 * Manages the lineages of a family: it lists the active ones in sort order, creates a lineage
 * together with its generation-1 root member and that member's male profile, reads and edits the
 * lineage name and progenitor details, reorders lineages, and deletes a lineage with all its
 * member data. Create, update, reorder and delete each check the family through SampleFamilyGuard
 * and then write an AuditEvent. Create and update split the progenitor name into surname and given
 * name in the same way. Delete runs JPQL bulk statements through the EntityManager in a fixed
 * order: profiles, parent relations, member self-references, members, then the lineage row.
 */
package com.selrebex.genealogy.service;

import com.selrebex.genealogy.audit.AuditEvent;
import com.selrebex.genealogy.audit.AuditModules;
import com.selrebex.genealogy.dto.DocReorderRequest;
import com.selrebex.genealogy.dto.LineageCreateRequest;
import com.selrebex.genealogy.dto.LineageDetailDto;
import com.selrebex.genealogy.dto.LineageRowDto;
import com.selrebex.genealogy.dto.LineageUpdateRequest;
import com.selrebex.genealogy.entity.FamFamily;
import com.selrebex.genealogy.entity.IamUser;
import com.selrebex.genealogy.entity.LineLineage;
import com.selrebex.genealogy.entity.LineMember;
import com.selrebex.genealogy.entity.LineProfileMaleDing;
import com.selrebex.genealogy.repository.FamFamilyRepository;
import com.selrebex.genealogy.repository.IamUserRepository;
import com.selrebex.genealogy.repository.LineLineageRepository;
import com.selrebex.genealogy.repository.LineMemberRepository;
import com.selrebex.genealogy.repository.LineProfileMaleDingRepository;
import com.selrebex.genealogy.repository.MdmRefCodeRepository;
import com.selrebex.genealogy.service.publishing.PublishingModule;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LineageService {

  /**
   * Account looked up to stamp the root member's creator and updater; when no user has this
   * account, the family owner is used instead.
   */
  private static final String SYSTEM_ACCOUNT = "system";

  private final FamFamilyRepository famFamilyRepository;
  private final LineLineageRepository lineageRepository;
  private final LineMemberRepository memberRepository;
  private final LineProfileMaleDingRepository maleDingRepository;
  private final SampleFamilyGuard sampleFamilyGuard;
  private final AuditService auditService;
  private final MembershipQuota membershipQuota;
  private final MdmRefCodeRepository refCodeRepository;
  private final IamUserRepository userRepository;
  private final PublishingModule publishingModule;
  private final LegacyTableCleaner legacyTableCleaner;

  /**
   * Used only by runBulk, whose bulk JPQL statements act on the database directly rather than on
   * loaded entities.
   */
  @PersistenceContext private EntityManager entityManager;

  /**
   * Rejects a null familyId and returns only lineages with status "active", sorted by sortOrder
   * ascending; a family with none yields an empty list.
   */
  public List<LineageRowDto> listByFamily(Long familyId) {
    if (familyId == null) {
      throw new IllegalArgumentException("familyId 不能为空");
    }
    return lineageRepository.findByFamily_IdAndStatusOrderBySortOrderAsc(familyId, "active").stream()
        .map(this::toRow)
        .collect(Collectors.toList());
  }

  /**
   * Checks run in this order: the family exists, the family is writable, the quota allows one more
   * person, and the trimmed name is unused among active lineages. The request's name, surname and
   * progenitor are trimmed directly, so each must be non-null.
   */
  @Transactional
  public LineageRowDto createLineage(LineageCreateRequest request) {
    Long familyId = request.getFamilyId();
    FamFamily family =
        famFamilyRepository
            .findById(familyId)
            .orElseThrow(() -> new IllegalArgumentException("家族不存在"));

    sampleFamilyGuard.assertWritable(familyId, SampleFamilyGuard.MSG_LINEAGE);
    // Asks for exactly one slot because creating a lineage adds one member, the root progenitor.
    membershipQuota.assertCanAddPeople(familyId, 1);

    String name = request.getLineageName().trim();
    if (lineageRepository.existsByFamily_IdAndLineageNameAndStatus(familyId, name, "active")) {
      throw new IllegalArgumentException("该家族下已存在同名世系");
    }

    LocalDateTime now = LocalDateTime.now();
    // Appends the lineage at the end, one past the largest active sort order. With active
    // lineages sorted 0, 2 and 5, the new one gets 6; with none, 0.
    int sort = lineageRepository.findByFamily_IdAndStatusOrderBySortOrderAsc(familyId, "active").stream()
        .mapToInt(LineLineage::getSortOrder).max().orElse(-1) + 1;

    LineLineage lineage = new LineLineage();
    lineage.setFamily(family);
    lineage.setLineageName(name);
    lineage.setSortOrder(sort);
    lineage.setStatus("active");
    lineage.setCreatedAt(now);
    lineage.setUpdatedAt(now);
    // The saved instance carries the generated id, which createRootProgenitor and the audit entry
    // both need.
    lineage = lineageRepository.save(lineage);

    // Runs inside the same transaction, so an exception here, such as a missing gender dictionary
    // entry, rolls back the lineage row as well.
    createRootProgenitor(lineage, request, now);
    auditService.log(
        AuditEvent.builder()
            .familyId(familyId)
            .lineageId(lineage.getId())
            .lineageName(lineage.getLineageName())
            .moduleCode(AuditModules.LINEAGE)
            .action("新增")
            .entityType("lineage")
            .entityId(lineage.getId())
            .entityNameSnapshot(lineage.getLineageName())
            .summaryZh("新增 世系 " + lineage.getLineageName())
            .build());

    return toRow(lineage);
  }

  /**
   * Needs an active lineage, its root member and that member's profile, found by the member's id;
   * if any is missing it throws IllegalArgumentException. Surname prefers the profile over the
   * member's display surname. Progenitor prefers the stored full name, then surname joined with
   * the given name, then the display given name. For example, a blank full name with surname "王"
   * and given "明" gives "王明".
   */
  public LineageDetailDto getLineageDetail(Long lineageId) {
    LineLineage lineage = loadActiveLineage(lineageId);
    LineMember root = loadRootProgenitor(lineageId);
    LineProfileMaleDing profile =
        maleDingRepository
            .findById(root.getId())
            .orElseThrow(() -> new IllegalArgumentException("始祖资料不存在"));

    String surname = firstNonBlank(profile.getSurname(), root.getDisplaySurname());
    String progenitor =
        firstNonBlank(root.getDisplayFullName(), joinName(surname, profile.getGivenName()), root.getDisplayGiven());

    return LineageDetailDto.builder()
        .id(lineage.getId())
        .familyId(lineage.getFamily().getId())
        .lineageName(lineage.getLineageName())
        .surname(surname)
        .hallName(profile.getAncestralHome())
        .progenitor(progenitor)
        .location(profile.getCurrentResidence())
        .build();
  }

  /**
   * The duplicate-name check leaves out this lineage's own id, so saving an unchanged name passes.
   * The lineage name, the root member's display names and the profile are all rewritten. A blank
   * hall name or location is stored as null.
   */
  @Transactional
  public LineageDetailDto updateLineage(Long lineageId, LineageUpdateRequest request) {
    LineLineage lineage = loadActiveLineage(lineageId);
    Long familyId = lineage.getFamily().getId();
    sampleFamilyGuard.assertWritable(familyId, SampleFamilyGuard.MSG_LINEAGE);

    String lineageName = request.getLineageName().trim();
    if (lineageRepository.existsByFamily_IdAndLineageNameAndStatusAndIdNot(
        familyId, lineageName, "active", lineageId)) {
      throw new IllegalArgumentException("该家族下已存在同名世系");
    }

    LocalDateTime now = LocalDateTime.now();
    lineage.setLineageName(lineageName);
    lineage.setUpdatedAt(now);
    lineageRepository.save(lineage);

    LineMember root = loadRootProgenitor(lineageId);
    LineProfileMaleDing profile =
        maleDingRepository.findById(root.getId()).orElseThrow(() -> new IllegalArgumentException("始祖资料不存在"));

    String surname = request.getSurname().trim();
    String progenitor = request.getProgenitor().trim();
    // Example with surname "李": progenitor "李白" gives given "白" and full name "李白"; progenitor "白"
    // gives given "白" and full name "李白"; progenitor "李" would leave given empty, so given falls
    // back to "李" and the full name is "李".
    String given = progenitor.startsWith(surname) ? progenitor.substring(surname.length()).trim() : progenitor;
    if (given.isEmpty()) {
      given = progenitor;
    }
    String fullName = progenitor.startsWith(surname) ? progenitor : surname + progenitor;

    root.setDisplaySurname(surname);
    root.setDisplayGiven(given);
    root.setDisplayFullName(fullName);
    root.setUpdatedAt(now);
    memberRepository.save(root);

    profile.setSurname(surname);
    profile.setGivenName(given);
    profile.setAncestralHome(trimToNull(request.getHallName()));
    profile.setCurrentResidence(trimToNull(request.getLocation()));
    profile.setUpdatedAt(now);
    maleDingRepository.save(profile);

    auditService.log(
        AuditEvent.builder()
            .familyId(familyId)
            .lineageId(lineage.getId())
            .lineageName(lineage.getLineageName())
            .moduleCode(AuditModules.LINEAGE)
            .action("修改")
            .entityType("lineage")
            .entityId(lineage.getId())
            .entityNameSnapshot(lineage.getLineageName())
            .summaryZh("修改 世系 " + lineage.getLineageName())
            .build());

    // Rebuilds the response from the saved rows, so the caller sees the same derived surname and
    // progenitor that a later read would return.
    return getLineageDetail(lineageId);
  }

  /**
   * Each listed lineage gets its index in orderedIds as its sortOrder. Ids that are missing,
   * inactive or belong to another family throw, and the transaction then undoes the earlier
   * updates. Active lineages left out of the list keep their old sortOrder. If an id appears
   * twice, its last position wins. An empty list changes nothing but is still audited.
   */
  @Transactional
  public void reorderLineages(Long familyId, DocReorderRequest request) {
    famFamilyRepository.findById(familyId).orElseThrow(() -> new IllegalArgumentException("家族不存在"));
    sampleFamilyGuard.assertWritable(familyId, SampleFamilyGuard.MSG_LINEAGE);

    LocalDateTime now = LocalDateTime.now();
    for (int i = 0; i < request.getOrderedIds().size(); i++) {
      Long id = request.getOrderedIds().get(i);
      LineLineage lineage =
          lineageRepository.findById(id).orElseThrow(() -> new IllegalArgumentException("世系不存在"));
      if (!familyId.equals(lineage.getFamily().getId())) {
        throw new IllegalArgumentException("世系不属于当前家族");
      }
      if (!"active".equals(lineage.getStatus())) {
        throw new IllegalArgumentException("世系不存在");
      }
      lineage.setSortOrder(i);
      lineage.setUpdatedAt(now);
      lineageRepository.save(lineage);
    }
    // No entity id or name snapshot is set, because the event concerns the whole list rather than
    // one lineage.
    auditService.log(
        AuditEvent.builder()
            .familyId(familyId)
            .moduleCode(AuditModules.LINEAGE)
            .action("调整")
            .entityType("lineage")
            .entityId(null)
            .entityNameSnapshot(null)
            .summaryZh("调整 世系列表排序")
            .build());
  }

  /**
   * A null id, an unknown id and a non-active status all throw IllegalArgumentException, and the
   * last two share the same not-found message.
   */
  private LineLineage loadActiveLineage(Long lineageId) {
    if (lineageId == null) {
      throw new IllegalArgumentException("lineageId 不能为空");
    }
    LineLineage lineage =
        lineageRepository.findById(lineageId).orElseThrow(() -> new IllegalArgumentException("世系不存在"));
    if (!"active".equals(lineage.getStatus())) {
      throw new IllegalArgumentException("世系不存在");
    }
    return lineage;
  }

  /**
   * The root is an active, non-deleted generation-1 member with no parent; because this is a
   * findFirst query, only one member is returned even if several match.
   */
  private LineMember loadRootProgenitor(Long lineageId) {
    Optional<LineMember> root =
        memberRepository.findFirstByLineage_IdAndGenerationNoAndParentMemberIdIsNullAndDeletedAtIsNullAndRecordStatus(
            lineageId, 1, "active");
    return root.orElseThrow(() -> new IllegalArgumentException("始祖族丁不存在"));
  }

  /**
   * Returns the first argument that is not null or blank, trimmed; returns null when every
   * argument is blank or there are none.
   */
  private static String firstNonBlank(String... values) {
    if (values == null) {
      return null;
    }
    for (String value : values) {
      if (value != null && !value.trim().isEmpty()) {
        return value.trim();
      }
    }
    return null;
  }

  /**
   * With a blank surname the given name is returned untrimmed and may be null; firstNonBlank trims
   * it afterwards.
   */
  private static String joinName(String surname, String given) {
    if (surname == null || surname.trim().isEmpty()) {
      return given;
    }
    if (given == null || given.trim().isEmpty()) {
      return surname.trim();
    }
    return surname.trim() + given.trim();
  }

  /**
   * Builds the parentless generation-1 MALE_DING member with sibling sort 0, not living and
   * active, then its profile labelled as the progenitor. The member must be saved first because
   * the profile's memberId is the member's generated id.
   */
  private void createRootProgenitor(LineLineage lineage, LineageCreateRequest request, LocalDateTime now) {
    String surname = request.getSurname().trim();
    String progenitor = request.getProgenitor().trim();
    String given = progenitor.startsWith(surname) ? progenitor.substring(surname.length()).trim() : progenitor;
    if (given.isEmpty()) {
      given = progenitor;
    }
    String fullName = progenitor.startsWith(surname) ? progenitor : surname + progenitor;

    Long authorId = resolveRecordAuthorId(lineage.getFamily());
    Long maleGenderId = resolveMaleGenderCodeId();

    LineMember root = new LineMember();
    root.setFamilyId(lineage.getFamily().getId());
    root.setLineage(lineage);
    root.setNodeKind("MALE_DING");
    root.setGenderCodeId(maleGenderId);
    root.setParentMemberId(null);
    root.setSiblingSort(0);
    root.setGenerationNo(1);
    root.setDisplaySurname(surname);
    root.setDisplayGiven(given);
    root.setDisplayFullName(fullName);
    root.setIsLiving(0);
    root.setRecordStatus("active");
    root.setCreatedByUserId(authorId);
    root.setUpdatedByUserId(authorId);
    root.setCreatedAt(now);
    root.setUpdatedAt(now);
    root = memberRepository.save(root);

    LineProfileMaleDing profile = new LineProfileMaleDing();
    profile.setMemberId(root.getId());
    profile.setSurname(surname);
    profile.setGivenName(given);
    profile.setBirthOrderLabel("始祖");
    profile.setAncestralHome(trimToNull(request.getHallName()));
    profile.setCurrentResidence(trimToNull(request.getLocation()));
    profile.setCreatedAt(now);
    profile.setUpdatedAt(now);
    maleDingRepository.save(profile);
  }

  /**
   * Takes the id of the user holding the system account; the family's owner id is used only when
   * that lookup finds nobody.
   */
  private Long resolveRecordAuthorId(FamFamily family) {
    return userRepository
        .findFirstByAccount(SYSTEM_ACCOUNT)
        .map(IamUser::getId)
        .orElseGet(family::getOwnerUserId);
  }

  /**
   * Uses the first active dictionary id for GENDER "m"; if none exists it throws
   * IllegalStateException, which aborts lineage creation.
   */
  private Long resolveMaleGenderCodeId() {
    return refCodeRepository.findActiveIds("GENDER", "m").stream()
        .findFirst()
        .orElseThrow(() -> new IllegalStateException("字典缺少性别项：男"));
  }

  /**
   * Turns null, empty and whitespace-only input into null so that optional fields are stored as
   * null, not blank.
   */
  private static String trimToNull(String value) {
    if (value == null) {
      return null;
    }
    String t = value.trim();
    return t.isEmpty() ? null : t;
  }

  /**
   * Unlike the other methods, this one does not require the lineage to be active. The publishing
   * module is told first, while the members still exist. Profiles go next because their deletes
   * find member ids through a subquery on LineMember.
   */
  @Transactional
  public void deleteLineage(Long lineageId) {
    if (lineageId == null) {
      throw new IllegalArgumentException("lineageId 不能为空");
    }
    LineLineage lineage =
        lineageRepository.findById(lineageId).orElseThrow(() -> new IllegalArgumentException("世系不存在"));
    sampleFamilyGuard.assertWritable(lineage.getFamily().getId(), SampleFamilyGuard.MSG_LINEAGE);
    Long familyId = lineage.getFamily().getId();
    // Captured before deletion so the audit entry can still name the lineage.
    String lineageName = lineage.getLineageName();

    publishingModule.onLineageDeleting(lineageId);
    runProfileDelete("LineProfileMaleDing", lineageId);
    runProfileDelete("LineProfileFemaleSpouseOfMale", lineageId);
    runProfileDelete("LineProfileFemaleBioDaughter", lineageId);
    runProfileDelete("LineProfileSonInLaw", lineageId);
    legacyTableCleaner.deleteFrom("line_member_parent_relation", "lineage_id = ?1", lineageId);
    // Clears attachment and parent links first, so no member row still points at another member
    // when the bulk delete removes them all.
    clearLineMemberSelfReferences(lineageId);
    runBulk("DELETE FROM LineMember m WHERE m.lineage.id = :lineageId", lineageId);

    auditService.log(
        AuditEvent.builder()
            .familyId(familyId)
            .lineageId(lineageId)
            .lineageName(lineageName)
            .moduleCode(AuditModules.LINEAGE)
            .action("删除")
            .entityType("lineage")
            .entityId(lineageId)
            .entityNameSnapshot(lineageName)
            .summaryZh("删除 世系 " + lineageName)
            .build());
    // The bulk statements do not touch the lineage entity loaded earlier, so it can still be
    // deleted by id after the audit entry is written.
    lineageRepository.deleteById(lineageId);
  }

  private void clearLineMemberSelfReferences(Long lineageId) {
    runBulk(
        "UPDATE LineMember m SET m.attachedToMemberId = NULL, m.attachmentRole = NULL WHERE m.lineage.id = :lineageId",
        lineageId);
    runBulk("UPDATE LineMember m SET m.parentMemberId = NULL WHERE m.lineage.id = :lineageId", lineageId);
  }

  /**
   * The entity name is joined into the JPQL text, so it must be one of the profile entity names
   * passed in deleteLineage. Only profiles whose memberId belongs to this lineage's members are
   * removed, so this must run before the members are deleted.
   */
  private void runProfileDelete(String profileEntity, Long lineageId) {
    runBulk(
        "DELETE FROM "
            + profileEntity
            + " p WHERE p.memberId IN (SELECT m.id FROM LineMember m WHERE m.lineage.id = :lineageId)",
        lineageId);
  }

  /**
   * Binds only the named parameter lineageId, so every statement passed here must use exactly that
   * name; the number of affected rows is ignored.
   */
  private void runBulk(String jpql, Long lineageId) {
    entityManager.createQuery(jpql).setParameter("lineageId", lineageId).executeUpdate();
  }

  /**
   * Copies the row fields and reads the family id through the family association.
   */
  private LineageRowDto toRow(LineLineage l) {
    return LineageRowDto.builder()
        .id(l.getId())
        .familyId(l.getFamily().getId())
        .lineageName(l.getLineageName())
        .sortOrder(l.getSortOrder())
        .status(l.getStatus())
        .build();
  }

  public LineageService(
      FamFamilyRepository famFamilyRepository,
      LineLineageRepository lineageRepository,
      LineMemberRepository memberRepository,
      LineProfileMaleDingRepository maleDingRepository,
      SampleFamilyGuard sampleFamilyGuard,
      AuditService auditService,
      MembershipQuota membershipQuota,
      MdmRefCodeRepository refCodeRepository,
      IamUserRepository userRepository,
      PublishingModule publishingModule,
      LegacyTableCleaner legacyTableCleaner) {
    this.famFamilyRepository = famFamilyRepository;
    this.lineageRepository = lineageRepository;
    this.memberRepository = memberRepository;
    this.maleDingRepository = maleDingRepository;
    this.sampleFamilyGuard = sampleFamilyGuard;
    this.auditService = auditService;
    this.membershipQuota = membershipQuota;
    this.refCodeRepository = refCodeRepository;
    this.userRepository = userRepository;
    this.publishingModule = publishingModule;
    this.legacyTableCleaner = legacyTableCleaner;
  }
}
