/*
 * Computes headcount statistics for one lineage. It loads the lineage's active, non-deleted
 * members and can narrow them to a generation range, then tallies four node kinds in a single
 * pass, along with gender, living status and the red-ding count. Spouse and son-in-law members
 * take the generation of the member they are attached to, and parsed daughters are credited to
 * that member too. Gender and marriage-match dictionary ids are looked up on each call before the
 * loop, and son-in-law profiles are batch loaded for the scoped members only. When requested,
 * daughters named in intro text but missing from the tree are added to the female and total
 * counts.
 */
package com.selrebex.genealogy.service;

import com.selrebex.genealogy.dto.LineageStatisticsDto;
import com.selrebex.genealogy.entity.LineLineage;
import com.selrebex.genealogy.entity.LineMember;
import com.selrebex.genealogy.entity.LineProfileSonInLaw;
import com.selrebex.genealogy.repository.LineLineageRepository;
import com.selrebex.genealogy.repository.LineMemberRepository;
import com.selrebex.genealogy.repository.LineProfileSonInLawRepository;
import com.selrebex.genealogy.repository.MdmRefCodeRepository;
import com.selrebex.genealogy.util.IntroDaughterCountParser;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class LineageStatisticsService {

    /** 需绑定父成员之家庭节点 */
    private static final Set<String> ATTACHED_KINDS =
            Set.of("FEMALE_SPOUSE_OF_MALE", "SON_IN_LAW");

    /** 入赘类关键词（用于判断婿是否招婿） */
    private static final String[] UXORILOCAL_KEYWORDS = {"入赘", "招婿", "赘婿"};

    private final LineLineageRepository lineageRepository;
    private final LineMemberRepository memberRepository;
    private final LineProfileSonInLawRepository sonInLawRepository;
    private final MemberProfileLoader profileLoader;
    private final MdmRefCodeRepository refCodeRepository;

    @PersistenceContext
    private EntityManager entityManager;

    public LineageStatisticsService(LineLineageRepository lineageRepository,
                                    LineMemberRepository memberRepository,
                                    LineProfileSonInLawRepository sonInLawRepository,
                                    MemberProfileLoader profileLoader,
                                    MdmRefCodeRepository refCodeRepository) {
        this.lineageRepository = lineageRepository;
        this.memberRepository = memberRepository;
        this.sonInLawRepository = sonInLawRepository;
        this.profileLoader = profileLoader;
        this.refCodeRepository = refCodeRepository;
    }

    // 「红丁」= MALE_DING 在世 + 招婿婿（SON_IN_LAW 在世且 marriage_match 为入赘类）
    // clanMemberCount = MALE_DING + FEMALE_BIO
    // totalCount = 四骨干类型之和（不含女儿冗余）
    public LineageStatisticsDto statistics(Long lineageId) {
        // Passes no generation bounds and no daughter parsing, so every active member of the four
        // kinds is counted.
        return statistics(lineageId, null, null, false);
    }

    /**
     * 世数区间 + 可选女儿冗余。
     * {@code includeDaughterCount=true} 时从骨干 {@code intro} 解析女儿数。
     */
    public LineageStatisticsDto statistics(Long lineageId, Integer fromGeneration, Integer toGeneration,
                                           boolean includeDaughterCount) {
        if (lineageId == null) {
            throw new IllegalArgumentException("lineageId 不能为空");
        }
        // Either bound may be null for an open end, and the two are compared only when both are
        // given: 3..5 passes, 5..3 is rejected.
        if (fromGeneration != null && toGeneration != null && fromGeneration > toGeneration) {
            throw new IllegalArgumentException("起始世数不能大于截止世数");
        }
        LineLineage lineage = lineageRepository.findById(lineageId)
                .orElseThrow(() -> new IllegalArgumentException("世系不存在"));

        // The full list is kept even when filtering, because hosts of attached members and
        // FEMALE_BIO children may sit outside the range.
        List<LineMember> allMembers = memberRepository
                .findByLineage_IdAndDeletedAtIsNullAndRecordStatusOrderByParentMemberIdAscSiblingSortAsc(
                        lineageId, "active");
        // Used only to find host members; if an id appears twice, the first entry is kept.
        Map<Long, LineMember> byId = allMembers.stream()
                .collect(Collectors.toMap(LineMember::getId, m -> m, (a, b) -> a, HashMap::new));

        boolean filterByGen = fromGeneration != null || toGeneration != null;
        // When either bound is set, members whose effective generation is null are dropped.
        List<LineMember> members = filterByGen
                ? allMembers.stream()
                .filter(m -> inGenerationRange(effectiveGeneration(m, byId), fromGeneration, toGeneration))
                .toList()
                : allMembers;

        // Both gender ids must exist in the dictionary, or the call fails before any counting
        // starts.
        Long maleGenderId = resolveGenderCodeId("m");
        Long femaleGenderId = resolveGenderCodeId("f");
        Set<Long> uxorilocalMatchCodeIds = loadUxorilocalMatchCodeIds();

        Map<Long, LineProfileSonInLaw> sonInLawProfiles = loadSonInLawProfiles(members);
        // Profiles are read only for daughter parsing; otherwise the empty map is never consulted.
        Map<Long, Map<String, Object>> profiles = includeDaughterCount
                ? profileLoader.loadProfiles(members)
                : Map.of();

        int maleDingCount = 0;        // MALE_DING
        int femaleBioCount = 0;       // FEMALE_BIO
        int spouseCount = 0;          // FEMALE_SPOUSE_OF_MALE
        int sonInLawCount = 0;        // SON_IN_LAW
        int maleCount = 0;
        int femaleCount = 0;
        int livingCount = 0;
        int redDingCount = 0;         // 红丁 = MALE_DING 在世 + 入赘婿在世

        for (LineMember m : members) {
            String nodeKind = m.getNodeKind();
            // nodeKind must not be null, because a switch on a null String throws
            // NullPointerException. Unknown kinds are skipped, so they count toward no total and
            // the living count stays within the four kind counts.
            switch (nodeKind) {
                case "MALE_DING" -> maleDingCount++;
                case "FEMALE_BIO" -> femaleBioCount++;
                case "FEMALE_SPOUSE_OF_MALE" -> spouseCount++;
                case "SON_IN_LAW" -> sonInLawCount++;
                default -> {
                    continue;
                }
            }
            // Members of unknown kinds never reach here, and isMale always returns a side, so
            // maleCount plus femaleCount equals baseTotal until daughters are added.
            if (isMale(m, maleGenderId, femaleGenderId)) maleCount++; else femaleCount++;
            if (isLiving(m)) livingCount++;
            // 红丁：
            // - MALE_DING 在世
            // - SON_IN_LAW + 入赘（招婿）在世
            if ("MALE_DING".equals(nodeKind) && isLiving(m)) {
                redDingCount++;
            } else if ("SON_IN_LAW".equals(nodeKind) && isLiving(m)
                    && isUxorilocalSonInLaw(sonInLawProfiles.get(m.getId()), uxorilocalMatchCodeIds)) {
                redDingCount++;
            }
        }
        int baseTotal = maleDingCount + spouseCount + femaleBioCount + sonInLawCount;
        int clanMemberCount = maleDingCount + femaleBioCount;
        // Living members are counted only for the four kinds, so this cannot go negative: for
        // example, 10 counted members with 7 living give 3 deceased.
        int deceasedCount = baseTotal - livingCount;

        Integer daughterCount = null;
        int totalCount = baseTotal;
        // Extra daughters raise femaleCount and totalCount but not the living, deceased or clan
        // counts, so living plus deceased no longer equals the total when this is on.
        if (includeDaughterCount) {
            int extraDaughters = countExtraDaughtersFromIntro(members, allMembers, profiles);
            daughterCount = extraDaughters;
            femaleCount += extraDaughters;
            totalCount += extraDaughters;
        }

        return LineageStatisticsDto.builder()
                .lineageId(lineageId)
                .lineageName(lineage.getLineageName())
                .fromGeneration(fromGeneration)
                .toGeneration(toGeneration)
                .totalCount(totalCount)
                .maleCount(maleCount)
                .femaleCount(femaleCount)
                .livingCount(livingCount)
                .deceasedCount(deceasedCount)
                .clanMemberCount(clanMemberCount)
                .redDingCount(redDingCount)
                .daughterCount(daughterCount)
                .build();
    }

    /** 简介解析出的女儿数减去树上已有 FEMALE_BIO 子，得到冗余女数。 */
    static int countExtraDaughtersFromIntro(List<LineMember> scopedMembers,
                                            List<LineMember> allMembers,
                                            Map<Long, Map<String, Object>> profiles) {
        // Keyed by parent member. If several scoped members map to one parent, such as a MALE_DING
        // and his attached wife both mentioning daughters, the largest parsed count is kept rather
        // than the sum.
        Map<Long, Integer> bestParsedByParent = new HashMap<>();
        for (LineMember m : scopedMembers) {
            Map<String, Object> profile = profiles.getOrDefault(m.getId(), Map.of());
            Object intro = profile.get("intro");
            int parsed = IntroDaughterCountParser.sumFromIntro(intro == null ? null : String.valueOf(intro));
            if (parsed <= 0) {
                continue;
            }
            // An attached spouse or son-in-law credits daughters to the member they are attached
            // to. A null key, from a missing id or attachment, is skipped.
            Long parentKey = resolveDaughterParentKey(m);
            if (parentKey == null) {
                continue;
            }
            bestParsedByParent.merge(parentKey, parsed, Math::max);
        }

        int extra = 0;
        for (Map.Entry<Long, Integer> e : bestParsedByParent.entrySet()) {
            // On-tree daughters are counted across all members, not just the scoped ones. For
            // example, an intro giving 3 daughters with 1 FEMALE_BIO child on the tree adds 2,
            // while 4 on the tree add 0 and never subtract.
            int onTree = countFemaleBioChildren(e.getKey(), allMembers);
            extra += Math.max(0, e.getValue() - onTree);
        }
        return extra;
    }

    /**
     * Returns null for a null member or id, and for an attached kind with no attachedToMemberId.
     */
    private static Long resolveDaughterParentKey(LineMember m) {
        if (m == null || m.getId() == null) {
            return null;
        }
        if (ATTACHED_KINDS.contains(m.getNodeKind())) {
            return m.getAttachedToMemberId();
        }
        return m.getId();
    }

    /**
     * Scans every member for each parent, matching FEMALE_BIO nodes by parentMemberId.
     */
    private static int countFemaleBioChildren(Long parentMemberId, List<LineMember> allMembers) {
        if (parentMemberId == null || allMembers == null || allMembers.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (LineMember c : allMembers) {
            if ("FEMALE_BIO".equals(c.getNodeKind()) && parentMemberId.equals(c.getParentMemberId())) {
                count++;
            }
        }
        return count;
    }

    /** 婿/媳成员以「父成员」世数为准；其余用自身 generation_no */
    private static Integer effectiveGeneration(LineMember member, Map<Long, LineMember> byId) {
        // Falls back to the member's own generation when the host id is missing, the host is not
        // among the active members, or the host has no generation.
        if (member == null) {
            return null;
        }
        if (ATTACHED_KINDS.contains(member.getNodeKind()) && member.getAttachedToMemberId() != null) {
            LineMember host = byId.get(member.getAttachedToMemberId());
            if (host != null && host.getGenerationNo() != null) {
                return host.getGenerationNo();
            }
        }
        return member.getGenerationNo();
    }

    /**
     * Both bounds are inclusive and a null bound is open, while a null generation is always out of
     * range. For example, from 3 to 5 accepts 3, 4 and 5 and rejects 6.
     */
    private static boolean inGenerationRange(Integer gen, Integer from, Integer to) {
        if (gen == null) {
            return false;
        }
        if (from != null && gen < from) {
            return false;
        }
        if (to != null && gen > to) {
            return false;
        }
        return true;
    }

    /** 批量加载婿的 profile_son_in_law（marriage_match_code_id / marriage_match_text） */
    private Map<Long, LineProfileSonInLaw> loadSonInLawProfiles(List<LineMember> members) {
        // Member ids are passed as the profile repository's ids. Results are keyed by getMemberId
        // so the loop can look them up with m.getId(), and duplicates keep the first entry.
        List<Long> sonInLawIds = members.stream()
                .filter(m -> "SON_IN_LAW".equals(m.getNodeKind()))
                .map(LineMember::getId)
                .toList();
        // Skips the query when no son-in-law is in scope.
        if (sonInLawIds.isEmpty()) {
            return Map.of();
        }
        return sonInLawRepository.findAllById(sonInLawIds).stream()
                .collect(Collectors.toMap(LineProfileSonInLaw::getMemberId,
                        p -> p, (a, b) -> a, HashMap::new));
    }

    /** "入赘"类的 marriage_match 字典 code */
    private static final List<String> UXORILOCAL_CODES = List.of("ruzhu", "zhaoxu", "zhuixu");

    private Set<Long> loadUxorilocalMatchCodeIds() {
        return new HashSet<>(refCodeRepository
                .findActiveIdsByCodes("SPOUSE_MATCH_OF_DAUGHTER", UXORILOCAL_CODES));
    }

    /**
     * Takes the first active id for the letter; an empty result fails the whole statistics call.
     */
    private Long resolveGenderCodeId(String letter) {
        return refCodeRepository.findActiveIds("GENDER", letter).stream().findFirst()
                .orElseThrow(() -> new IllegalStateException("字典缺少性别项：" + letter));
    }

    /**
     * Only an explicit 0 means deceased; null or any other value counts as living.
     */
    private boolean isLiving(LineMember member) {
        Integer v = member.getIsLiving();
        return v == null || v != 0;
    }

    /**
     * The dictionary gender wins. With neither id matching, MALE_DING and SON_IN_LAW count as male
     * and every other kind as female.
     */
    private boolean isMale(LineMember member, Long maleGenderId, Long femaleGenderId) {
        Long genderCodeId = member.getGenderCodeId();
        if (maleGenderId.equals(genderCodeId)) return true;
        if (femaleGenderId.equals(genderCodeId)) return false;
        String nodeKind = member.getNodeKind();
        return "MALE_DING".equals(nodeKind) || "SON_IN_LAW".equals(nodeKind);
    }

    /**
     * 招婿（入赘）判定：marriage_match_text 包含"入赘"等关键词，
     * 或 marriage_match_code_id 命中字典 code ∈ {ruzhu, zhaoxu, zhuixu}；两路任一命中即视为招婿。
     */
    private boolean isUxorilocalSonInLaw(LineProfileSonInLaw profile, Set<Long> uxorilocalMatchCodeIds) {
        // A missing profile is never uxorilocal. The text is checked first, and a blank or
        // non-matching text falls through to the code id check.
        if (profile == null) return false;
        String match = profile.getMarriageMatchText();
        if (match != null && !match.isBlank()) {
            for (String kw : UXORILOCAL_KEYWORDS) {
                if (match.contains(kw)) return true;
            }
        }
        Long codeId = profile.getMarriageMatchCodeId();
        return codeId != null && uxorilocalMatchCodeIds.contains(codeId);
    }

}
