/*
 * Creates, reads, updates and physically deletes family-tree members, each with one profile row
 * whose table is chosen by the member's node kind from four profile repositories. Writes enter
 * through the public methods and pass the sample-family guard and request validation. They then
 * set the member row, hand the profile payload to one upsert routine per kind, and finish with an
 * audit entry. A member and its profile share one id, so every profile read goes by member id.
 * Switching a tree node between the male and daughter kinds also converts its attached partners
 * and clears mother links on its direct children.
 */
package com.selrebex.genealogy.service;

import com.selrebex.genealogy.audit.AuditEvent;
import com.selrebex.genealogy.audit.AuditLineageContext;
import com.selrebex.genealogy.audit.AuditModules;
import com.selrebex.genealogy.dto.MemberDetailDto;
import com.selrebex.genealogy.dto.MemberProfilePayload;
import com.selrebex.genealogy.dto.MemberUpsertRequest;
import com.selrebex.genealogy.entity.FamFamily;
import com.selrebex.genealogy.entity.LineLineage;
import com.selrebex.genealogy.entity.LineMember;
import com.selrebex.genealogy.entity.LineProfileFemaleBioDaughter;
import com.selrebex.genealogy.entity.LineProfileFemaleSpouseOfMale;
import com.selrebex.genealogy.entity.LineProfileMaleDing;
import com.selrebex.genealogy.entity.LineProfileSonInLaw;
import com.selrebex.genealogy.repository.FamFamilyRepository;
import com.selrebex.genealogy.repository.LineLineageRepository;
import com.selrebex.genealogy.repository.LineMemberRepository;
import com.selrebex.genealogy.repository.LineProfileFemaleBioDaughterRepository;
import com.selrebex.genealogy.repository.LineProfileFemaleSpouseOfMaleRepository;
import com.selrebex.genealogy.repository.LineProfileMaleDingRepository;
import com.selrebex.genealogy.repository.LineProfileSonInLawRepository;
import com.selrebex.genealogy.repository.MdmRefCodeRepository;
import com.selrebex.genealogy.service.publishing.PublishingModule;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose write methods are transactional, so the member row, profile rows and
 * partner conversions written for one request commit or roll back together.
 */
@Service
public class MemberService {
    /**
     * Used only to log the per-step timing of member creation.
     */
    private static final Logger log = LoggerFactory.getLogger(MemberService.class);

    private final LineMemberRepository memberRepository;
    private final FamFamilyRepository famFamilyRepository;
    private final LineLineageRepository lineageRepository;
    private final LineProfileMaleDingRepository maleDingRepository;
    private final LineProfileFemaleSpouseOfMaleRepository spouseRepository;
    private final LineProfileFemaleBioDaughterRepository daughterRepository;
    private final LineProfileSonInLawRepository sonInLawRepository;
    private final AssetService assetService;
    private final SampleFamilyGuard sampleFamilyGuard;
    private final AuditService auditService;
    private final AuditLineageContext auditLineageContext;
    private final LineageDisplayOrderService lineageDisplayOrderService;
    /**
     * Consulted only on create, for exactly one added person; updates and deletes never check it.
     */
    private final MembershipQuota membershipQuota;
    private final MdmRefCodeRepository refCodeRepository;
    /**
     * Notified in physicalDeleteMember before the member row is removed.
     */
    private final PublishingModule publishingModule;
    private final LegacyTableCleaner legacyTableCleaner;

    /**
     * Injected on the field rather than through the constructor; used only for the bulk JPQL
     * updates that clear mother references.
     */
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Takes every collaborator except the entity manager; all these fields are final and set once
     * here.
     */
    public MemberService(LineMemberRepository memberRepository,
                         FamFamilyRepository famFamilyRepository,
                         LineLineageRepository lineageRepository,
                         LineProfileMaleDingRepository maleDingRepository,
                         LineProfileFemaleSpouseOfMaleRepository spouseRepository,
                         LineProfileFemaleBioDaughterRepository daughterRepository,
                         LineProfileSonInLawRepository sonInLawRepository,
                         AssetService assetService,
                         SampleFamilyGuard sampleFamilyGuard,
                         AuditService auditService,
                         AuditLineageContext auditLineageContext,
                         LineageDisplayOrderService lineageDisplayOrderService,
                         MembershipQuota membershipQuota,
                         MdmRefCodeRepository refCodeRepository,
                         PublishingModule publishingModule,
                         LegacyTableCleaner legacyTableCleaner) {
        this.memberRepository = memberRepository;
        this.famFamilyRepository = famFamilyRepository;
        this.lineageRepository = lineageRepository;
        this.maleDingRepository = maleDingRepository;
        this.spouseRepository = spouseRepository;
        this.daughterRepository = daughterRepository;
        this.sonInLawRepository = sonInLawRepository;
        this.assetService = assetService;
        this.sampleFamilyGuard = sampleFamilyGuard;
        this.auditService = auditService;
        this.auditLineageContext = auditLineageContext;
        this.lineageDisplayOrderService = lineageDisplayOrderService;
        this.membershipQuota = membershipQuota;
        this.refCodeRepository = refCodeRepository;
        this.publishingModule = publishingModule;
        this.legacyTableCleaner = legacyTableCleaner;
    }

    /**
     * Builds the detail view from two maps: the member row fields and the profile fields of its
     * kind. A missing id throws IllegalArgumentException, while a member whose profile row is
     * absent returns an empty profile map rather than failing.
     */
    public MemberDetailDto getMember(Long id) {
        LineMember m = memberRepository.findById(id).orElseThrow(() -> new IllegalArgumentException("族丁不存在"));
        Map<String, Object> member = toMemberMap(m);
        Map<String, Object> profile = loadProfileMap(m);
        return MemberDetailDto.builder().member(member).profile(profile).build();
    }

    /**
     * All checks run before any write: the sample-family guard and the quota for one added person
     * first, then the kind and attachment rules, then the required fields, so a rejected request
     * leaves nothing behind.
     */
    @Transactional
    public Long createMember(MemberUpsertRequest req) {
        // Nano timestamps taken after each phase feed the timing log; each phase's duration is the
        // difference between two neighbouring stamps.
        long t0 = System.nanoTime();
        sampleFamilyGuard.assertWritable(req.getFamilyId(), SampleFamilyGuard.MSG_MEMBER);
        membershipQuota.assertCanAddPeople(req.getFamilyId(), 1);
        validateUpsert(req, true);
        validateRequiredFields(req);
        long tValidate = System.nanoTime();

        // The lineage must belong to the request's family, which loadLineage checks before the
        // member is built.
        LineLineage lineage = loadLineage(req.getLineageId(), req.getFamilyId());
        LineMember m = new LineMember();
        applyMemberFields(m, req, lineage);
        // Runs after applyMemberFields has set parent, sibling sort and lineage on m, and before
        // the first save.
        lineageDisplayOrderService.assignOnCreate(m);
        // New members start active with no delete stamp; the child and partner queries elsewhere
        // in this class only see members that are active with a null deletedAt, and deleteMember
        // treats a stamped member as missing.
        m.setRecordStatus("active");
        m.setDeletedAt(null);
        LocalDateTime now = LocalDateTime.now();
        m.setCreatedAt(now);
        m.setUpdatedAt(now);
        long tPrepare = System.nanoTime();

        // The profile upsert below reads m.getId(), so this save must have given m its generated
        // id before the profile is written.
        memberRepository.save(m);
        long tSaveMember = System.nanoTime();
        // Without a profile payload no profile row is created, and getMember then returns an empty
        // profile map for this member.
        if (req.getProfile() != null) {
            upsertProfile(m.getId(), req.getNodeKind(), req.getProfile(), true, now, req.getProfilePartial());
        }
        long tSaveProfile = System.nanoTime();
        logMemberAudit("新增", m);
        long tEnd = System.nanoTime();
        // Example: a member save that took 3.4 ms logs saveMemberMs=3, because ms truncates.
        log.info(
                "[MemberCreateTiming] memberId={} lineageId={} name={} totalMs={} validateMs={} prepareMs={} "
                        + "saveMemberMs={} saveProfileMs={} auditMs={}",
                m.getId(),
                req.getLineageId(),
                m.getDisplayFullName(),
                ms(t0, tEnd),
                ms(t0, tValidate),
                ms(tValidate, tPrepare),
                ms(tPrepare, tSaveMember),
                ms(tSaveMember, tSaveProfile),
                ms(tSaveProfile, tEnd));
        return m.getId();
    }

    /**
     * Converts a nanosecond interval to whole milliseconds by truncating division; for example
     * 1_999_999 ns gives 1.
     */
    private static long ms(long startNanos, long endNanos) {
        return (endNanos - startNanos) / 1_000_000L;
    }

    /**
     * The member is loaded before the guard, so the guard checks the stored family rather than the
     * one in the request. A request whose family or lineage differs from the stored one is
     * rejected, so a member never moves between families or lineages.
     */
    @Transactional
    public void updateMember(Long id, MemberUpsertRequest req) {
        LineMember m = memberRepository.findById(id).orElseThrow(() -> new IllegalArgumentException("族丁不存在"));
        sampleFamilyGuard.assertWritable(m.getFamilyId(), SampleFamilyGuard.MSG_MEMBER);
        // A null family id in the request fails this check as well.
        if (!m.getFamilyId().equals(req.getFamilyId())) throw new IllegalArgumentException("familyId 与族丁不匹配");
        if (!m.getLineage().getId().equals(req.getLineageId())) throw new IllegalArgumentException("世系不可变更");
        validateUpsert(req, false);
        validateRequiredFields(req);

        // Parent and kind are captured before applyMemberFields overwrites them: the display-order
        // sync needs the old parent and the profile cleanup needs the old kind.
        Long oldParentId = m.getParentMemberId();
        String oldKind = m.getNodeKind();
        String newKind = req.getNodeKind();
        // Only a switch between MALE_DING and FEMALE_BIO counts as a flip. Partners and children
        // are converted before the member row takes its new kind.
        boolean treeGenderFlip = isTreeGenderFlip(oldKind, newKind);
        if (treeGenderFlip) {
            convertAttachedSpousesForGenderFlip(id, oldKind, m.getFamilyId());
            clearMotherOnDirectChildren(id);
        }

        // The stored lineage is reused, since the request lineage has already been shown equal to
        // it.
        applyMemberFields(m, req, m.getLineage());
        lineageDisplayOrderService.syncAfterUpdate(m, oldParentId);
        m.setUpdatedAt(LocalDateTime.now());
        memberRepository.save(m);
        // The old kind's profile row goes on any kind change, with or without a profile payload.
        // A payload's avatar handling needs the old avatar id, so it is read before that delete;
        // afterwards the id could no longer be found.
        Long oldAvatarId = req.getProfile() == null ? null : resolveAvatarAssetId(m.getId(), oldKind);
        // Example: MALE_DING to FEMALE_BIO deletes the male profile row here, and the upsert below
        // then finds no daughter row and starts a new one.
        if (!newKind.equals(oldKind)) {
            deleteProfile(oldKind, m.getId());
        }
        if (req.getProfile() != null) {
            upsertProfile(m.getId(), req.getNodeKind(), req.getProfile(), false, LocalDateTime.now(), req.getProfilePartial());
            // Avatar cleanup by example, with stored avatar 7: setting the clear flag offers 7 for
            // deletion, and sending id 9 also offers 7. Sending 7 again, or neither an id nor the
            // flag, keeps 7.
            if (Boolean.TRUE.equals(req.getProfile().getClearAvatarAssetId())) {
                assetService.deleteAssetIfUnreferenced(oldAvatarId);
            } else {
                Long newAvatarId = req.getProfile().getAvatarAssetId();
                if (newAvatarId != null && !newAvatarId.equals(oldAvatarId)) {
                    assetService.deleteAssetIfUnreferenced(oldAvatarId);
                }
            }
        }
        logMemberAudit("修改", m);
    }

    @Transactional
    public void deleteMember(Long id) {
        // A null id is refused up front instead of reaching the repository lookup.
        if (id == null) throw new IllegalArgumentException("族丁 id 不能为空");
        LineMember member = memberRepository.findById(id).orElseThrow(() -> new IllegalArgumentException("族丁不存在"));
        sampleFamilyGuard.assertWritable(member.getFamilyId(), SampleFamilyGuard.MSG_MEMBER);
        // A member already stamped as deleted is reported the same way as a missing one.
        if (member.getDeletedAt() != null) throw new IllegalArgumentException("族丁不存在");
        // Deletes are physical and refused while active children remain, so a tree is cleared from
        // the leaves upward.
        long activeChildren = memberRepository.countByParentMemberIdAndDeletedAtIsNullAndRecordStatus(id, "active");
        if (activeChildren > 0) {
            throw new IllegalArgumentException("删除失败请先清理子节点");
        }
        // Lineage, name and ids are captured now because the member row is gone by the time the
        // audit entry is built below.
        AuditLineageContext.LineageSnapshot lineageCtx = auditLineageContext.fromMember(member);
        String memberName = member.getDisplayFullName();
        Long familyId = member.getFamilyId();
        Long memberId = member.getId();

        Long parentMemberId = member.getParentMemberId();
        // Only active, undeleted partners are removed with the host. Each goes through the same
        // routine as the host, so their profiles, avatars and relation rows are removed too.
        List<LineMember> attached = memberRepository
                .findByAttachedToMemberIdAndDeletedAtIsNullAndRecordStatus(id, "active");
        for (LineMember spouse : attached) {
            physicalDeleteMember(spouse);
        }
        physicalDeleteMember(member);
        // Display order is resynced for the parent the member hung under, read before the row was
        // deleted.
        lineageDisplayOrderService.syncAfterDelete(parentMemberId);
        auditService.log(AuditEvent.builder()
                .familyId(familyId)
                .lineageId(lineageCtx.lineageId())
                .lineageName(lineageCtx.lineageName())
                .moduleCode(AuditModules.MEMBER)
                .action("删除")
                .entityType("member")
                .entityId(memberId)
                .entityNameSnapshot(memberName)
                .summaryZh("删除 族丁 " + memberName)
                .build());
    }

    /**
     * The update action gets its own summary wording; any other action uses the action label, the
     * member wording and the name.
     */
    private void logMemberAudit(String action, LineMember member) {
        AuditLineageContext.LineageSnapshot lineageCtx = auditLineageContext.fromMember(member);
        String name = member.getDisplayFullName();
        String summary = "修改".equals(action) ? "修改 族丁信息 " + name : action + " 族丁 " + name;
        auditService.log(AuditEvent.builder()
                .familyId(member.getFamilyId())
                .lineageId(lineageCtx.lineageId())
                .lineageName(lineageCtx.lineageName())
                .moduleCode(AuditModules.MEMBER)
                .action(action)
                .entityType("member")
                .entityId(member.getId())
                .entityNameSnapshot(name)
                .summaryZh(summary)
                .build());
    }

    /**
     * Order matters: mother references to this member are cleared first, and the avatar id is read
     * before the profile row holding it is deleted. The asset is offered for deletion only after
     * that row is gone. The publishing hook and the relation-table cleanup run before the member
     * row itself is removed.
     */
    private void physicalDeleteMember(LineMember mem) {
        Long memId = mem.getId();
        clearMotherReferences(memId);
        Long avatarId = resolveAvatarAssetId(memId, mem.getNodeKind());
        deleteProfile(mem.getNodeKind(), memId);
        assetService.deleteAssetIfUnreferenced(avatarId);
        publishingModule.onMemberDeleting(memId);
        // ?1 is bound to the member id for both columns, so rows where it is either the child or
        // the parent are removed.
        legacyTableCleaner.deleteFrom("line_member_parent_relation",
                "child_member_id = ?1 OR parent_member_id = ?1", memId);
        memberRepository.delete(mem);
    }

    /**
     * Reads the avatar id from the profile table chosen by kind. Returns null when the id or kind
     * is null, the kind is not one of the four, or no profile row exists.
     */
    private Long resolveAvatarAssetId(Long memberId, String nodeKind) {
        if (memberId == null || nodeKind == null) return null;
        return switch (nodeKind) {
            case "MALE_DING" ->
                    maleDingRepository.findById(memberId).map(LineProfileMaleDing::getAvatarAssetId).orElse(null);
            case "FEMALE_SPOUSE_OF_MALE" ->
                    spouseRepository.findById(memberId).map(LineProfileFemaleSpouseOfMale::getAvatarAssetId).orElse(null);
            case "FEMALE_BIO" ->
                    daughterRepository.findById(memberId).map(LineProfileFemaleBioDaughter::getAvatarAssetId).orElse(null);
            case "SON_IN_LAW" ->
                    sonInLawRepository.findById(memberId).map(LineProfileSonInLaw::getAvatarAssetId).orElse(null);
            default -> null;
        };
    }

    /** 按节点类型删除成员在对应档案表中的行。 */
    private void deleteProfile(String nodeKind, Long memberId) {
        // A null kind makes this string switch throw NullPointerException; any other unknown kind
        // deletes nothing.
        switch (nodeKind) {
            case "MALE_DING" -> maleDingRepository.deleteById(memberId);
            case "FEMALE_SPOUSE_OF_MALE" -> spouseRepository.deleteById(memberId);
            case "FEMALE_BIO" -> daughterRepository.deleteById(memberId);
            case "SON_IN_LAW" -> sonInLawRepository.deleteById(memberId);
            default -> {
            }
        }
    }

    /**
     * Runs bulk JPQL updates over the two profile types whose mother field this service writes.
     * Because executeUpdate bypasses the persistence context, profile instances already loaded in
     * it keep their old mother value.
     */
    private void clearMotherReferences(Long motherMemberId) {
        for (String profile : List.of("LineProfileMaleDing", "LineProfileFemaleBioDaughter")) {
            entityManager.createQuery("UPDATE " + profile + " p SET p.motherMemberId = NULL WHERE p.motherMemberId = :memberId")
                    .setParameter("memberId", motherMemberId)
                    .executeUpdate();
        }
    }

    /**
     * Example: MALE_DING to FEMALE_BIO is a flip; MALE_DING to SON_IN_LAW, or an unchanged kind,
     * is not.
     */
    private boolean isTreeGenderFlip(String oldKind, String newKind) {
        return ("MALE_DING".equals(oldKind) && "FEMALE_BIO".equals(newKind))
                || ("FEMALE_BIO".equals(oldKind) && "MALE_DING".equals(newKind));
    }

    /**
     * Partners are matched against the host's old kind: a male host's wives become sons-in-law,
     * and a daughter host's sons-in-law become wives. Any other partner kind is left as it is, and
     * one timestamp is shared by all conversions.
     */
    private void convertAttachedSpousesForGenderFlip(Long hostId, String oldHostKind, Long familyId) {
        List<LineMember> attached = memberRepository
                .findByAttachedToMemberIdAndDeletedAtIsNullAndRecordStatus(hostId, "active");
        LocalDateTime now = LocalDateTime.now();
        for (LineMember partner : attached) {
            if ("MALE_DING".equals(oldHostKind)
                    && "FEMALE_SPOUSE_OF_MALE".equals(partner.getNodeKind())) {
                convertWifeToSonInLaw(partner, now, familyId);
            } else if ("FEMALE_BIO".equals(oldHostKind)
                    && "SON_IN_LAW".equals(partner.getNodeKind())) {
                convertSonInLawToWife(partner, now, familyId);
            }
        }
    }

    /**
     * The member row's kind, role and gender are switched first, then a new son-in-law profile is
     * built from the shared fields of the old wife profile. If no wife row existed, an empty one
     * stands in, every copied field is null, and the delete at the end is skipped because its
     * member id is null.
     */
    private void convertWifeToSonInLaw(LineMember partner, LocalDateTime now, Long familyId) {
        LineProfileFemaleSpouseOfMale src = spouseRepository.findById(partner.getId())
                .orElseGet(LineProfileFemaleSpouseOfMale::new);
        partner.setNodeKind("SON_IN_LAW");
        partner.setAttachmentRole("SPOUSE_OF_DAUGHTER");
        partner.setGenderCodeId(resolveRefCodeId("GENDER", "m"));
        partner.setUpdatedAt(now);
        memberRepository.save(partner);

        LineProfileSonInLaw dst = new LineProfileSonInLaw();
        dst.setMemberId(partner.getId());
        copySpouseLikeFields(src, dst);
        // The match code comes from the family default rather than the old row, and the match text
        // is left unset. The marital code is reset to married in the son-in-law domain.
        dst.setMarriageMatchCodeId(resolveFamilyDefaultMarriageMatchCodeId(familyId, "SON_IN_LAW"));
        dst.setMaritalCodeId(resolveRefCodeId("MARITAL_SON_IN_LAW", "married"));
        // Keeps the original creation time when the old row had one.
        dst.setCreatedAt(src.getCreatedAt() != null ? src.getCreatedAt() : now);
        dst.setUpdatedAt(now);
        sonInLawRepository.save(dst);
        if (src.getMemberId() != null) {
            spouseRepository.deleteById(partner.getId());
        }
    }

    /**
     * Reverse of convertWifeToSonInLaw: kind, role, gender and both code fields are reset for a
     * wife, and the old son-in-law row is deleted only if it existed.
     */
    private void convertSonInLawToWife(LineMember partner, LocalDateTime now, Long familyId) {
        LineProfileSonInLaw src = sonInLawRepository.findById(partner.getId()).orElseGet(LineProfileSonInLaw::new);
        partner.setNodeKind("FEMALE_SPOUSE_OF_MALE");
        partner.setAttachmentRole("SPOUSE_OF_MALE");
        partner.setGenderCodeId(resolveRefCodeId("GENDER", "f"));
        partner.setUpdatedAt(now);
        memberRepository.save(partner);

        LineProfileFemaleSpouseOfMale dst = new LineProfileFemaleSpouseOfMale();
        dst.setMemberId(partner.getId());
        copySpouseLikeFields(src, dst);
        dst.setMarriageMatchCodeId(resolveFamilyDefaultMarriageMatchCodeId(familyId, "FEMALE_SPOUSE_OF_MALE"));
        dst.setMaritalCodeId(resolveRefCodeId("MARITAL_WIFE_OF_MALE", "married"));
        dst.setCreatedAt(src.getCreatedAt() != null ? src.getCreatedAt() : now);
        dst.setUpdatedAt(now);
        spouseRepository.save(dst);
        if (src.getMemberId() != null) {
            sonInLawRepository.deleteById(partner.getId());
        }
    }

    /**
     * Copies only the fields both spouse-like profiles share. The wife's birth order label, father
     * name, honor title and marriage match are not copied; the caller sets the match code.
     */
    private void copySpouseLikeFields(LineProfileFemaleSpouseOfMale src, LineProfileSonInLaw dst) {
        dst.setAvatarAssetId(src.getAvatarAssetId());
        dst.setSurname(src.getSurname());
        dst.setGivenName(src.getGivenName());
        dst.setCommonName(src.getCommonName());
        dst.setBirthDate(src.getBirthDate());
        dst.setBirthPlace(src.getBirthPlace());
        dst.setSchool(src.getSchool());
        dst.setEducationText(src.getEducationText());
        dst.setWorkUnit(src.getWorkUnit());
        dst.setPositionTitle(src.getPositionTitle());
        dst.setDeathDate(src.getDeathDate());
        dst.setAgeAtDeath(src.getAgeAtDeath());
        dst.setBurialPlace(src.getBurialPlace());
        dst.setPraise(src.getPraise());
        dst.setIntro(src.getIntro());
    }

    /**
     * Copies the shared fields only, so the new wife row has no birth order label, father name or
     * honor title until a later edit.
     */
    private void copySpouseLikeFields(LineProfileSonInLaw src, LineProfileFemaleSpouseOfMale dst) {
        dst.setAvatarAssetId(src.getAvatarAssetId());
        dst.setSurname(src.getSurname());
        dst.setGivenName(src.getGivenName());
        dst.setCommonName(src.getCommonName());
        dst.setBirthDate(src.getBirthDate());
        dst.setBirthPlace(src.getBirthPlace());
        dst.setSchool(src.getSchool());
        dst.setEducationText(src.getEducationText());
        dst.setWorkUnit(src.getWorkUnit());
        dst.setPositionTitle(src.getPositionTitle());
        dst.setDeathDate(src.getDeathDate());
        dst.setAgeAtDeath(src.getAgeAtDeath());
        dst.setBurialPlace(src.getBurialPlace());
        dst.setPraise(src.getPraise());
        dst.setIntro(src.getIntro());
    }

    /**
     * Clears the mother id on every active direct child's profile, whatever it pointed to, because
     * the host's partners change kind in the same flip. Only MALE_DING and FEMALE_BIO children are
     * touched, and a child without a profile row is skipped.
     */
    private void clearMotherOnDirectChildren(Long parentMemberId) {
        List<LineMember> children = memberRepository
                .findByParentMemberIdAndDeletedAtIsNullAndRecordStatus(parentMemberId, "active");
        for (LineMember child : children) {
            switch (child.getNodeKind()) {
                case "MALE_DING" -> maleDingRepository.findById(child.getId()).ifPresent(profile -> {
                    profile.setMotherMemberId(null);
                    profile.setUpdatedAt(LocalDateTime.now());
                    maleDingRepository.save(profile);
                });
                case "FEMALE_BIO" -> daughterRepository.findById(child.getId()).ifPresent(profile -> {
                    profile.setMotherMemberId(null);
                    profile.setUpdatedAt(LocalDateTime.now());
                    daughterRepository.save(profile);
                });
                default -> {
                }
            }
        }
    }

    /**
     * Takes the first active id for the domain and code, or null when none is found; with several
     * matches the order of the returned list decides.
     */
    private Long resolveRefCodeId(String domainKey, String code) {
        return refCodeRepository.findActiveIds(domainKey, code).stream().findFirst().orElse(null);
    }

    /**
     * Fallback order, e.g. for SON_IN_LAW: the family's son-in-law default if set, else the "fu"
     * code of the SPOUSE_MATCH_OF_DAUGHTER domain. A null family id, a missing family or an unset
     * default all fall through, and every kind other than SON_IN_LAW falls back to the "pei" code.
     */
    private Long resolveFamilyDefaultMarriageMatchCodeId(Long familyId, String nodeKind) {
        if (familyId != null) {
            Optional<FamFamily> family = famFamilyRepository.findById(familyId);
            if (family.isPresent()) {
                FamFamily fam = family.get();
                if ("SON_IN_LAW".equals(nodeKind) && fam.getDefaultSonInLawMarriageMatchCodeId() != null) {
                    return fam.getDefaultSonInLawMarriageMatchCodeId();
                }
                if ("FEMALE_SPOUSE_OF_MALE".equals(nodeKind) && fam.getDefaultWifeMarriageMatchCodeId() != null) {
                    return fam.getDefaultWifeMarriageMatchCodeId();
                }
            }
        }
        if ("SON_IN_LAW".equals(nodeKind)) {
            return resolveRefCodeId("SPOUSE_MATCH_OF_DAUGHTER", "fu");
        }
        return resolveRefCodeId("SPOUSE_MATCH_OF_MALE", "pei");
    }

    /**
     * Tree kinds must carry no attachment target or role. Partner kinds must carry both, with the
     * role fixed by kind, and must have no parent. Null or unknown kinds are rejected. Example:
     * SON_IN_LAW with role SPOUSE_OF_MALE fails.
     */
    private void validateUpsert(MemberUpsertRequest req, boolean creating) {
        String nk = req.getNodeKind();
        if (nk == null) throw new IllegalArgumentException("nodeKind 不能为空");
        switch (nk) {
            case "MALE_DING", "FEMALE_BIO" -> {
                if (req.getAttachedToMemberId() != null || req.getAttachmentRole() != null) {
                    throw new IllegalArgumentException("树节点族丁不应携带挂靠字段");
                }
            }
            case "FEMALE_SPOUSE_OF_MALE", "SON_IN_LAW" -> {
                if (req.getAttachedToMemberId() == null || req.getAttachmentRole() == null) {
                    throw new IllegalArgumentException("配偶/女婿必须提供挂靠目标与角色");
                }
                if ("FEMALE_SPOUSE_OF_MALE".equals(nk) && !"SPOUSE_OF_MALE".equals(req.getAttachmentRole())) {
                    throw new IllegalArgumentException("男丁配偶挂靠角色应为 SPOUSE_OF_MALE");
                }
                if ("SON_IN_LAW".equals(nk) && !"SPOUSE_OF_DAUGHTER".equals(req.getAttachmentRole())) {
                    throw new IllegalArgumentException("女婿挂靠角色应为 SPOUSE_OF_DAUGHTER");
                }
                if (req.getParentMemberId() != null) {
                    throw new IllegalArgumentException("配偶/女婿不得占用父子树边");
                }
            }
            default -> throw new IllegalArgumentException("暂不支持的 nodeKind: " + nk);
        }
    }

    /**
     * Wives need only a surname. Other kinds need a gender and a living flag, plus a surname only
     * when a profile is sent. In partial mode a null surname means unchanged and passes, but a
     * blank one such as "  " still fails. The partial flag is read as sent, even on create.
     */
    private void validateRequiredFields(MemberUpsertRequest req) {
        String nk = req.getNodeKind();
        MemberProfilePayload p = req.getProfile();
        boolean partial = Boolean.TRUE.equals(req.getProfilePartial());
        if ("FEMALE_SPOUSE_OF_MALE".equals(nk)) {
            if (partial) {
                if (p != null && p.getSurname() != null && p.getSurname().isBlank()) {
                    throw new IllegalArgumentException("请填写姓");
                }
                return;
            }
            if (p == null || p.getSurname() == null || p.getSurname().isBlank()) {
                throw new IllegalArgumentException("请填写姓");
            }
            return;
        }
        if (req.getGenderCodeId() == null) {
            throw new IllegalArgumentException("请选择性别");
        }
        if (req.getIsLiving() == null) {
            throw new IllegalArgumentException("请填写是否在世");
        }
        if (p == null) {
            return;
        }
        if (partial) {
            if (p.getSurname() != null && p.getSurname().isBlank()) {
                throw new IllegalArgumentException("请填写姓");
            }
        } else if (p.getSurname() == null || p.getSurname().isBlank()) {
            throw new IllegalArgumentException("请填写姓");
        }
    }

    /**
     * Throws if the lineage is missing or belongs to another family.
     */
    private LineLineage loadLineage(Long lineageId, Long familyId) {
        LineLineage lineage = lineageRepository.findById(lineageId).orElseThrow(() -> new IllegalArgumentException("世系不存在"));
        if (!lineage.getFamily().getId().equals(familyId)) throw new IllegalArgumentException("世系不属于该家族");
        return lineage;
    }

    /**
     * Copies every member field from the request, so nulls in the request overwrite stored values.
     * The book output override is the exception: it changes only when the request marks it
     * specified. A blank code then becomes null and any other is trimmed, e.g. " X " becomes "X".
     */
    private void applyMemberFields(LineMember m, MemberUpsertRequest req, LineLineage lineage) {
        m.setFamilyId(req.getFamilyId());
        m.setLineage(lineage);
        m.setNodeKind(req.getNodeKind());
        m.setGenderCodeId(req.getGenderCodeId());
        m.setParentMemberId(req.getParentMemberId());
        m.setSiblingSort(req.getSiblingSort());
        m.setGenerationNo(req.getGenerationNo());
        m.setAttachedToMemberId(req.getAttachedToMemberId());
        m.setAttachmentRole(req.getAttachmentRole());
        m.setDisplaySurname(req.getDisplaySurname());
        m.setDisplayGiven(req.getDisplayGiven());
        m.setDisplayFullName(req.getDisplayFullName());
        m.setIsLiving(req.getIsLiving());
        if (Boolean.TRUE.equals(req.getBookOutputOverrideSpecified())) {
            String code = req.getBookOutputOverrideCode();
            m.setBookOutputOverrideCode(code == null || code.isBlank() ? null : code.trim());
        }
    }

    /**
     * Partial mode applies only on update; on create every field is written even if the request
     * asked for partial. Unknown kinds write nothing.
     */
    private void upsertProfile(Long memberId, String nodeKind, MemberProfilePayload p, boolean creating, LocalDateTime now, Boolean profilePartial) {
        if (p == null) return;
        boolean partial = Boolean.TRUE.equals(profilePartial) && !creating;
        switch (nodeKind) {
            case "MALE_DING" -> upsertMale(memberId, p, creating, now, partial);
            case "FEMALE_SPOUSE_OF_MALE" -> upsertWife(memberId, p, creating, now, partial);
            case "FEMALE_BIO" -> upsertDaughter(memberId, p, creating, now, partial);
            case "SON_IN_LAW" -> upsertSil(memberId, p, creating, now, partial);
            default -> {
            }
        }
    }

    /**
     * On update a missing row, for example after a kind change, is created here and gets a
     * creation time. In full mode every field is written from the payload, nulls included; in
     * partial mode a null field keeps its stored value.
     */
    private void upsertMale(Long memberId, MemberProfilePayload p, boolean creating, LocalDateTime now, boolean partial) {
        LineProfileMaleDing row = creating ? new LineProfileMaleDing()
                : maleDingRepository.findById(memberId).orElseGet(LineProfileMaleDing::new);
        row.setMemberId(memberId);
        applyCommonTreeProfile(p, row, partial);
        if (!partial || p.getZi() != null) row.setZi(p.getZi());
        if (!partial || p.getHao() != null) row.setHao(p.getHao());
        if (!partial || p.getAncestralHome() != null) row.setAncestralHome(p.getAncestralHome());
        if (!partial || p.getCurrentResidence() != null) row.setCurrentResidence(p.getCurrentResidence());
        if (!partial || p.getPhone() != null) row.setPhone(p.getPhone());
        if (!partial || p.getWechat() != null) row.setWechat(p.getWechat());
        if (!partial || p.getBirthRelationText() != null) row.setBirthRelationText(p.getBirthRelationText());
        // The gap label is written only when sent, in either mode, so a full update that omits it
        // keeps the stored label.
        if (p.getGenerationGapLabelText() != null) {
            row.setGenerationGapLabelText(normalizeGapLabel(p.getGenerationGapLabelText()));
        }
        // In full mode a null honor title clears it; a blank one is stored as an empty string by
        // normalizeHonorTitle.
        if (!partial || p.getHonorTitle() != null) {
            row.setHonorTitle(normalizeHonorTitle(p.getHonorTitle()));
        }
        row.setUpdatedAt(now);
        // Also backfills the creation time on an existing row that lacks one.
        if (creating || row.getCreatedAt() == null) row.setCreatedAt(now);
        maleDingRepository.save(row);
    }

    /**
     * Wife rows take the spouse-like fields plus father name, marriage match and honor title; the
     * tree fields such as zi and the mother link are not written here.
     */
    private void upsertWife(Long memberId, MemberProfilePayload p, boolean creating, LocalDateTime now, boolean partial) {
        LineProfileFemaleSpouseOfMale row = creating ? new LineProfileFemaleSpouseOfMale()
                : spouseRepository.findById(memberId).orElseGet(LineProfileFemaleSpouseOfMale::new);
        row.setMemberId(memberId);
        applySpouseLikeProfile(p, row, partial);
        if (!partial || p.getFatherName() != null) row.setFatherName(p.getFatherName());
        applyMarriageMatchFields(p, row, partial);
        if (!partial || p.getHonorTitle() != null) {
            row.setHonorTitle(normalizeHonorTitle(p.getHonorTitle()));
        }
        row.setUpdatedAt(now);
        if (creating || row.getCreatedAt() == null) row.setCreatedAt(now);
        spouseRepository.save(row);
    }

    /**
     * Same steps as upsertMale, against the daughter table.
     */
    private void upsertDaughter(Long memberId, MemberProfilePayload p, boolean creating, LocalDateTime now, boolean partial) {
        LineProfileFemaleBioDaughter row = creating ? new LineProfileFemaleBioDaughter()
                : daughterRepository.findById(memberId).orElseGet(LineProfileFemaleBioDaughter::new);
        row.setMemberId(memberId);
        applyCommonTreeProfile(p, row, partial);
        if (!partial || p.getZi() != null) row.setZi(p.getZi());
        if (!partial || p.getHao() != null) row.setHao(p.getHao());
        if (!partial || p.getAncestralHome() != null) row.setAncestralHome(p.getAncestralHome());
        if (!partial || p.getCurrentResidence() != null) row.setCurrentResidence(p.getCurrentResidence());
        if (!partial || p.getPhone() != null) row.setPhone(p.getPhone());
        if (!partial || p.getWechat() != null) row.setWechat(p.getWechat());
        if (!partial || p.getBirthRelationText() != null) row.setBirthRelationText(p.getBirthRelationText());
        if (p.getGenerationGapLabelText() != null) {
            row.setGenerationGapLabelText(normalizeGapLabel(p.getGenerationGapLabelText()));
        }
        if (!partial || p.getHonorTitle() != null) {
            row.setHonorTitle(normalizeHonorTitle(p.getHonorTitle()));
        }
        row.setUpdatedAt(now);
        if (creating || row.getCreatedAt() == null) row.setCreatedAt(now);
        daughterRepository.save(row);
    }

    /**
     * Son-in-law rows take the spouse-like fields and marriage match only; no honor title is
     * written.
     */
    private void upsertSil(Long memberId, MemberProfilePayload p, boolean creating, LocalDateTime now, boolean partial) {
        LineProfileSonInLaw row = creating ? new LineProfileSonInLaw()
                : sonInLawRepository.findById(memberId).orElseGet(LineProfileSonInLaw::new);
        row.setMemberId(memberId);
        applySpouseLikeProfile(p, row, partial);
        applyMarriageMatchFields(p, row, partial);
        row.setUpdatedAt(now);
        if (creating || row.getCreatedAt() == null) row.setCreatedAt(now);
        sonInLawRepository.save(row);
    }

    /**
     * In partial mode, sending either the code or the text rewrites the code. For example, text
     * alone sets the code to the payload's null. The text changes only when it is sent.
     */
    private void applyMarriageMatchFields(MemberProfilePayload p, LineProfileFemaleSpouseOfMale row, boolean partial) {
        if (!partial) {
            row.setMarriageMatchCodeId(p.getMarriageMatchCodeId());
            row.setMarriageMatchText(p.getMarriageMatchText());
            return;
        }
        if (p.getMarriageMatchCodeId() != null || p.getMarriageMatchText() != null) {
            row.setMarriageMatchCodeId(p.getMarriageMatchCodeId());
        }
        if (p.getMarriageMatchText() != null) {
            row.setMarriageMatchText(p.getMarriageMatchText());
        }
    }

    /**
     * Same rules as the wife variant, applied to the son-in-law row.
     */
    private void applyMarriageMatchFields(MemberProfilePayload p, LineProfileSonInLaw row, boolean partial) {
        if (!partial) {
            row.setMarriageMatchCodeId(p.getMarriageMatchCodeId());
            row.setMarriageMatchText(p.getMarriageMatchText());
            return;
        }
        if (p.getMarriageMatchCodeId() != null || p.getMarriageMatchText() != null) {
            row.setMarriageMatchCodeId(p.getMarriageMatchCodeId());
        }
        if (p.getMarriageMatchText() != null) {
            row.setMarriageMatchText(p.getMarriageMatchText());
        }
    }

    /**
     * Clearing wins over a new id: with the flag set and id 9, the avatar becomes null. With
     * neither, the stored avatar is kept in both full and partial mode.
     */
    private void applyAvatarAssetId(MemberProfilePayload p, Consumer<Long> setter) {
        if (Boolean.TRUE.equals(p.getClearAvatarAssetId())) {
            setter.accept(null);
        } else if (p.getAvatarAssetId() != null) {
            setter.accept(p.getAvatarAssetId());
        }
    }

    /**
     * In partial mode null means unchanged, so a field can only be cleared by a full update. The
     * mother link is the exception, since it has its own flag.
     */
    private void applyCommonTreeProfile(MemberProfilePayload p, LineProfileMaleDing row, boolean partial) {
        applyAvatarAssetId(p, row::setAvatarAssetId);
        if (!partial || p.getSurname() != null) row.setSurname(p.getSurname());
        if (!partial || p.getGivenName() != null) row.setGivenName(p.getGivenName());
        if (!partial || p.getLineageRankText() != null) row.setLineageRankText(p.getLineageRankText());
        if (!partial || p.getBirthOrderLabel() != null) row.setBirthOrderLabel(p.getBirthOrderLabel());
        if (!partial || p.getCommonName() != null) row.setCommonName(p.getCommonName());
        if (!partial || p.getBirthDate() != null) row.setBirthDate(p.getBirthDate());
        if (!partial || p.getBirthPlace() != null) row.setBirthPlace(p.getBirthPlace());
        if (!partial || p.getSchool() != null) row.setSchool(p.getSchool());
        if (!partial || p.getEducationText() != null) row.setEducationText(p.getEducationText());
        if (!partial || p.getWorkUnit() != null) row.setWorkUnit(p.getWorkUnit());
        if (!partial || p.getPositionTitle() != null) row.setPositionTitle(p.getPositionTitle());
        if (!partial || p.getDeathDate() != null) row.setDeathDate(p.getDeathDate());
        if (!partial || p.getAgeAtDeath() != null) row.setAgeAtDeath(p.getAgeAtDeath());
        if (!partial || p.getBurialPlace() != null) row.setBurialPlace(p.getBurialPlace());
        if (!partial || p.getPraise() != null) row.setPraise(p.getPraise());
        if (!partial || p.getIntro() != null) row.setIntro(p.getIntro());
        if (!partial || p.getMaritalCodeId() != null) row.setMaritalCodeId(p.getMaritalCodeId());
        if (!partial || p.getFatherMemberId() != null) row.setFatherMemberId(p.getFatherMemberId());
        applyMotherMemberId(p, row, partial);
    }

    /**
     * Same mapping as the male variant, for the daughter profile.
     */
    private void applyCommonTreeProfile(MemberProfilePayload p, LineProfileFemaleBioDaughter row, boolean partial) {
        applyAvatarAssetId(p, row::setAvatarAssetId);
        if (!partial || p.getSurname() != null) row.setSurname(p.getSurname());
        if (!partial || p.getGivenName() != null) row.setGivenName(p.getGivenName());
        if (!partial || p.getLineageRankText() != null) row.setLineageRankText(p.getLineageRankText());
        if (!partial || p.getBirthOrderLabel() != null) row.setBirthOrderLabel(p.getBirthOrderLabel());
        if (!partial || p.getCommonName() != null) row.setCommonName(p.getCommonName());
        if (!partial || p.getBirthDate() != null) row.setBirthDate(p.getBirthDate());
        if (!partial || p.getBirthPlace() != null) row.setBirthPlace(p.getBirthPlace());
        if (!partial || p.getSchool() != null) row.setSchool(p.getSchool());
        if (!partial || p.getEducationText() != null) row.setEducationText(p.getEducationText());
        if (!partial || p.getWorkUnit() != null) row.setWorkUnit(p.getWorkUnit());
        if (!partial || p.getPositionTitle() != null) row.setPositionTitle(p.getPositionTitle());
        if (!partial || p.getDeathDate() != null) row.setDeathDate(p.getDeathDate());
        if (!partial || p.getAgeAtDeath() != null) row.setAgeAtDeath(p.getAgeAtDeath());
        if (!partial || p.getBurialPlace() != null) row.setBurialPlace(p.getBurialPlace());
        if (!partial || p.getPraise() != null) row.setPraise(p.getPraise());
        if (!partial || p.getIntro() != null) row.setIntro(p.getIntro());
        if (!partial || p.getMaritalCodeId() != null) row.setMaritalCodeId(p.getMaritalCodeId());
        if (!partial || p.getFatherMemberId() != null) row.setFatherMemberId(p.getFatherMemberId());
        applyMotherMemberId(p, row, partial);
    }

    /**
     * Written in full mode, or in partial mode only when the update flag is set, which is how a
     * partial update can set the link to null.
     */
    private void applyMotherMemberId(MemberProfilePayload p, LineProfileMaleDing row, boolean partial) {
        if (!partial || Boolean.TRUE.equals(p.getUpdateMotherMemberId())) {
            row.setMotherMemberId(p.getMotherMemberId());
        }
    }

    private void applyMotherMemberId(MemberProfilePayload p, LineProfileFemaleBioDaughter row, boolean partial) {
        if (!partial || Boolean.TRUE.equals(p.getUpdateMotherMemberId())) {
            row.setMotherMemberId(p.getMotherMemberId());
        }
    }

    /**
     * Spouse-like fields of the wife profile; the lineage rank and the father and mother links are
     * not written here.
     */
    private void applySpouseLikeProfile(MemberProfilePayload p, LineProfileFemaleSpouseOfMale row, boolean partial) {
        applyAvatarAssetId(p, row::setAvatarAssetId);
        if (!partial || p.getSurname() != null) row.setSurname(p.getSurname());
        if (!partial || p.getGivenName() != null) row.setGivenName(p.getGivenName());
        if (!partial || p.getCommonName() != null) row.setCommonName(p.getCommonName());
        if (!partial || p.getBirthOrderLabel() != null) row.setBirthOrderLabel(p.getBirthOrderLabel());
        if (!partial || p.getBirthDate() != null) row.setBirthDate(p.getBirthDate());
        if (!partial || p.getBirthPlace() != null) row.setBirthPlace(p.getBirthPlace());
        if (!partial || p.getSchool() != null) row.setSchool(p.getSchool());
        if (!partial || p.getEducationText() != null) row.setEducationText(p.getEducationText());
        if (!partial || p.getWorkUnit() != null) row.setWorkUnit(p.getWorkUnit());
        if (!partial || p.getPositionTitle() != null) row.setPositionTitle(p.getPositionTitle());
        if (!partial || p.getDeathDate() != null) row.setDeathDate(p.getDeathDate());
        if (!partial || p.getAgeAtDeath() != null) row.setAgeAtDeath(p.getAgeAtDeath());
        if (!partial || p.getBurialPlace() != null) row.setBurialPlace(p.getBurialPlace());
        if (!partial || p.getPraise() != null) row.setPraise(p.getPraise());
        if (!partial || p.getIntro() != null) row.setIntro(p.getIntro());
        if (!partial || p.getMaritalCodeId() != null) row.setMaritalCodeId(p.getMaritalCodeId());
    }

    /**
     * Son-in-law variant; unlike the wife variant it writes no birth order label.
     */
    private void applySpouseLikeProfile(MemberProfilePayload p, LineProfileSonInLaw row, boolean partial) {
        applyAvatarAssetId(p, row::setAvatarAssetId);
        if (!partial || p.getSurname() != null) row.setSurname(p.getSurname());
        if (!partial || p.getGivenName() != null) row.setGivenName(p.getGivenName());
        if (!partial || p.getCommonName() != null) row.setCommonName(p.getCommonName());
        if (!partial || p.getBirthDate() != null) row.setBirthDate(p.getBirthDate());
        if (!partial || p.getBirthPlace() != null) row.setBirthPlace(p.getBirthPlace());
        if (!partial || p.getSchool() != null) row.setSchool(p.getSchool());
        if (!partial || p.getEducationText() != null) row.setEducationText(p.getEducationText());
        if (!partial || p.getWorkUnit() != null) row.setWorkUnit(p.getWorkUnit());
        if (!partial || p.getPositionTitle() != null) row.setPositionTitle(p.getPositionTitle());
        if (!partial || p.getDeathDate() != null) row.setDeathDate(p.getDeathDate());
        if (!partial || p.getAgeAtDeath() != null) row.setAgeAtDeath(p.getAgeAtDeath());
        if (!partial || p.getBurialPlace() != null) row.setBurialPlace(p.getBurialPlace());
        if (!partial || p.getPraise() != null) row.setPraise(p.getPraise());
        if (!partial || p.getIntro() != null) row.setIntro(p.getIntro());
        if (!partial || p.getMaritalCodeId() != null) row.setMaritalCodeId(p.getMaritalCodeId());
    }

    /**
     * HashMap is used because many values may be null, which Map.of would reject.
     */
    private Map<String, Object> toMemberMap(LineMember m) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", m.getId());
        map.put("familyId", m.getFamilyId());
        map.put("lineageId", m.getLineage().getId());
        map.put("nodeKind", m.getNodeKind());
        map.put("genderCodeId", m.getGenderCodeId());
        map.put("parentMemberId", m.getParentMemberId());
        map.put("siblingSort", m.getSiblingSort());
        map.put("lineageDisplayOrder", m.getLineageDisplayOrder());
        map.put("generationNo", m.getGenerationNo());
        map.put("attachedToMemberId", m.getAttachedToMemberId());
        map.put("attachmentRole", m.getAttachmentRole());
        map.put("displaySurname", m.getDisplaySurname());
        map.put("displayGiven", m.getDisplayGiven());
        map.put("displayFullName", m.getDisplayFullName());
        map.put("isLiving", m.getIsLiving());
        map.put("bookOutputOverrideCode", m.getBookOutputOverrideCode());
        map.put("recordStatus", m.getRecordStatus());
        return map;
    }

    /**
     * Picks the profile repository by kind; an unknown kind or a missing row yields an immutable
     * empty map.
     */
    private Map<String, Object> loadProfileMap(LineMember m) {
        switch (m.getNodeKind()) {
            case "MALE_DING" -> {
                return toMap(maleDingRepository.findById(m.getId()));
            }
            case "FEMALE_SPOUSE_OF_MALE" -> {
                return toMap(spouseRepository.findById(m.getId()));
            }
            case "FEMALE_BIO" -> {
                return toMap(daughterRepository.findById(m.getId()));
            }
            case "SON_IN_LAW" -> {
                return toMap(sonInLawRepository.findById(m.getId()));
            }
            default -> {
                return Map.of();
            }
        }
    }

    /**
     * Dispatches on the runtime type of the profile, and each branch lists the keys its kind
     * exposes. For example, honorTitle appears for male, wife and daughter profiles but not for
     * sons-in-law.
     */
    private Map<String, Object> toMap(Optional<?> opt) {
        if (opt.isEmpty()) return Map.of();
        Object o = opt.get();
        Map<String, Object> map = new HashMap<>();
        if (o instanceof LineProfileMaleDing p) {
            putAvatar(map, p.getAvatarAssetId());
            map.put("surname", p.getSurname());
            map.put("givenName", p.getGivenName());
            map.put("zi", p.getZi());
            map.put("hao", p.getHao());
            map.put("lineageRankText", p.getLineageRankText());
            map.put("birthOrderLabel", p.getBirthOrderLabel());
            map.put("commonName", p.getCommonName());
            map.put("birthDate", p.getBirthDate());
            map.put("birthPlace", p.getBirthPlace());
            map.put("school", p.getSchool());
            map.put("educationText", p.getEducationText());
            map.put("workUnit", p.getWorkUnit());
            map.put("positionTitle", p.getPositionTitle());
            map.put("deathDate", p.getDeathDate());
            map.put("ageAtDeath", p.getAgeAtDeath());
            map.put("burialPlace", p.getBurialPlace());
            map.put("praise", p.getPraise());
            map.put("ancestralHome", p.getAncestralHome());
            map.put("currentResidence", p.getCurrentResidence());
            map.put("phone", p.getPhone());
            map.put("wechat", p.getWechat());
            map.put("maritalCodeId", p.getMaritalCodeId());
            map.put("fatherMemberId", p.getFatherMemberId());
            map.put("motherMemberId", p.getMotherMemberId());
            map.put("birthRelationText", p.getBirthRelationText());
            map.put("generationGapLabelText", p.getGenerationGapLabelText());
            map.put("honorTitle", p.getHonorTitle());
            map.put("intro", p.getIntro());
        } else if (o instanceof LineProfileFemaleSpouseOfMale p) {
            putAvatar(map, p.getAvatarAssetId());
            map.put("surname", p.getSurname());
            map.put("givenName", p.getGivenName());
            map.put("commonName", p.getCommonName());
            map.put("fatherName", p.getFatherName());
            map.put("birthOrderLabel", p.getBirthOrderLabel());
            map.put("birthDate", p.getBirthDate());
            map.put("birthPlace", p.getBirthPlace());
            map.put("school", p.getSchool());
            map.put("educationText", p.getEducationText());
            map.put("workUnit", p.getWorkUnit());
            map.put("positionTitle", p.getPositionTitle());
            map.put("deathDate", p.getDeathDate());
            map.put("ageAtDeath", p.getAgeAtDeath());
            map.put("burialPlace", p.getBurialPlace());
            map.put("praise", p.getPraise());
            map.put("marriageMatchCodeId", p.getMarriageMatchCodeId());
            map.put("marriageMatchText", p.getMarriageMatchText());
            map.put("honorTitle", p.getHonorTitle());
            map.put("maritalCodeId", p.getMaritalCodeId());
            map.put("intro", p.getIntro());
        } else if (o instanceof LineProfileFemaleBioDaughter p) {
            putAvatar(map, p.getAvatarAssetId());
            map.put("surname", p.getSurname());
            map.put("givenName", p.getGivenName());
            map.put("zi", p.getZi());
            map.put("hao", p.getHao());
            map.put("lineageRankText", p.getLineageRankText());
            map.put("birthOrderLabel", p.getBirthOrderLabel());
            map.put("commonName", p.getCommonName());
            map.put("birthDate", p.getBirthDate());
            map.put("birthPlace", p.getBirthPlace());
            map.put("school", p.getSchool());
            map.put("educationText", p.getEducationText());
            map.put("workUnit", p.getWorkUnit());
            map.put("positionTitle", p.getPositionTitle());
            map.put("deathDate", p.getDeathDate());
            map.put("ageAtDeath", p.getAgeAtDeath());
            map.put("burialPlace", p.getBurialPlace());
            map.put("praise", p.getPraise());
            map.put("ancestralHome", p.getAncestralHome());
            map.put("currentResidence", p.getCurrentResidence());
            map.put("phone", p.getPhone());
            map.put("wechat", p.getWechat());
            map.put("maritalCodeId", p.getMaritalCodeId());
            map.put("fatherMemberId", p.getFatherMemberId());
            map.put("motherMemberId", p.getMotherMemberId());
            map.put("birthRelationText", p.getBirthRelationText());
            map.put("generationGapLabelText", p.getGenerationGapLabelText());
            map.put("honorTitle", p.getHonorTitle());
            map.put("intro", p.getIntro());
        } else if (o instanceof LineProfileSonInLaw p) {
            putAvatar(map, p.getAvatarAssetId());
            map.put("surname", p.getSurname());
            map.put("givenName", p.getGivenName());
            map.put("commonName", p.getCommonName());
            map.put("birthDate", p.getBirthDate());
            map.put("birthPlace", p.getBirthPlace());
            map.put("school", p.getSchool());
            map.put("educationText", p.getEducationText());
            map.put("workUnit", p.getWorkUnit());
            map.put("positionTitle", p.getPositionTitle());
            map.put("deathDate", p.getDeathDate());
            map.put("ageAtDeath", p.getAgeAtDeath());
            map.put("burialPlace", p.getBurialPlace());
            map.put("praise", p.getPraise());
            map.put("marriageMatchCodeId", p.getMarriageMatchCodeId());
            map.put("marriageMatchText", p.getMarriageMatchText());
            map.put("maritalCodeId", p.getMaritalCodeId());
            map.put("intro", p.getIntro());
        }
        return map;
    }

    /**
     * Every profile map carries both the raw avatar id and its resolved URL.
     */
    private void putAvatar(Map<String, Object> map, Long avatarAssetId) {
        map.put("avatarAssetId", avatarAssetId);
        map.put("avatarUrl", assetService.resolveUrl(avatarAssetId));
    }

    /** 入库前去空白并裁剪至 64 字符；空白值存为 null。 */
    private static String normalizeGapLabel(String raw) {
        if (raw == null) {
            return null;
        }
        String t = raw.trim();
        if (t.isEmpty()) {
            return null;
        }
        // The length here counts char units, unlike the code-point count in normalizeHonorTitle.
        return t.length() > 64 ? t.substring(0, 64) : t;
    }

    /**
     * Trims, keeps blank input as an empty string rather than null, and cuts to 14 code points so
     * a character outside the basic plane is never split. Example: a 20-character title keeps its
     * first 14.
     */
    private static String normalizeHonorTitle(String raw) {
        if (raw == null) {
            return null;
        }
        String t = raw.trim();
        if (t.isEmpty()) {
            return "";
        }
        int end = 0;
        int count = 0;
        // Each step advances end by one or two chars, counting a surrogate pair as one; the loop
        // stops at 14 code points or at the end of the text.
        while (end < t.length() && count < 14) {
            end += Character.charCount(t.codePointAt(end));
            count++;
        }
        return t.substring(0, end);
    }
}
