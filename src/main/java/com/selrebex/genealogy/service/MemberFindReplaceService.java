/*
 * Runs a bulk find-and-replace over the text fields of the active members of one lineage. search
 * validates the request into a SearchContext that holds the filtered members, an id lookup and
 * their profile maps. It then walks each member and each selected field that fits the member's
 * node kind, and emits a preview row with the original value, the replaced value and a display
 * label. apply takes chosen rows back and writes each one through MemberService.updateMember as an
 * upsert seeded from the member's own columns, carrying a partial profile. It then logs one audit
 * event for the whole batch. Matching and replacing both go through ZhVariantTextUtil.
 */
package com.selrebex.genealogy.service;

import com.selrebex.genealogy.audit.AuditEvent;
import com.selrebex.genealogy.audit.AuditLineageContext;
import com.selrebex.genealogy.audit.AuditModules;
import com.selrebex.genealogy.dto.MemberFindReplaceApplyItemDto;
import com.selrebex.genealogy.dto.MemberFindReplaceRequest;
import com.selrebex.genealogy.dto.MemberFindReplaceResultDto;
import com.selrebex.genealogy.dto.MemberFindReplaceRowDto;
import com.selrebex.genealogy.dto.MemberProfilePayload;
import com.selrebex.genealogy.dto.MemberUpsertRequest;
import com.selrebex.genealogy.entity.LineLineage;
import com.selrebex.genealogy.entity.LineMember;
import com.selrebex.genealogy.repository.LineLineageRepository;
import com.selrebex.genealogy.repository.LineMemberRepository;
import com.selrebex.genealogy.util.GenerationLabelFormatter;
import com.selrebex.genealogy.util.ZhVariantTextUtil;

import java.util.ArrayList;
import java.util.HashMap;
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
public class MemberFindReplaceService {

  /**
   * Main-tree node kinds. Only these kinds get the style name, nickname, ancestral home and
   * current residence fields, and a label built from the father.
   */
  private static final Set<String> TREE_NODE_KINDS =
      Set.of("MALE_DING", "FEMALE_BIO");
  /**
   * Node kinds attached to a host member. Their label names the host. isSupportedNodeKind keeps
   * only members of these two sets.
   */
  private static final Set<String> SPOUSE_NODE_KINDS =
      Set.of("FEMALE_SPOUSE_OF_MALE", "SON_IN_LAW");

  /**
   * Whitelist of field keys accepted from requests, mapped to the label shown on each row. "name"
   * is here but not in FIELD_PROFILE_KEYS, because it is handled as a surname and given-name pair.
   */
  private static final Map<String, String> FIELD_LABELS = Map.ofEntries(
      Map.entry("name", "谱名"),
      Map.entry("styleName", "字"),
      Map.entry("nickName", "号"),
      Map.entry("commonName", "常用名"),
      Map.entry("intro", "简介"),
      Map.entry("birthPlace", "出生地"),
      Map.entry("ancestralHome", "祖籍"),
      Map.entry("currentResidence", "现居地"),
      Map.entry("burialPlace", "葬地"),
      Map.entry("praise", "赞语"),
      Map.entry("school", "学校"),
      Map.entry("education", "学历"),
      Map.entry("workUnit", "工作单位"),
      Map.entry("position", "职位"));

  /**
   * Maps a field key to the key read from the loaded profile map and switched on in
   * setProfileField. For example, "education" reads and writes "educationText", and "nickName"
   * uses "hao".
   */
  private static final Map<String, String> FIELD_PROFILE_KEYS = Map.ofEntries(
      Map.entry("styleName", "zi"),
      Map.entry("nickName", "hao"),
      Map.entry("commonName", "commonName"),
      Map.entry("intro", "intro"),
      Map.entry("birthPlace", "birthPlace"),
      Map.entry("ancestralHome", "ancestralHome"),
      Map.entry("currentResidence", "currentResidence"),
      Map.entry("burialPlace", "burialPlace"),
      Map.entry("praise", "praise"),
      Map.entry("school", "school"),
      Map.entry("education", "educationText"),
      Map.entry("workUnit", "workUnit"),
      Map.entry("position", "positionTitle"));

  private final LineLineageRepository lineageRepository;
  private final LineMemberRepository memberRepository;
  private final MemberProfileLoader profileLoader;
  private final MemberService memberService;
  private final SampleFamilyGuard sampleFamilyGuard;
  private final AuditService auditService;
  private final AuditLineageContext auditLineageContext;

  /**
   * Yields at most one row per member and field. Rows follow repository member order (parent id,
   * then sibling sort) and, within a member, the deduplicated request field order. matchCount is
   * just the row count.
   */
  @Transactional(readOnly = true)
  public MemberFindReplaceResultDto search(Long lineageId, MemberFindReplaceRequest request) {
    SearchContext ctx = buildSearchContext(lineageId, request);
    List<MemberFindReplaceRowDto> rows = new ArrayList<>();
    for (LineMember member : ctx.members()) {
      // A member without a loaded profile gets an empty map. Its name then falls back to the
      // member columns, and every other field reads as empty and yields no row.
      Map<String, Object> profile = ctx.profiles().getOrDefault(member.getId(), Map.of());
      for (String fieldKey : ctx.fieldKeys()) {
        if (!fieldApplies(fieldKey, member.getNodeKind())) {
          continue;
        }
        collectRowsForField(rows, member, profile, fieldKey, ctx);
      }
    }
    return MemberFindReplaceResultDto.builder().matchCount(rows.size()).rows(rows).build();
  }

  /**
   * Items are not re-searched. Each is trusted to carry its own new values, and the request mode
   * and field list are not checked here. appliedCount counts items while updatedMemberIds is
   * deduplicated, so two fields replaced on one member give appliedCount 2 and a single id.
   */
  @Transactional
  public MemberFindReplaceResultDto apply(Long lineageId, MemberFindReplaceRequest request) {
    if (request.getItems() == null || request.getItems().isEmpty()) {
      throw new IllegalArgumentException("请选择要替换的搜索结果");
    }
    // Unknown or non-active lineages are rejected before the write guard runs on the lineage's
    // family.
    LineLineage lineage = loadLineage(lineageId);
    sampleFamilyGuard.assertWritable(lineage.getFamily().getId(), SampleFamilyGuard.MSG_MEMBER);
    // Built from the same filtered list as search, so only active, undeleted members of the four
    // supported kinds can be targeted.
    Map<Long, LineMember> byId = loadMemberMap(lineageId);
    Set<Long> updatedIds = new LinkedHashSet<>();
    for (MemberFindReplaceApplyItemDto item : request.getItems()) {
      LineMember member = byId.get(item.getMemberId());
      // An unknown id, or one from another lineage, throws and stops the loop before any later
      // item and before the audit log.
      if (member == null) {
        throw new IllegalArgumentException("族丁不存在或不属于当前世系");
      }
      applyItem(member, item);
      updatedIds.add(member.getId());
    }
    // The audit record takes lineage id and name from the resolved snapshot, while the entity name
    // snapshot comes from the loaded lineage.
    AuditLineageContext.LineageSnapshot lineageCtx = auditLineageContext.resolve(lineageId);
    auditService.log(
        AuditEvent.builder()
            .familyId(lineage.getFamily().getId())
            .lineageId(lineageCtx.lineageId())
            .lineageName(lineageCtx.lineageName())
            .moduleCode(AuditModules.MEMBER)
            .action("修改")
            .entityType("member_find_replace")
            .entityId(lineageId)
            .entityNameSnapshot(lineage.getLineageName())
            .summaryZh("批量查找替换 " + request.getItems().size() + " 处")
            .build());
    return MemberFindReplaceResultDto.builder()
        .appliedCount(request.getItems().size())
        .updatedMemberIds(updatedIds.stream().toList())
        .build();
  }

  /**
   * Seeds the upsert from the member's current columns, so structural values such as parent,
   * generation and attachment are sent back unchanged. The profile payload then holds only the
   * replaced field or fields.
   */
  private void applyItem(LineMember member, MemberFindReplaceApplyItemDto item) {
    String fieldKey = item.getFieldKey();
    if (!FIELD_LABELS.containsKey(fieldKey)) {
      throw new IllegalArgumentException("不支持的字段: " + fieldKey);
    }
    MemberUpsertRequest req = buildUpsertFromMember(member);
    req.setProfilePartial(true);
    MemberProfilePayload profile = new MemberProfilePayload();
    // Both parts are trimmed, and an empty given name is allowed. The display columns are
    // overwritten too, with the full name as a plain concatenation: 李 plus 小三 gives 李小三.
    if ("name".equals(fieldKey)) {
      String surname = trimToEmpty(item.getNewSurname());
      String given = trimToEmpty(item.getNewGivenName());
      if (surname.isBlank()) {
        throw new IllegalArgumentException("替换后姓氏不能为空");
      }
      profile.setSurname(surname);
      profile.setGivenName(given);
      req.setProfile(profile);
      req.setDisplaySurname(surname);
      req.setDisplayGiven(given);
      req.setDisplayFullName(surname + given);
    } else {
      String profileKey = FIELD_PROFILE_KEYS.get(fieldKey);
      if (profileKey == null) {
        throw new IllegalArgumentException("不支持的字段: " + fieldKey);
      }
      // newValue is passed as sent, without trimming and possibly null.
      setProfileField(profile, profileKey, item.getNewValue());
      req.setProfile(profile);
    }
    memberService.updateMember(member.getId(), req);
  }

  /**
   * The row key is memberId:fieldKey. search visits each member and field pair once, so row keys
   * are unique within a result.
   */
  private void collectRowsForField(
      List<MemberFindReplaceRowDto> rows,
      LineMember member,
      Map<String, Object> profile,
      String fieldKey,
      SearchContext ctx) {
    if ("name".equals(fieldKey)) {
      // The name is tested on surname plus given name joined, so a find text may cross the
      // boundary between them.
      NameValues name = readNameValues(member, profile);
      String combined = name.surname() + name.givenName();
      if (!ctx.matches(combined)) {
        return;
      }
      NameValues replaced = replaceNameValues(name, ctx);
      rows.add(
          MemberFindReplaceRowDto.builder()
              .rowKey(member.getId() + ":" + fieldKey)
              .memberId(member.getId())
              .memberDisplayLabel(buildDisplayLabel(member, profile, ctx.byId(), ctx.profiles()))
              .fieldKey(fieldKey)
              .fieldLabel(FIELD_LABELS.get(fieldKey))
              .originalValue(combined)
              .newValue(replaced.surname() + replaced.givenName())
              .newSurname(replaced.surname())
              .newGivenName(replaced.givenName())
              .build());
      return;
    }
    String profileKey = FIELD_PROFILE_KEYS.get(fieldKey);
    // Profile values that are absent or only whitespace give an empty string and produce no row.
    String original = stringValue(profile.get(profileKey));
    if (original.isEmpty()) {
      return;
    }
    if (!ctx.matches(original)) {
      return;
    }
    // Uses the same variant flags as matches, so the preview shows exactly the replacement that
    // the match rule implies.
    String replaced = ctx.replace(original);
    rows.add(
        MemberFindReplaceRowDto.builder()
            .rowKey(member.getId() + ":" + fieldKey)
            .memberId(member.getId())
            .memberDisplayLabel(buildDisplayLabel(member, profile, ctx.byId(), ctx.profiles()))
            .fieldKey(fieldKey)
            .fieldLabel(FIELD_LABELS.get(fieldKey))
            .originalValue(original)
            .newValue(replaced)
            .build());
  }

  /**
   * Splits the replaced full name back into two parts. For example, if replace swaps each
   * occurrence, surname 张 and given 大三 with find 大 and replace 小 give newS 张 and newCombined 张小三,
   * hence given 小三. With find 张 and replace 李, the result is 李 and 大三.
   */
  private NameValues replaceNameValues(NameValues name, SearchContext ctx) {
    // 新名字取整体替换结果中新姓氏之后的部分
    String s = name.surname();
    String g = name.givenName();
    String newS = ctx.replace(s);
    String newCombined = ctx.replace(s + g);
    // A find text spanning surname and given name (张大 -> 李小 in 张大三) leaves newS unchanged; the
    // new surname is then the start of newCombined, as long as the old surname.
    if (!newCombined.startsWith(newS)) {
      // The min guards a combined result shorter than the old surname. With surname 欧阳, given 三,
      // find 阳三 and replace empty, newS stays 欧阳 but newCombined is 欧. The surname becomes 欧, and
      // the given name is empty.
      newS = newCombined.substring(0, Math.min(s.length(), newCombined.length()));
    }
    // The given name is whatever follows the new surname in the combined result.
    String newG = newCombined.length() > newS.length() ? newCombined.substring(newS.length()) : "";
    // 若替换后 newS 比 newCombined 更长（极端情况），避免截断异常
    if (newCombined.length() < newS.length()) {
      newG = "";
    }
    return new NameValues(newS, newG);
  }

  /**
   * Mode is compared after trim and lowercasing. An empty find text is refused only in search
   * mode. Fields that are all unknown or missing are refused.
   */
  private SearchContext buildSearchContext(Long lineageId, MemberFindReplaceRequest request) {
    String mode = request.getMode() == null ? "" : request.getMode().trim().toLowerCase();
    if (!"search".equals(mode) && !"apply".equals(mode)) {
      throw new IllegalArgumentException("mode 须为 search 或 apply");
    }
    String findText = request.getFindText() == null ? "" : request.getFindText().trim();
    if ("search".equals(mode) && findText.isEmpty()) {
      throw new IllegalArgumentException("请输入查找内容");
    }
    List<String> fieldKeys = normalizeFieldKeys(request.getFields());
    if (fieldKeys.isEmpty()) {
      throw new IllegalArgumentException("请至少选择一个搜索字段");
    }
    // Called only for its existence and status check; the lineage itself is not kept.
    loadLineage(lineageId);
    List<LineMember> members = loadMembers(lineageId);
    Map<Long, LineMember> byId =
        members.stream().collect(Collectors.toMap(LineMember::getId, m -> m, (a, b) -> a));
    Map<Long, Map<String, Object>> profiles = profileLoader.loadProfiles(members);
    // A null replacement becomes empty, so matches are deleted. The replacement is not trimmed,
    // unlike the find text. Variant matching is on only when includeTraditional is exactly TRUE.
    return new SearchContext(
        findText,
        request.getReplaceText() == null ? "" : request.getReplaceText(),
        Boolean.TRUE.equals(request.getIncludeTraditional()),
        fieldKeys,
        members,
        byId,
        profiles);
  }

  /**
   * Trims each entry, drops nulls and keys not in FIELD_LABELS, and removes duplicates while
   * keeping first-seen order. For example, [" intro", "name", "intro", "x"] becomes [intro, name].
   */
  private List<String> normalizeFieldKeys(List<String> fields) {
    if (fields == null || fields.isEmpty()) {
      return List.of();
    }
    LinkedHashSet<String> keys = new LinkedHashSet<>();
    for (String field : fields) {
      if (field == null) {
        continue;
      }
      String key = field.trim();
      if (FIELD_LABELS.containsKey(key)) {
        keys.add(key);
      }
    }
    return keys.stream().toList();
  }

  /**
   * Ten keys, including name, apply to every node kind. The four personal keys apply only to tree
   * kinds, and any other key applies to none.
   */
  private boolean fieldApplies(String fieldKey, String nodeKind) {
    if ("name".equals(fieldKey)
        || "commonName".equals(fieldKey)
        || "intro".equals(fieldKey)
        || "birthPlace".equals(fieldKey)
        || "burialPlace".equals(fieldKey)
        || "praise".equals(fieldKey)
        || "school".equals(fieldKey)
        || "education".equals(fieldKey)
        || "workUnit".equals(fieldKey)
        || "position".equals(fieldKey)) {
      return true;
    }
    if ("styleName".equals(fieldKey)
        || "nickName".equals(fieldKey)
        || "ancestralHome".equals(fieldKey)
        || "currentResidence".equals(fieldKey)) {
      return TREE_NODE_KINDS.contains(nodeKind);
    }
    return false;
  }

  /**
   * Builds the generation prefix, the name, then a relation suffix. A MALE_DING member 张三 with
   * father 张大 and no birth-order label gets "[<gen>世]张三[张大之子]". A SON_IN_LAW attached to 李梅 gets
   * "[李梅之夫]", or just "[夫]" when the host is not loaded.
   */
  private String buildDisplayLabel(
      LineMember member,
      Map<String, Object> profile,
      Map<Long, LineMember> byId,
      Map<Long, Map<String, Object>> profiles) {
    NameValues name = readNameValues(member, profile);
    StringBuilder sb = new StringBuilder();
    String gen = formatGeneration(member.getGenerationNo());
    if (!gen.isEmpty()) {
      sb.append('[').append(gen).append(']');
    }
    sb.append(name.surname()).append(name.givenName());
    if (TREE_NODE_KINDS.contains(member.getNodeKind())) {
      String father = resolveFatherLabel(member, byId, profiles);
      String rank = stringValue(profile.get("birthOrderLabel"));
      if (!father.isEmpty()) {
        // A stored birth-order label is appended right after the father's name, so a label 长子
        // gives "[张大长子]". Without a label, the default depends on the node kind.
        if (rank.isEmpty()) {
          rank = "FEMALE_BIO".equals(member.getNodeKind()) ? "之女" : "之子";
        }
        sb.append('[').append(father).append(rank).append(']');
      } else if (!rank.isEmpty()) {
        sb.append('[').append(rank).append(']');
      }
    } else if (SPOUSE_NODE_KINDS.contains(member.getNodeKind())) {
      String role = "SON_IN_LAW".equals(member.getNodeKind()) ? "夫" : "妻";
      LineMember host =
          member.getAttachedToMemberId() == null ? null : byId.get(member.getAttachedToMemberId());
      if (host != null) {
        Map<String, Object> hostProfile = profiles.getOrDefault(host.getId(), Map.of());
        NameValues hostName = readNameValues(host, hostProfile);
        String hostFull = hostName.surname() + hostName.givenName();
        sb.append('[').append(hostFull).append('之').append(role).append(']');
      } else {
        sb.append('[').append(role).append(']');
      }
    }
    return sb.toString();
  }

  /**
   * Returns empty when there is no parent id or the parent is not among the loaded members, for
   * example a deleted member or one of an unsupported kind.
   */
  private String resolveFatherLabel(
      LineMember member,
      Map<Long, LineMember> byId,
      Map<Long, Map<String, Object>> profiles) {
    if (member.getParentMemberId() == null) {
      return "";
    }
    LineMember father = byId.get(member.getParentMemberId());
    if (father == null) {
      return "";
    }
    Map<String, Object> fatherProfile = profiles.getOrDefault(father.getId(), Map.of());
    NameValues fatherName = readNameValues(father, fatherProfile);
    return fatherName.surname() + fatherName.givenName();
  }

  /**
   * Profile values win. Each member display column is used only when the matching profile value is
   * missing or blank, and the two parts fall back independently.
   */
  private NameValues readNameValues(LineMember member, Map<String, Object> profile) {
    String surname = stringValue(profile.get("surname"));
    String given = stringValue(profile.get("givenName"));
    if (surname.isEmpty()) {
      surname = trimToEmpty(member.getDisplaySurname());
    }
    if (given.isEmpty()) {
      given = trimToEmpty(member.getDisplayGiven());
    }
    return new NameValues(surname, given);
  }

  /**
   * Only the name branch of applyItem overrides the display columns copied here; other fields
   * resend the current display values.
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
   * Throws for any key outside the thirteen mapped profile keys.
   */
  private void setProfileField(MemberProfilePayload profile, String profileKey, String value) {
    switch (profileKey) {
      case "zi" -> profile.setZi(value);
      case "hao" -> profile.setHao(value);
      case "commonName" -> profile.setCommonName(value);
      case "intro" -> profile.setIntro(value);
      case "birthPlace" -> profile.setBirthPlace(value);
      case "ancestralHome" -> profile.setAncestralHome(value);
      case "currentResidence" -> profile.setCurrentResidence(value);
      case "burialPlace" -> profile.setBurialPlace(value);
      case "praise" -> profile.setPraise(value);
      case "school" -> profile.setSchool(value);
      case "educationText" -> profile.setEducationText(value);
      case "workUnit" -> profile.setWorkUnit(value);
      case "positionTitle" -> profile.setPositionTitle(value);
      default -> throw new IllegalArgumentException("不支持的 profile 字段: " + profileKey);
    }
  }

  /**
   * Both a missing lineage and a non-active one yield the same message.
   */
  private LineLineage loadLineage(Long lineageId) {
    LineLineage lineage =
        lineageRepository.findById(lineageId).orElseThrow(() -> new IllegalArgumentException("世系不存在"));
    if (!"active".equals(lineage.getStatus())) {
      throw new IllegalArgumentException("世系不存在");
    }
    return lineage;
  }

  /**
   * The repository query limits results to the lineage, to undeleted active records, and to
   * parent-then-sibling order. Members of unsupported node kinds are then filtered out.
   */
  private List<LineMember> loadMembers(Long lineageId) {
    return memberRepository
        .findByLineage_IdAndDeletedAtIsNullAndRecordStatusOrderByParentMemberIdAscSiblingSortAsc(
            lineageId, "active")
        .stream()
        .filter(m -> isSupportedNodeKind(m.getNodeKind()))
        .toList();
  }

  /**
   * Unlike the map in buildSearchContext, a later duplicate id overwrites an earlier one here.
   */
  private Map<Long, LineMember> loadMemberMap(Long lineageId) {
    Map<Long, LineMember> map = new HashMap<>();
    for (LineMember member : loadMembers(lineageId)) {
      map.put(member.getId(), member);
    }
    return map;
  }

  private static boolean isSupportedNodeKind(String nodeKind) {
    return TREE_NODE_KINDS.contains(nodeKind) || SPOUSE_NODE_KINDS.contains(nodeKind);
  }

  /**
   * A null or non-positive generation gives no prefix, so the label starts with the name.
   */
  private static String formatGeneration(Integer generationNo) {
    if (generationNo == null || generationNo <= 0) {
      return "";
    }
    return toChineseNumber(generationNo) + "世";
  }

  private static String toChineseNumber(int n) {
    if (n <= 0) {
      return String.valueOf(n);
    }
    return GenerationLabelFormatter.formatChineseNumber(n, Set.of());
  }

  /**
   * Any non-null value goes through String.valueOf and is trimmed, so a value of only whitespace
   * counts as empty.
   */
  private static String stringValue(Object value) {
    return value == null ? "" : String.valueOf(value).trim();
  }

  private static String trimToEmpty(String value) {
    return value == null ? "" : value.trim();
  }

  private record NameValues(String surname, String givenName) {}

  /**
   * Carries the validated request values together with the loaded members, id lookup and profiles,
   * shared by each row builder in one search. matches and replace pass the same flags so that
   * preview matching and replacement agree.
   */
  private record SearchContext(
      String findText,
      String replaceText,
      boolean includeTraditional,
      List<String> fieldKeys,
      List<LineMember> members,
      Map<Long, LineMember> byId,
      Map<Long, Map<String, Object>> profiles) {
    boolean matches(String text) {
      return ZhVariantTextUtil.contains(text, findText, true, includeTraditional);
    }

    String replace(String text) {
      return ZhVariantTextUtil.replaceAll(text, findText, replaceText, true, includeTraditional);
    }
  }
}
