/*
 * Changes the surname of clan members (male-line and female-bio nodes) in one active lineage,
 * either as a dry-run preview or as a real change. Both entry points call buildPlan. It normalizes
 * the scope, loads active clan members and their profiles through MemberProfileLoader, and can
 * drop the descendants of female-bio members. It then picks the members whose profile surname fits
 * the scope but differs from the new surname. apply sends a partial profile update for each picked
 * member through MemberService inside one transaction and writes one audit entry; preview only
 * logs and returns the plan.
 */
package com.selrebex.genealogy.service;

import com.selrebex.genealogy.audit.AuditEvent;
import com.selrebex.genealogy.audit.AuditLineageContext;
import com.selrebex.genealogy.audit.AuditModules;
import com.selrebex.genealogy.dto.MemberProfilePayload;
import com.selrebex.genealogy.dto.MemberSurnameChangeAffectedItemDto;
import com.selrebex.genealogy.dto.MemberSurnameChangeRequest;
import com.selrebex.genealogy.dto.MemberSurnameChangeResultDto;
import com.selrebex.genealogy.dto.MemberUpsertRequest;
import com.selrebex.genealogy.entity.LineLineage;
import com.selrebex.genealogy.entity.LineMember;
import com.selrebex.genealogy.repository.LineLineageRepository;
import com.selrebex.genealogy.repository.LineMemberRepository;
import com.selrebex.genealogy.util.ZhVariantTextUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 族丁一键改姓：按调整范围筛选族丁，将档案姓氏与显示姓氏改为新姓氏。
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MemberSurnameChangeService {

  /**
   * Spouses and sons-in-law are filtered out before scoping, so this service never renames them.
   */
  private static final Set<String> CLAN_NODE_KINDS =
      Set.of("MALE_DING", "FEMALE_BIO");

  /**
   * Canonical scope codes. Each _ex_ws code is the same scope plus exclusion of female-bio
   * descendants; baseScope and excludesWaiSheng split the two parts apart.
   */
  private static final String SCOPE_ALL = "all";
  private static final String SCOPE_UNSET = "unset";
  private static final String SCOPE_SPECIFIED = "specified";
  private static final String SCOPE_ALL_EX_WS = "all_ex_ws";
  private static final String SCOPE_UNSET_EX_WS = "unset_ex_ws";
  private static final String SCOPE_SPECIFIED_EX_WS = "specified_ex_ws";

  private static final String FEMALE_BIO = "FEMALE_BIO";

  private final LineLineageRepository lineageRepository;
  private final LineMemberRepository memberRepository;
  private final MemberProfileLoader profileLoader;
  private final MemberService memberService;
  private final SampleFamilyGuard sampleFamilyGuard;
  private final AuditService auditService;
  private final AuditLineageContext auditLineageContext;

  /**
   * Builds the same plan as apply but writes nothing, so appliedCount is 0 and updatedMemberIds is
   * empty. An empty plan comes back with the 无需修改 message instead of an exception.
   */
  @Transactional(readOnly = true)
  public MemberSurnameChangeResultDto preview(Long lineageId, MemberSurnameChangeRequest request) {
    ChangePlan plan = buildPlan(lineageId, request);
    logAffected("preview", lineageId, plan);
    return toResult(plan, 0, List.of());
  }

  /**
   * Checks that the family is writable before building the plan. Unlike preview, it throws when
   * nothing would change. Members are updated in plan order, which follows the repository order of
   * parent id, then sibling sort.
   */
  @Transactional
  public MemberSurnameChangeResultDto apply(Long lineageId, MemberSurnameChangeRequest request) {
    LineLineage lineage = loadLineage(lineageId);
    sampleFamilyGuard.assertWritable(lineage.getFamily().getId(), SampleFamilyGuard.MSG_MEMBER);

    ChangePlan plan = buildPlan(lineageId, request);
    if (plan.affectedMemberIds().isEmpty()) {
      throw new IllegalArgumentException("无需修改");
    }
    logAffected("apply", lineageId, plan);

    List<Long> updated = new ArrayList<>();
    for (Long memberId : plan.affectedMemberIds()) {
      LineMember member = plan.memberById().get(memberId);
      if (member == null) {
        continue;
      }
      // A member with no profile row gets an empty map here, so its given name falls back to the
      // display given name.
      Map<String, Object> profile = plan.profiles().getOrDefault(memberId, Map.of());
      applySurnameChange(member, profile, plan.newSurname());
      updated.add(memberId);
    }

    // One audit entry covers the whole batch. For example, 3 updates to 李 give the summary 一键改姓 3
    // 人 → 李.
    AuditLineageContext.LineageSnapshot lineageCtx = auditLineageContext.resolve(lineageId);
    auditService.log(AuditEvent.builder()
        .familyId(lineage.getFamily().getId())
        .lineageId(lineageCtx.lineageId())
        .lineageName(lineageCtx.lineageName())
        .moduleCode(AuditModules.MEMBER)
        .action("修改")
        .entityType("member_surname_change")
        .entityId(lineageId)
        .entityNameSnapshot(lineage.getLineageName())
        .summaryZh("一键改姓 " + updated.size() + " 人 → " + plan.newSurname())
        .build());

    return toResult(plan, updated.size(), updated);
  }

  private ChangePlan buildPlan(Long lineageId, MemberSurnameChangeRequest request) {
    // Order matters here. Input is validated before any database read. When the specified old
    // surname equals the new one, the method returns an empty plan without loading the lineage or
    // its members.
    String newSurname = trimRequired(request.getNewSurname(), "请输入新姓氏");
    String scope = normalizeScope(request.getScope());
    String baseScope = baseScope(scope);
    boolean excludeWaiSheng = excludesWaiSheng(scope);
    String oldSurname = null;

    if (SCOPE_SPECIFIED.equals(baseScope)) {
      oldSurname = trimRequired(request.getOldSurname(), "请输入原姓氏");
      if (surnameEquals(oldSurname, newSurname)) {
        return new ChangePlan(newSurname, scope, oldSurname, Map.of(), Map.of(), new LinkedHashSet<>(), List.of());
      }
    }

    // Called only for its check: a missing or inactive lineage stops the plan here.
    loadLineage(lineageId);
    List<LineMember> clanMembers = loadClanMembers(lineageId);
    // Duplicate ids keep the first member seen.
    Map<Long, LineMember> byId = clanMembers.stream()
        .collect(Collectors.toMap(LineMember::getId, m -> m, (a, b) -> a));
    Map<Long, Map<String, Object>> profiles = profileLoader.loadProfiles(clanMembers);

    Set<Long> waiShengIds = excludeWaiSheng ? collectWaiShengMemberIds(byId) : Set.of();
    LinkedHashSet<Long> affected = new LinkedHashSet<>();
    List<MemberSurnameChangeAffectedItemDto> items = new ArrayList<>();

    // Worked case with new surname 李. Under all, a member whose profile surname is 王 is affected
    // (profile_surname_mismatch). A member with an empty or absent surname is affected
    // (profile_surname_empty). A member already named 李 is skipped. Under unset, only the empty
    // one is kept.
    for (LineMember member : clanMembers) {
      if (excludeWaiSheng && waiShengIds.contains(member.getId())) {
        continue;
      }
      Map<String, Object> profile = profiles.getOrDefault(member.getId(), Map.of());
      String profileSurname = profileSurname(profile);
      if (!matchesScope(baseScope, profileSurname, oldSurname)) {
        continue;
      }
      if (surnameEquals(profileSurname, newSurname)) {
        continue;
      }
      affected.add(member.getId());
      String given = stringValue(profile.get("givenName"));
      if (given.isEmpty()) {
        given = trimToEmpty(member.getDisplayGiven());
      }
      String reason = profileSurname.isEmpty() ? "profile_surname_empty" : "profile_surname_mismatch";
      items.add(MemberSurnameChangeAffectedItemDto.builder()
          .memberId(member.getId())
          .displayFullName(member.getDisplayFullName())
          .profileSurname(profileSurname)
          .displaySurname(trimToEmpty(member.getDisplaySurname()))
          .givenName(given)
          .generationNo(member.getGenerationNo())
          .nodeKind(member.getNodeKind())
          .reason(reason)
          .build());
    }

    return new ChangePlan(newSurname, scope, oldSurname, byId, profiles, affected, items);
  }

  /** 收集以胞女（FEMALE_BIO）为起点的全部后代成员（外甥/外甥女及其延伸）。 */
  private Set<Long> collectWaiShengMemberIds(Map<Long, LineMember> byId) {
    // Child lists link only clan members to each other. A member whose parent is not in byId is
    // not attached to anyone, so the walk never reaches it through that parent.
    Map<Long, List<Long>> childrenByParent = new HashMap<>();
    for (LineMember member : byId.values()) {
      Long parentId = member.getParentMemberId();
      if (parentId == null || !byId.containsKey(parentId)) {
        continue;
      }
      childrenByParent.computeIfAbsent(parentId, k -> new ArrayList<>()).add(member.getId());
    }

    Set<Long> excluded = new LinkedHashSet<>();
    ArrayDeque<Long> queue = new ArrayDeque<>();
    // Seeds the queue with the direct children of every female-bio member. The female-bio member
    // herself stays eligible. For example, daughter D → son C → grandson G excludes C and G but
    // not D.
    for (LineMember member : byId.values()) {
      if (!FEMALE_BIO.equals(member.getNodeKind())) {
        continue;
      }
      for (Long childId : childrenByParent.getOrDefault(member.getId(), List.of())) {
        if (excluded.add(childId)) {
          queue.add(childId);
        }
      }
    }
    // Breadth-first walk. excluded.add returns false for an id already seen, so no id is queued
    // twice and looping parent links still end.
    while (!queue.isEmpty()) {
      Long id = queue.removeFirst();
      for (Long childId : childrenByParent.getOrDefault(id, List.of())) {
        if (excluded.add(childId)) {
          queue.add(childId);
        }
      }
    }
    return excluded;
  }

  /**
   * Logs one header line and then one line per affected item. Both phases call it, each with its
   * own phase label.
   */
  private void logAffected(String phase, Long lineageId, ChangePlan plan) {
    log.info("[SurnameChange][{}] lineageId={} scope={} oldSurname={} newSurname={} affectedCount={}",
        phase, lineageId, plan.scope(), plan.oldSurname(), plan.newSurname(), plan.affectedItems().size());
    for (MemberSurnameChangeAffectedItemDto item : plan.affectedItems()) {
      log.info("[SurnameChange][{}] memberId={} displayFullName={} profileSurname='{}' displaySurname='{}' givenName='{}' gen={} kind={} reason={}",
          phase,
          item.getMemberId(),
          item.getDisplayFullName(),
          item.getProfileSurname(),
          item.getDisplaySurname(),
          item.getGivenName(),
          item.getGenerationNo(),
          item.getNodeKind(),
          item.getReason());
    }
  }

  /**
   * Starts from the member's current fields, so updateMember keeps its parent, order, generation
   * and attachment. It marks the profile as partial and sets only surname and given name. The
   * display full name is a plain join with no separator, e.g. 李 + 明 → 李明.
   */
  private void applySurnameChange(LineMember member, Map<String, Object> profile, String newSurname) {
    String given = stringValue(profile.get("givenName"));
    if (given.isEmpty()) {
      given = trimToEmpty(member.getDisplayGiven());
    }
    MemberUpsertRequest req = buildUpsertFromMember(member);
    req.setProfilePartial(true);
    MemberProfilePayload payload = new MemberProfilePayload();
    payload.setSurname(newSurname);
    payload.setGivenName(given);
    req.setProfile(payload);
    req.setDisplaySurname(newSurname);
    req.setDisplayGiven(given);
    req.setDisplayFullName(newSurname + given);
    memberService.updateMember(member.getId(), req);
  }

  /**
   * Receives the base scope. For specified it uses the same surnameEquals as the no-change checks,
   * and any other scope value matches nothing.
   */
  private boolean matchesScope(String scope, String profileSurname, String oldSurname) {
    return switch (scope) {
      case SCOPE_ALL -> true;
      case SCOPE_UNSET -> profileSurname.isEmpty();
      case SCOPE_SPECIFIED -> surnameEquals(profileSurname, oldSurname);
      default -> false;
    };
  }

  /**
   * affectedCount is the size of the plan, while appliedCount counts only the members actually
   * sent to updateMember.
   */
  private MemberSurnameChangeResultDto toResult(ChangePlan plan, int appliedCount, List<Long> updatedMemberIds) {
    String message = null;
    if (plan.affectedMemberIds().isEmpty()) {
      message = "无需修改";
    }
    return MemberSurnameChangeResultDto.builder()
        .affectedCount(plan.affectedMemberIds().size())
        .appliedCount(appliedCount)
        .newSurname(plan.newSurname())
        .message(message)
        .updatedMemberIds(updatedMemberIds)
        .affectedItems(plan.affectedItems())
        .build();
  }

  /**
   * Accepts either the Chinese label or the code, after trimming. Blank or unknown input raises
   * IllegalArgumentException.
   */
  private String normalizeScope(String scope) {
    if (scope == null || scope.isBlank()) {
      throw new IllegalArgumentException("请选择调整范围");
    }
    String s = scope.trim();
    if ("全部族丁".equals(s) || SCOPE_ALL.equals(s)) {
      return SCOPE_ALL;
    }
    if ("未设置姓氏的族丁".equals(s) || SCOPE_UNSET.equals(s)) {
      return SCOPE_UNSET;
    }
    if ("指定姓氏的族丁".equals(s) || SCOPE_SPECIFIED.equals(s)) {
      return SCOPE_SPECIFIED;
    }
    if ("全部族丁(不含外甥/女)".equals(s) || SCOPE_ALL_EX_WS.equals(s)) {
      return SCOPE_ALL_EX_WS;
    }
    if ("未设置姓氏的族丁(不含外甥/女)".equals(s) || SCOPE_UNSET_EX_WS.equals(s)) {
      return SCOPE_UNSET_EX_WS;
    }
    if ("指定姓氏的族丁(不含外甥/女)".equals(s) || SCOPE_SPECIFIED_EX_WS.equals(s)) {
      return SCOPE_SPECIFIED_EX_WS;
    }
    throw new IllegalArgumentException("不支持的调整范围: " + scope);
  }

  /**
   * Maps each _ex_ws code to its base scope; base codes pass through unchanged.
   */
  private static String baseScope(String scope) {
    return switch (scope) {
      case SCOPE_ALL_EX_WS -> SCOPE_ALL;
      case SCOPE_UNSET_EX_WS -> SCOPE_UNSET;
      case SCOPE_SPECIFIED_EX_WS -> SCOPE_SPECIFIED;
      default -> scope;
    };
  }

  private static boolean excludesWaiSheng(String scope) {
    return SCOPE_ALL_EX_WS.equals(scope)
        || SCOPE_UNSET_EX_WS.equals(scope)
        || SCOPE_SPECIFIED_EX_WS.equals(scope);
  }

  /**
   * The repository returns non-deleted members with record status active, ordered by parent id,
   * then sibling sort. The node-kind filter then keeps only clan kinds and preserves that order.
   */
  private List<LineMember> loadClanMembers(Long lineageId) {
    return memberRepository
        .findByLineage_IdAndDeletedAtIsNullAndRecordStatusOrderByParentMemberIdAscSiblingSortAsc(
            lineageId, "active")
        .stream()
        .filter(m -> CLAN_NODE_KINDS.contains(m.getNodeKind()))
        .toList();
  }

  /**
   * Copies the member's current placement and display fields into the request. applySurnameChange
   * then overwrites the display fields.
   */
  private MemberUpsertRequest buildUpsertFromMember(LineMember member) {
    MemberUpsertRequest req = new MemberUpsertRequest();
    req.setFamilyId(member.getFamilyId());
    req.setLineageId(member.getLineage().getId());
    req.setNodeKind(member.getNodeKind());
    req.setParentMemberId(member.getParentMemberId());
    req.setSiblingSort(member.getSiblingSort());
    req.setGenerationNo(member.getGenerationNo());
    req.setAttachedToMemberId(member.getAttachedToMemberId());
    req.setAttachmentRole(member.getAttachmentRole());
    req.setGenderCodeId(member.getGenderCodeId());
    req.setDisplaySurname(member.getDisplaySurname());
    req.setDisplayGiven(member.getDisplayGiven());
    req.setDisplayFullName(member.getDisplayFullName());
    req.setIsLiving(member.getIsLiving());
    return req;
  }

  /**
   * A missing lineage and one whose status is not active raise the same message, so callers cannot
   * tell the two cases apart.
   */
  private LineLineage loadLineage(Long lineageId) {
    LineLineage lineage = lineageRepository.findById(lineageId)
        .orElseThrow(() -> new IllegalArgumentException("世系不存在"));
    if (!"active".equals(lineage.getStatus())) {
      throw new IllegalArgumentException("世系不存在");
    }
    return lineage;
  }

  /**
   * The one comparison used both for scope matching and for the no-change checks, so they agree on
   * which spellings count as equal.
   */
  private static boolean surnameEquals(String left, String right) {
    return ZhVariantTextUtil.equalsExact(left, right, true, true);
  }

  private static String profileSurname(Map<String, Object> profile) {
    return stringValue(profile.get("surname"));
  }

  private static String trimRequired(String value, String message) {
    String trimmed = value == null ? "" : value.trim();
    if (trimmed.isEmpty()) {
      throw new IllegalArgumentException(message);
    }
    return trimmed;
  }

  /**
   * Null becomes the empty string. Any other value is converted with String.valueOf and then
   * trimmed.
   */
  private static String stringValue(Object value) {
    return value == null ? "" : String.valueOf(value).trim();
  }

  private static String trimToEmpty(String value) {
    return value == null ? "" : value.trim();
  }

  /**
   * Carries the plan from buildPlan to apply and toResult. The early-return plan has empty member
   * and profile maps. affectedMemberIds keeps insertion order, so updates follow member order.
   */
  private record ChangePlan(
      String newSurname,
      String scope,
      String oldSurname,
      Map<Long, LineMember> memberById,
      Map<Long, Map<String, Object>> profiles,
      LinkedHashSet<Long> affectedMemberIds,
      List<MemberSurnameChangeAffectedItemDto> affectedItems) {
  }
}
