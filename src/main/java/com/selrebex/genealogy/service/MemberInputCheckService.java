/*
 * Checks the active members of one lineage for likely data-entry mistakes under up to three
 * selectable rules and returns the findings sorted. check loads every member once and indexes them
 * by id. It builds a map from parent id to clan children, works out which ids are in scope, and
 * loads profile maps for all members. It then runs each enabled rule on each in-scope member, and
 * every rule appends to one shared issue list. Rules find fathers, mothers and grandfathers
 * through the id map, so relatives outside the scope are still used for comparison. Names and
 * years come from profile values first, with the member's display fields as fallback.
 */
package com.selrebex.genealogy.service;

import com.selrebex.genealogy.dto.MemberInputCheckIssueDto;
import com.selrebex.genealogy.dto.MemberInputCheckRequest;
import com.selrebex.genealogy.dto.MemberInputCheckResultDto;
import com.selrebex.genealogy.entity.LineLineage;
import com.selrebex.genealogy.entity.LineMember;
import com.selrebex.genealogy.repository.LineLineageRepository;
import com.selrebex.genealogy.repository.LineMemberRepository;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 成员录入检查：
 * - 父子同名：男丁父亲 -> 族内子女 且姓+名完全相同。
 * - 逝世时间：出生晚于逝世、享年与生卒年份差相差超过2年。
 * - 父母代差异常：与父亲或母亲（女配）出生年间隔小于13年则提示异常。
 */
@Service
@RequiredArgsConstructor
public class MemberInputCheckService {
    /**
     * Only these two node kinds count as clan members: only they are entered in the children map,
     * followed by subtree traversal, and checked by the father-son and age-gap rules.
     */
    private static final String MALE_DING = "MALE_DING";
    private static final String FEMALE_BIO = "FEMALE_BIO";
    private static final Set<String> CLAN_KINDS = Set.of(MALE_DING, FEMALE_BIO);

    /**
     * Accepted scope values, compared after trimming and lowercasing the request value.
     */
    private static final String SCOPE_ALL = "all";
    private static final String SCOPE_SUBTREE = "subtree";
    private static final String SCOPE_GENERATION = "generation";

    /**
     * A request must name these rule codes exactly (after trimming); the same code is stored on
     * each issue and is the last sort key.
     */
    private static final String RULE_FATHER_SON = "fatherSonSameName";
    private static final String RULE_DEATH = "deathTimeAnomaly";
    private static final String RULE_AGE_GAP = "parentChildAgeGap";

    /**
     * A child born fewer than 13 years after a parent is flagged; a gap of exactly 13 passes.
     */
    private static final int MIN_PARENT_CHILD_GAP_YEARS = 13;
    /**
     * With age at death 70, a birth-to-death year span of 73 differs by 3 and is flagged, while a
     * span of 72 passes.
     */
    private static final int AGE_TOLERANCE_YEARS = 2;

    /**
     * Unanchored, so the first four-digit run from 1000 to 2099 anywhere in the text is taken,
     * e.g. 1890 from text with words around it.
     */
    private static final Pattern YEAR_PATTERN = Pattern.compile("(1[0-9]{3}|20[0-9]{2})");
    /**
     * Given or full names equal to one of these mark an unknown name and exempt the member from
     * the same-name rule.
     */
    private static final Set<String> PLACEHOLDER_NAMES = Set.of("失名", "失考");

    private final LineLineageRepository lineageRepository;
    private final LineMemberRepository memberRepository;
    private final MemberProfileLoader profileLoader;

    @Transactional(readOnly = true)
    public MemberInputCheckResultDto check(Long lineageId, MemberInputCheckRequest request) {
        // Throws when the lineage id is unknown; the loaded lineage is only used as an existence
        // check.
        loadLineage(lineageId);
        String scope = normalizeScope(request.getScope());
        // Unknown codes are dropped silently, so a request naming only unknown rules ends up here
        // and is rejected.
        Set<String> enabledRules = normalizeRules(request.getRules());
        if (enabledRules.isEmpty()) {
            throw new IllegalArgumentException("请至少选择一条检查规则");
        }

        // This list is the whole working set: a relative id that points outside it is treated as
        // absent by every rule.
        List<LineMember> all = memberRepository.findByLineage_IdAndDeletedAtIsNullAndRecordStatusOrderByParentMemberIdAscSiblingSortAsc(
                lineageId, "active");
        Map<Long, LineMember> byId = new HashMap<>();
        Map<Long, List<LineMember>> childrenByParent = new HashMap<>();
        // Starting at 1 means a lineage with no generation numbers still yields a usable default
        // upper bound for the generation scope.
        int lineageMaxGen = 1;
        for (LineMember m : all) {
            byId.put(m.getId(), m);
            if (m.getGenerationNo() != null) {
                lineageMaxGen = Math.max(lineageMaxGen, m.getGenerationNo());
            }
            // Non-clan members, e.g. spouses, are kept out of the children map; the subtree scope
            // picks them up through their attached member instead.
            if (isClan(m.getNodeKind()) && m.getParentMemberId() != null) {
                childrenByParent.computeIfAbsent(m.getParentMemberId(), k -> new ArrayList<>()).add(m);
            }
        }
        Set<Long> scopeIds = resolveScopeIds(scope, request, byId, childrenByParent, lineageMaxGen);

        // Profiles are loaded for all members, not just the scope, because rules read the profiles
        // of parents and grandparents.
        Map<Long, Map<String, Object>> profiles = profileLoader.loadProfiles(all);
        List<MemberInputCheckIssueDto> issues = new ArrayList<>();

        for (LineMember member : all) {
            if (!scopeIds.contains(member.getId())) {
                continue;
            }
            // A member without a profile gets an empty map, so name checks fall back to display
            // fields and year checks are skipped.
            Map<String, Object> profile = profiles.getOrDefault(member.getId(), Map.of());

            if (enabledRules.contains(RULE_FATHER_SON) && isClan(member.getNodeKind())) {
                checkFatherSonSameName(member, byId, profiles, issues);
            }
            // Unlike the other two rules, the death check runs for every node kind in scope.
            if (enabledRules.contains(RULE_DEATH)) {
                checkDeathTimeAnomaly(member, profile, byId, profiles, issues);
            }
            if (enabledRules.contains(RULE_AGE_GAP) && isClan(member.getNodeKind())) {
                checkParentChildAgeGap(member, byId, profiles, issues);
            }
        }
        // Issues are ordered by generation (missing last), then member id, then rule code, which
        // keeps all issues of one member together.
        issues.sort(Comparator
                .comparing(MemberInputCheckIssueDto::getGenerationNo, Comparator.nullsLast(Integer::compareTo))
                .thenComparing(MemberInputCheckIssueDto::getMemberId, Comparator.nullsLast(Long::compareTo))
                .thenComparing(MemberInputCheckIssueDto::getRuleCode));
        return MemberInputCheckResultDto.builder()
                .issueCount(issues.size())
                .scope(scope)
                .issues(issues)
                .build();
    }

    /**
     * Flags a member whose father exists in the working set, is a male clan member and has the
     * same surname plus given name. For example, two members both resolving to 王明 are reported.
     */
    private void checkFatherSonSameName(LineMember member, Map<Long, LineMember> byId, Map<Long, Map<String, Object>> profiles, List<MemberInputCheckIssueDto> issues) {
        Long fatherId = member.getParentMemberId();
        if (fatherId == null) {
            return;
        }
        LineMember father = byId.get(fatherId);
        if (father == null || !MALE_DING.equals(father.getNodeKind())) {
            return;
        }
        String selfName = fullName(member, profiles.getOrDefault(member.getId(), Map.of()));
        String fatherName = fullName(father, profiles.getOrDefault(father.getId(), Map.of()));
        // Exemption is tested before comparing, so a father and son both recorded as 失名 are not
        // reported as a name clash.
        if (isExemptGivenOrFull(member, profiles.getOrDefault(member.getId(), Map.of()))
                || isExemptGivenOrFull(father, profiles.getOrDefault(father.getId(), Map.of()))) {
            return;
        }
        if (selfName.isEmpty() || fatherName.isEmpty() || !selfName.equals(fatherName)) {
            return;
        }
        issues.add(buildIssue(member, byId, profiles, RULE_FATHER_SON, "父子重名", "与父亲" + displayLabel(father, profiles) + "同名（姓+名）"));
    }

    /**
     * Reports at most one issue per member: reversed years return early, before the age tolerance
     * is checked. Only years are compared, so birth and death in the same year pass.
     */
    private void checkDeathTimeAnomaly(LineMember member, Map<String, Object> profile, Map<Long, LineMember> byId, Map<Long, Map<String, Object>> profiles, List<MemberInputCheckIssueDto> issues) {
        Integer birthYear = extractYear(str(profile.get("birthDate")));
        Integer deathYear = extractYear(str(profile.get("deathDate")));
        Integer ageAtDeath = intVal(profile.get("ageAtDeath"));
        if (birthYear != null && deathYear != null && deathYear < birthYear) {
            issues.add(buildIssue(member, byId, profiles, RULE_DEATH, "逝世时间异常", "出生(" + birthYear + ")晚于逝世(" + deathYear + ")"));
            return;
        }
        // Example: birth 1820 and death 1885 give a span of 65; with age at death 60 the
        // difference is 5, above 2, so an issue is added.
        if (birthYear != null && deathYear != null && ageAtDeath != null) {
            int span = deathYear - birthYear;
            if (Math.abs(span - ageAtDeath) > AGE_TOLERANCE_YEARS) {
                issues.add(buildIssue(member, byId, profiles, RULE_DEATH, "逝世时间异常", "享年(" + ageAtDeath + ")与生卒年份差(" + span + ")相差超过" + AGE_TOLERANCE_YEARS + "年"));
            }
        }
    }

    /**
     * Compares against the father from parentMemberId, whatever his node kind, and against the
     * mother from the profile's motherMemberId only when she is a male member's spouse. This can
     * add up to two issues for one child.
     */
    private void checkParentChildAgeGap(LineMember member, Map<Long, LineMember> byId, Map<Long, Map<String, Object>> profiles, List<MemberInputCheckIssueDto> issues) {
        Integer childYear = extractYear(str(profiles.getOrDefault(member.getId(), Map.of()).get("birthDate")));
        if (childYear == null) {
            return;
        }
        Long fatherId = member.getParentMemberId();
        if (fatherId != null) {
            LineMember father = byId.get(fatherId);
            if (father != null) {
                Integer fatherYear = extractYear(str(profiles.getOrDefault(father.getId(), Map.of()).get("birthDate")));
                addAgeGapIssueIfNeeded(member, byId, profiles, issues, father, fatherYear, childYear, "父亲");
            }
        }
        Long motherId = longVal(profiles.getOrDefault(member.getId(), Map.of()).get("motherMemberId"));
        if (motherId != null) {
            LineMember mother = byId.get(motherId);
            if (mother != null && "FEMALE_SPOUSE_OF_MALE".equals(mother.getNodeKind())) {
                Integer motherYear = extractYear(str(profiles.getOrDefault(mother.getId(), Map.of()).get("birthDate")));
                addAgeGapIssueIfNeeded(member, byId, profiles, issues, mother, motherYear, childYear, "母亲");
            }
        }
    }

    /**
     * Example with a parent born 1880: a child born 1890 has a gap of 10 and is flagged, 1893
     * passes, and 1875 is reported as born before the parent.
     */
    private void addAgeGapIssueIfNeeded(LineMember child, Map<Long, LineMember> byId, Map<Long, Map<String, Object>> profiles, List<MemberInputCheckIssueDto> issues, LineMember parent, Integer parentYear, int childYear, String parentRole) {
        if (parentYear == null) {
            return;
        }
        if (childYear < parentYear) {
            issues.add(buildIssue(child, byId, profiles, RULE_AGE_GAP, "父母代差异常", "出生日期早于" + parentRole + displayLabel(parent, profiles) + "出生(" + parentYear + ")"));
            return;
        }
        int gap = childYear - parentYear;
        if (gap < MIN_PARENT_CHILD_GAP_YEARS) {
            issues.add(buildIssue(child, byId, profiles, RULE_AGE_GAP, "父母代差异常", "与" + parentRole + displayLabel(parent, profiles) + "出生仅差" + gap + "年（需≥" + MIN_PARENT_CHILD_GAP_YEARS + "年）"));
        }
    }

    /**
     * Father and grandfather are found by following parentMemberId twice through the id map;
     * either label is an empty string when that link is missing.
     */
    private MemberInputCheckIssueDto buildIssue(LineMember member, Map<Long, LineMember> byId, Map<Long, Map<String, Object>> profiles, String ruleCode, String ruleLabel, String detail) {
        LineMember father = member.getParentMemberId() == null ? null : byId.get(member.getParentMemberId());
        LineMember grandfather = father == null || father.getParentMemberId() == null ? null : byId.get(father.getParentMemberId());
        return MemberInputCheckIssueDto.builder()
                .memberId(member.getId())
                .generationNo(member.getGenerationNo())
                .displayFullName(displayLabel(member, profiles))
                .fatherDisplayFullName(father == null ? "" : displayLabel(father, profiles))
                .grandfatherDisplayFullName(grandfather == null ? "" : displayLabel(grandfather, profiles))
                .ruleCode(ruleCode)
                .ruleLabel(ruleLabel)
                .detail(detail)
                .nodeKind(member.getNodeKind())
                .build();
    }

    /**
     * Returns the ids the rules will visit; members outside this set are still used as relatives.
     */
    private Set<Long> resolveScopeIds(String scope, MemberInputCheckRequest request, Map<Long, LineMember> byId, Map<Long, List<LineMember>> childrenByParent, int lineageMaxGen) {
        if (SCOPE_ALL.equals(scope)) {
            return byId.keySet();
        }
        if (SCOPE_SUBTREE.equals(scope)) {
            if (request.getStartMemberId() == null) {
                throw new IllegalArgumentException("请先选中族丁再检查「指定起始族员」范围");
            }
            LineMember start = byId.get(request.getStartMemberId());
            if (start == null || !isClan(start.getNodeKind())) {
                throw new IllegalArgumentException("起始族丁不存在或不属于当前世系");
            }
            LinkedHashSet<Long> ids = collectSubtreeIds(start.getId(), childrenByParent);
            // Members attached to a collected clan member, such as spouses, are added so the
            // subtree scope covers them too.
            for (LineMember m : byId.values()) {
                if (m.getAttachedToMemberId() != null && ids.contains(m.getAttachedToMemberId())) {
                    ids.add(m.getId());
                }
            }
            return ids;
        }
        // generation range
        int from = request.getGenerationFrom() == null ? 1 : request.getGenerationFrom();
        int to = request.getGenerationTo() == null ? lineageMaxGen : request.getGenerationTo();
        if (from < 1) {
            throw new IllegalArgumentException("起始世不能小于 1");
        }
        if (to < from) {
            throw new IllegalArgumentException("结束世不能小于起始世");
        }
        Set<Long> ids = new LinkedHashSet<>();
        for (LineMember m : byId.values()) {
            Integer gen = m.getGenerationNo();
            // Members without a generation number are never in a generation scope.
            if (gen != null && gen >= from && gen <= to) {
                ids.add(m.getId());
            }
        }
        return ids;
    }

    /**
     * Breadth-first walk over clan children from the start member; the start id is included first.
     */
    private LinkedHashSet<Long> collectSubtreeIds(Long startId, Map<Long, List<LineMember>> childrenByParent) {
        LinkedHashSet<Long> out = new LinkedHashSet<>();
        ArrayDeque<Long> q = new ArrayDeque<>();
        q.add(startId);
        out.add(startId);
        while (!q.isEmpty()) {
            Long id = q.poll();
            for (LineMember child : childrenByParent.getOrDefault(id, List.of())) {
                // add returns false for an id already collected, so each member is queued once
                // even if parent links form a loop.
                if (out.add(child.getId())) {
                    q.add(child.getId());
                }
            }
        }
        return out;
    }

    /**
     * Each part falls back on its own, so a profile surname 李 with only a display given name 四
     * yields 李四; the result is empty when both parts are missing everywhere.
     */
    private String fullName(LineMember member, Map<String, Object> profile) {
        String surname = str(profile.get("surname"));
        String given = str(profile.get("givenName"));
        if (surname.isEmpty()) {
            surname = trim(member.getDisplaySurname());
        }
        if (given.isEmpty()) {
            given = trim(member.getDisplayGiven());
        }
        return surname + given;
    }

    /**
     * Exempt when the given name is empty or a placeholder, or when the combined name is a
     * placeholder.
     */
    private boolean isExemptGivenOrFull(LineMember member, Map<String, Object> profile) {
        String given = str(profile.get("givenName"));
        if (given.isEmpty()) {
            given = trim(member.getDisplayGiven());
        }
        if (given.isEmpty() || PLACEHOLDER_NAMES.contains(given)) {
            return true;
        }
        String full = fullName(member, profile);
        return full.isEmpty() || PLACEHOLDER_NAMES.contains(full);
    }

    /**
     * Uses the display full name only when both name parts resolve to empty.
     */
    private String displayLabel(LineMember member, Map<Long, Map<String, Object>> profiles) {
        String full = fullName(member, profiles.getOrDefault(member.getId(), Map.of()));
        if (!full.isEmpty()) {
            return full;
        }
        return trim(member.getDisplayFullName());
    }

    private String normalizeScope(String raw) {
        // A null or blank scope becomes the empty string, which matches no scope and is rejected.
        String v = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if (!SCOPE_ALL.equals(v) && !SCOPE_SUBTREE.equals(v) && !SCOPE_GENERATION.equals(v)) {
            throw new IllegalArgumentException("检查范围无效");
        }
        return v;
    }

    private Set<String> normalizeRules(List<String> rules) {
        // The linked set removes duplicate rule codes and keeps request order; a null list gives
        // an empty set, which check rejects.
        Set<String> out = new LinkedHashSet<>();
        if (rules == null) {
            return out;
        }
        for (String r : rules) {
            if (r == null) {
                continue;
            }
            String v = r.trim();
            if (RULE_FATHER_SON.equals(v) || RULE_DEATH.equals(v) || RULE_AGE_GAP.equals(v)) {
                out.add(v);
            }
        }
        return out;
    }

    /**
     * Returns the first matching year, e.g. 1890 for "1890-03-02", or null when no four-digit year
     * in range appears.
     */
    private Integer extractYear(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        Matcher m = YEAR_PATTERN.matcher(raw);
        if (m.find()) {
            return Integer.parseInt(m.group(1));
        }
        return null;
    }

    /**
     * The null check comes first because immutable sets from Set.of throw on contains(null).
     */
    private boolean isClan(String nodeKind) {
        return nodeKind != null && CLAN_KINDS.contains(nodeKind);
    }

    private LineLineage loadLineage(Long lineageId) {
        return lineageRepository.findById(lineageId)
                .orElseThrow(() -> new IllegalArgumentException("世系不存在"));
    }

    private String str(Object v) {
        // Non-string values are turned into text before trimming, so a numeric date value can
        // still be searched for a year.
        return v == null ? "" : String.valueOf(v).trim();
    }

    private String trim(String s) {
        return s == null ? "" : s.trim();
    }

    private Integer intVal(Object v) {
        if (v == null) {
            return null;
        }
        // Numbers are truncated by intValue, e.g. 70.9 becomes 70; text that does not parse gives
        // null, which skips the age tolerance check.
        if (v instanceof Number n) {
            return n.intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(v).trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private Long longVal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Number n) {
            return n.longValue();
        }
        // Text that does not parse as a long gives null, so no mother comparison is made.
        try {
            return Long.parseLong(String.valueOf(v).trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
