/*
 * Selects spouse members of one lineage whose marriage-match relation should become a chosen
 * reference code, and either lists them or rewrites them. A spouse is a wife attached to a male
 * clan member or a son-in-law attached to a female one. Candidates are filtered by host generation
 * range, host and spouse living status, and optionally an old relation. preview and apply both
 * call buildPlan, so they select by identical rules. apply rebuilds the plan inside its own write
 * transaction, upserts one profile row per affected spouse and then writes a single audit event.
 * The service keeps no mutable state between calls.
 */
package com.selrebex.genealogy.service;

import com.selrebex.genealogy.audit.AuditEvent;
import com.selrebex.genealogy.audit.AuditLineageContext;
import com.selrebex.genealogy.audit.AuditModules;
import com.selrebex.genealogy.dto.MemberMarriageMatchBatchAffectedItemDto;
import com.selrebex.genealogy.dto.MemberMarriageMatchBatchRequest;
import com.selrebex.genealogy.dto.MemberMarriageMatchBatchResultDto;
import com.selrebex.genealogy.entity.LineLineage;
import com.selrebex.genealogy.entity.LineMember;
import com.selrebex.genealogy.entity.LineProfileFemaleSpouseOfMale;
import com.selrebex.genealogy.entity.LineProfileSonInLaw;
import com.selrebex.genealogy.entity.MdmRefCode;
import com.selrebex.genealogy.repository.LineLineageRepository;
import com.selrebex.genealogy.repository.LineMemberRepository;
import com.selrebex.genealogy.repository.LineProfileFemaleSpouseOfMaleRepository;
import com.selrebex.genealogy.repository.LineProfileSonInLawRepository;
import com.selrebex.genealogy.repository.MdmRefCodeRepository;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
@RequiredArgsConstructor
public class MemberMarriageMatchBatchService {

    private static final Set<String> CLAN_NODE_KINDS = Set.of("MALE_DING", "FEMALE_BIO");
    private static final String TYPE_MALE = "male";
    private static final String TYPE_FEMALE = "female";
    private static final String NODE_WIFE = "FEMALE_SPOUSE_OF_MALE";
    private static final String NODE_SIL = "SON_IN_LAW";
    private static final String LIFE_ALL = "all";
    private static final String LIFE_LIVING = "living";
    private static final String LIFE_DECEASED = "deceased";

    private final LineLineageRepository lineageRepository;
    private final LineMemberRepository memberRepository;
    private final LineProfileFemaleSpouseOfMaleRepository spouseRepository;
    private final LineProfileSonInLawRepository sonInLawRepository;
    private final MdmRefCodeRepository codeRepository;
    private final SampleFamilyGuard sampleFamilyGuard;
    private final AuditService auditService;
    private final AuditLineageContext auditLineageContext;

    /**
     * Read-only path: it reports the plan with appliedCount 0 and an empty updated list, and
     * toResult sets a message when nothing matches.
     */
    @Transactional(readOnly = true)
    public MemberMarriageMatchBatchResultDto preview(Long lineageId, MemberMarriageMatchBatchRequest request) {
        ChangePlan plan = buildPlan(lineageId, request);
        logAffected("preview", lineageId, plan);
        return toResult(plan, 0, List.of());
    }

    @Transactional
    public MemberMarriageMatchBatchResultDto apply(Long lineageId, MemberMarriageMatchBatchRequest request) {
        // The lineage is loaded here to get the family id for the write guard; buildPlan loads it
        // again only to check that it exists.
        LineLineage lineage = loadLineage(lineageId);
        sampleFamilyGuard.assertWritable(lineage.getFamily().getId(), SampleFamilyGuard.MSG_MEMBER);

        ChangePlan plan = buildPlan(lineageId, request);
        // Unlike preview, an empty plan is an error here, thrown before any row is written.
        if (plan.affectedItems().isEmpty()) {
            throw new IllegalArgumentException("无需修改");
        }
        logAffected("apply", lineageId, plan);

        // One timestamp is shared by every row in the batch.
        LocalDateTime now = LocalDateTime.now();
        List<Long> updated = new ArrayList<>();
        // Rows are written in the plan's sort order, and updated ids keep that order.
        for (var item : plan.affectedItems()) {
            applyOne(item.getMemberId(), plan.nodeKind(), plan.newCodeId(), now);
            updated.add(item.getMemberId());
        }

        // The whole batch produces one audit event keyed by the lineage id rather than one event
        // per member.
        var lineageCtx = auditLineageContext.resolve(lineageId);
        auditService.log(AuditEvent.builder()
                .familyId(lineage.getFamily().getId())
                .lineageId(lineageCtx.lineageId())
                .lineageName(lineageCtx.lineageName())
                .moduleCode(AuditModules.MEMBER)
                .action("修改")
                .entityType("member_marriage_match_batch")
                .entityId(lineageId)
                .entityNameSnapshot(lineage.getLineageName())
                .summaryZh("批量修改婚配关系 " + updated.size() + " 人（"
                        + typeLabel(plan.spouseType()) + " → " + plan.newLabel() + "）")
                .build());

        return toResult(plan, updated.size(), updated);
    }

    /**
     * Upserts the profile row keyed by member id, creating it when absent. Clearing
     * marriageMatchText is required because resolveCurrentLabel prefers custom text over the
     * code's label, so leftover text would hide the new code. createdAt is set only on new rows.
     * Any nodeKind other than NODE_WIFE goes to the son-in-law table.
     */
    private void applyOne(Long memberId, String nodeKind, Long newCodeId, LocalDateTime now) {
        if (NODE_WIFE.equals(nodeKind)) {
            var row = spouseRepository.findById(memberId).orElseGet(LineProfileFemaleSpouseOfMale::new);
            row.setMemberId(memberId);
            row.setMarriageMatchCodeId(newCodeId);
            row.setMarriageMatchText(null);
            row.setUpdatedAt(now);
            if (row.getCreatedAt() == null) {
                row.setCreatedAt(now);
            }
            spouseRepository.save(row);
            return;
        }
        var row = sonInLawRepository.findById(memberId).orElseGet(LineProfileSonInLaw::new);
        row.setMemberId(memberId);
        row.setMarriageMatchCodeId(newCodeId);
        row.setMarriageMatchText(null);
        row.setUpdatedAt(now);
        if (row.getCreatedAt() == null) {
            row.setCreatedAt(now);
        }
        sonInLawRepository.save(row);
    }

    private ChangePlan buildPlan(Long lineageId, MemberMarriageMatchBatchRequest request) {
        // Called only for its exception when the lineage is missing; the result is discarded.
        loadLineage(lineageId);

        String spouseType = normalizeSpouseType(request.getSpouseType());
        // The type names the clan member's sex: "female" selects husbands (SON_IN_LAW nodes), and
        // "male" selects wives.
        String nodeKind = TYPE_FEMALE.equals(spouseType) ? NODE_SIL : NODE_WIFE;
        String hostLife = normalizeLifeStatus(request.getHostLifeStatus(), "族丁生殁");
        String spouseLife = normalizeLifeStatus(request.getSpouseLifeStatus(), "配偶生殁");

        if (request.getNewMarriageMatchCodeId() == null) {
            throw new IllegalArgumentException("请选择修改后婚配关系");
        }
        var newCode = codeRepository.findById(request.getNewMarriageMatchCodeId())
                .orElseThrow(() -> new IllegalArgumentException("修改后婚配关系无效"));
        // The new code must exist and have a non-blank label, because that label is the target
        // shown for every item and is compared against current labels.
        String newLabel = trimToEmpty(newCode.getLabelZh());
        if (newLabel.isEmpty()) {
            throw new IllegalArgumentException("修改后婚配关系无效");
        }

        // A null old code means no old-relation filter; when one is given, its label must resolve
        // to non-blank text or the request fails.
        Long oldCodeId = request.getOldMarriageMatchCodeId();
        String oldLabel = null;
        if (oldCodeId != null) {
            oldLabel = codeRepository.findById(oldCodeId)
                    .map(MdmRefCode::getLabelZh)
                    .map(this::trimToEmpty)
                    .filter(s -> !s.isEmpty())
                    .orElseThrow(() -> new IllegalArgumentException("修改前婚配关系无效"));
        }

        // Active, non-deleted members of the lineage; this one list supplies both hosts and
        // spouses.
        List<LineMember> all = memberRepository
                .findByLineage_IdAndDeletedAtIsNullAndRecordStatusOrderByParentMemberIdAscSiblingSortAsc(
                        lineageId, "active");
        Map<Long, LineMember> byId = new HashMap<>();
        // The maximum starts at 1 and counts only clan members with a generation, e.g. clan
        // generations 3 and 7 give 7, and none gives 1.
        int lineageMaxGen = 1;
        for (LineMember m : all) {
            byId.put(m.getId(), m);
            if (isClan(m.getNodeKind()) && m.getGenerationNo() != null) {
                lineageMaxGen = Math.max(lineageMaxGen, m.getGenerationNo());
            }
        }

        // With from=5, to unset and max 7 the range is 5..7. With from=9, to unset and max 7,
        // genTo becomes 7 and the check below throws.
        int genFrom = request.getGenerationFrom() == null ? 1 : request.getGenerationFrom();
        int genTo = request.getGenerationTo() == null ? lineageMaxGen : request.getGenerationTo();
        if (genFrom < 1) {
            throw new IllegalArgumentException("起始世数不能小于 1");
        }
        if (genTo < genFrom) {
            throw new IllegalArgumentException("结束世数不能小于起始世数");
        }

        // Spouses without a profile row are absent from this map and are treated as empty below.
        Map<Long, ProfileMatch> profiles = loadProfiles(nodeKind, all);
        // The new and old labels are pre-seeded so that resolveCurrentLabel queries only other
        // codes, each at most once.
        Map<Long, String> codeLabelCache = new HashMap<>();
        codeLabelCache.put(newCode.getId(), newLabel);
        if (oldCodeId != null) {
            codeLabelCache.put(oldCodeId, oldLabel);
        }

        List<MemberMarriageMatchBatchAffectedItemDto> affected = new ArrayList<>();
        // A spouse qualifies only if it has the chosen node kind, is attached to a host in this
        // active list, the host is a clan member with a generation inside the inclusive range, and
        // both life filters pass.
        for (LineMember spouse : all) {
            if (!nodeKind.equals(spouse.getNodeKind())) {
                continue;
            }
            Long hostId = spouse.getAttachedToMemberId();
            if (hostId == null) {
                continue;
            }
            LineMember host = byId.get(hostId);
            if (host == null || !isClan(host.getNodeKind())) {
                continue;
            }
            Integer hostGen = host.getGenerationNo();
            if (hostGen == null || hostGen < genFrom || hostGen > genTo) {
                continue;
            }
            if (!matchLife(hostLife, host.getIsLiving())) {
                continue;
            }
            if (!matchLife(spouseLife, spouse.getIsLiving())) {
                continue;
            }

            ProfileMatch profile = profiles.getOrDefault(spouse.getId(), ProfileMatch.empty());
            String currentLabel = resolveCurrentLabel(profile.codeId(), profile.text(), codeLabelCache);
            String reason = matchOldReason(oldCodeId, oldLabel, profile, currentLabel);
            // A null reason means the current relation does not match the old-relation filter.
            if (reason == null) {
                continue;
            }
            // This runs after the reason check, so a spouse already holding the target code with
            // no custom text is skipped. A spouse with the target code plus custom text stays, and
            // apply clears its text.
            if (alreadyTarget(profile, request.getNewMarriageMatchCodeId())) {
                continue;
            }

            affected.add(MemberMarriageMatchBatchAffectedItemDto.builder()
                    .memberId(spouse.getId())
                    .displayFullName(trimToEmpty(spouse.getDisplayFullName()))
                    .hostMemberId(host.getId())
                    .hostDisplayFullName(trimToEmpty(host.getDisplayFullName()))
                    .hostGenerationNo(hostGen)
                    .nodeKind(nodeKind)
                    .currentMarriageMatchCodeId(profile.codeId())
                    .currentMarriageMatchText(profile.text())
                    .currentRelationLabel(currentLabel)
                    .targetRelationLabel(newLabel)
                    .reason(reason)
                    .build());
        }

        // Sorted by host generation, then member id; nulls sort last, although the filter above
        // already drops a missing host generation.
        affected.sort(Comparator
                .comparing(MemberMarriageMatchBatchAffectedItemDto::getHostGenerationNo,
                        Comparator.nullsLast(Integer::compareTo))
                .thenComparing(MemberMarriageMatchBatchAffectedItemDto::getMemberId,
                        Comparator.nullsLast(Long::compareTo)));

        return new ChangePlan(spouseType, nodeKind, request.getNewMarriageMatchCodeId(), newLabel,
                genFrom, genTo, affected, byId);
    }

    /**
     * Looks up profile rows for every member of the node kind in the lineage, not only the
     * filtered ones; findAllById returns only rows that exist.
     */
    private Map<Long, ProfileMatch> loadProfiles(String nodeKind, List<LineMember> all) {
        List<Long> ids = all.stream()
                .filter(m -> nodeKind.equals(m.getNodeKind()))
                .map(LineMember::getId)
                .toList();
        Map<Long, ProfileMatch> out = new HashMap<>();
        if (ids.isEmpty()) {
            return out;
        }
        if (NODE_WIFE.equals(nodeKind)) {
            for (var p : spouseRepository.findAllById(ids)) {
                out.put(p.getMemberId(), new ProfileMatch(p.getMarriageMatchCodeId(), p.getMarriageMatchText()));
            }
        } else {
            for (var p : sonInLawRepository.findAllById(ids)) {
                out.put(p.getMemberId(), new ProfileMatch(p.getMarriageMatchCodeId(), p.getMarriageMatchText()));
            }
        }
        return out;
    }

    /**
     * 优先级：codeId 等值 → 自定义文本等值 → 标准展示串等值。
     */
    private String matchOldReason(Long oldCodeId, String oldLabel, ProfileMatch profile, String currentLabel) {
        // Without an old code everything matches, and the reason classifies the current state:
        // code null with text "  " gives empty_relation, code null with text "x" gives
        // custom_text_only, and any code gives all_relations.
        if (oldCodeId == null) {
            if (profile.codeId() == null && trimToEmpty(profile.text()).isEmpty()) {
                return "empty_relation";
            }
            if (profile.codeId() == null && !trimToEmpty(profile.text()).isEmpty()) {
                return "custom_text_only";
            }
            return "all_relations";
        }
        // First checked: the exact old code id with no custom text.
        if (Objects.equals(profile.codeId(), oldCodeId)
                && trimToEmpty(profile.text()).isEmpty()) {
            return "code_id_match";
        }
        // Next, custom text equal to the old label.
        if (oldLabel.equals(trimToEmpty(profile.text()))) {
            return "custom_text_match";
        }
        // Finally, the displayed label, which is custom text if present and otherwise the code's
        // label. This catches a different code id whose label equals the old label, e.g. old label
        // "A" and profile code 12 labelled "A" with no text.
        if (oldLabel.equals(currentLabel)) {
            return "code_id_match";
        }
        return null;
    }

    /**
     * True only for the exact target code with blank custom text; matching text alone does not
     * count.
     */
    private boolean alreadyTarget(ProfileMatch profile, Long newCodeId) {
        return Objects.equals(profile.codeId(), newCodeId)
                && trimToEmpty(profile.text()).isEmpty();
    }

    /**
     * Custom text wins over the code label. An unknown code id yields "" and that "" is cached.
     */
    private String resolveCurrentLabel(Long codeId, String text, Map<Long, String> codeLabelCache) {
        String custom = trimToEmpty(text);
        if (!custom.isEmpty()) {
            return custom;
        }
        if (codeId == null) {
            return "";
        }
        return codeLabelCache.computeIfAbsent(codeId,
                id -> codeRepository.findById(id).map(MdmRefCode::getLabelZh).map(this::trimToEmpty).orElse(""));
    }

    /**
     * Only isLiving == 1 counts as living, so null and every other value pass the "deceased"
     * filter. Values other than the three filters pass everything.
     */
    private boolean matchLife(String filter, Integer isLiving) {
        if (LIFE_ALL.equals(filter)) {
            return true;
        }
        boolean living = isLiving != null && isLiving == 1;
        if (LIFE_LIVING.equals(filter)) {
            return living;
        }
        if (LIFE_DECEASED.equals(filter)) {
            return !living;
        }
        return true;
    }

    /**
     * Trimmed and case-insensitive; null or blank input throws.
     */
    private String normalizeSpouseType(String raw) {
        String v = raw == null ? "" : raw.trim().toLowerCase();
        if (!TYPE_MALE.equals(v) && !TYPE_FEMALE.equals(v)) {
            throw new IllegalArgumentException("人员类型无效");
        }
        return v;
    }

    /**
     * Same normalization as the spouse type; fieldLabel only names the field in the error message.
     */
    private String normalizeLifeStatus(String raw, String fieldLabel) {
        String v = raw == null ? "" : raw.trim().toLowerCase();
        if (!LIFE_ALL.equals(v) && !LIFE_LIVING.equals(v) && !LIFE_DECEASED.equals(v)) {
            throw new IllegalArgumentException(fieldLabel + "无效");
        }
        return v;
    }

    private boolean isClan(String nodeKind) {
        return nodeKind != null && CLAN_NODE_KINDS.contains(nodeKind);
    }

    private LineLineage loadLineage(Long lineageId) {
        return lineageRepository.findById(lineageId)
                .orElseThrow(() -> new IllegalArgumentException("世系不存在"));
    }

    /**
     * Used only in the audit summary.
     */
    private String typeLabel(String spouseType) {
        return TYPE_FEMALE.equals(spouseType) ? "女丁配偶" : "男丁配偶";
    }

    private String trimToEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * affectedCount is the planned count and appliedCount the number written, so they are equal
     * after apply and apart during preview.
     */
    private MemberMarriageMatchBatchResultDto toResult(ChangePlan plan, int appliedCount, List<Long> updatedIds) {
        String message = plan.affectedItems().isEmpty() ? "无需修改" : null;
        return MemberMarriageMatchBatchResultDto.builder()
                .affectedCount(plan.affectedItems().size())
                .appliedCount(appliedCount)
                .spouseType(plan.spouseType())
                .newMarriageMatchCodeId(plan.newCodeId())
                .newRelationLabel(plan.newLabel())
                .resolvedGenerationFrom(plan.genFrom())
                .resolvedGenerationTo(plan.genTo())
                .message(message)
                .updatedMemberIds(updatedIds)
                .affectedItems(plan.affectedItems())
                .build();
    }

    /**
     * Logs only counts and ids, not member names.
     */
    private void logAffected(String mode, Long lineageId, ChangePlan plan) {
        log.info("[MarriageMatchBatch] {} lineageId={} type={} gen={}-{} newCodeId={} affected={}",
                mode, lineageId, plan.spouseType(), plan.genFrom(), plan.genTo(),
                plan.newCodeId(), plan.affectedItems().size());
    }

    /**
     * Current relation of one spouse: a code id and free text, either of which may be null;
     * empty() stands in for a spouse without a profile row.
     */
    private record ProfileMatch(Long codeId, String text) {
        static ProfileMatch empty() {
            return new ProfileMatch(null, null);
        }
    }

    /**
     * memberById holds every active member of the lineage, not just the affected ones.
     */
    private record ChangePlan(String spouseType,
                              String nodeKind,
                              Long newCodeId,
                              String newLabel,
                              int genFrom,
                              int genTo,
                              List<MemberMarriageMatchBatchAffectedItemDto> affectedItems,
                              Map<Long, LineMember> memberById) {
    }
}
