/*
 * Manages each family's generation names: every generation number maps to one required
 * single-character inner name and an optional single-character outer name. The read methods load
 * rows in ascending generation order. Save and delete first require an active, non-sample family
 * owned by the caller, then write the row and log an audit event. Names are normalized before the
 * duplicate check and before any write, so bad input throws IllegalArgumentException and nothing
 * is stored.
 */
package com.selrebex.genealogy.service;

import com.selrebex.genealogy.audit.AuditEvent;
import com.selrebex.genealogy.audit.AuditModules;
import com.selrebex.genealogy.dto.FamilyGenerationNameDto;
import com.selrebex.genealogy.dto.FamilyGenerationNameSaveRequest;
import com.selrebex.genealogy.entity.FamFamily;
import com.selrebex.genealogy.entity.FamFamilyGenerationName;
import com.selrebex.genealogy.repository.FamFamilyGenerationNameRepository;
import com.selrebex.genealogy.repository.FamFamilyRepository;

import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 家族字辈服务：按世（generationNo）命名，内字辈 + 可选外字辈。
 *
 * <p>内字辈仅允许一个汉字；外字辈留空即不显示括号。</p>
 *
 * <p>同一家族同一世只能设置一个内字辈，不限制相同字辈在不同世复用。</p>
 */
@Service
@RequiredArgsConstructor
public class FamilyGenerationNameService {
  private final FamFamilyGenerationNameRepository generationNameRepository;
  private final FamFamilyRepository famFamilyRepository;
  private final AuditService auditService;

  @Transactional(readOnly = true)
  public List<FamilyGenerationNameDto> list(Long familyId) {
    // Called only for its checks: a null, missing or non-active family throws before any rows are
    // read, and the returned family is discarded.
    loadActiveFamily(familyId);
    return generationNameRepository.findByFamilyIdOrderByGenerationNoAsc(familyId).stream()
        .map(FamilyGenerationNameService::toDto).toList();
  }

  /** 返回 世 → 内字辈 */
  @Transactional(readOnly = true)
  public Map<Integer, String> generationNameMap(Long familyId) {
    // Unlike list, a null id yields an immutable empty map, and the family's status is never
    // checked.
    if (familyId == null) {
      return Map.of();
    }
    // LinkedHashMap keeps the query's ascending generation order. Rows with a null generation or a
    // null inner name are skipped, and if two rows share a generation number the later one wins.
    Map<Integer, String> map = new LinkedHashMap<>();
    for (FamFamilyGenerationName row :
        generationNameRepository.findByFamilyIdOrderByGenerationNoAsc(familyId)) {
      if (row.getGenerationNo() != null && row.getNameValue() != null) {
        map.put(row.getGenerationNo(), row.getNameValue());
      }
    }
    return map;
  }

  /** 返回 世 → 外字辈（仅非空） */
  @Transactional(readOnly = true)
  public Map<Integer, String> outerGenerationNameMap(Long familyId) {
    if (familyId == null) {
      return Map.of();
    }
    Map<Integer, String> map = new LinkedHashMap<>();
    for (FamFamilyGenerationName row :
        generationNameRepository.findByFamilyIdOrderByGenerationNoAsc(familyId)) {
      // Outer values are trimmed, and blank ones are left out of the map. For example, "  "
      // becomes "" and that generation gets no entry.
      String outer = row.getOuterNameValue() == null ? "" : row.getOuterNameValue().trim();
      if (row.getGenerationNo() != null && !outer.isEmpty()) {
        map.put(row.getGenerationNo(), outer);
      }
    }
    return map;
  }

  @Transactional
  public FamilyGenerationNameDto save(
      Long familyId, FamilyGenerationNameSaveRequest request, Long userId) {
    FamFamily family = requireOwnedFamily(familyId, userId);
    int generationNo = request.getGenerationNo();
    String nameValue = normalizeNameValue(request.getNameValue());
    String outerNameValue = normalizeOuterNameValue(request.getOuterNameValue());

    // A row already at this generation blocks the save unless it is the row being edited. Editing
    // id 7 at generation 3 passes when the existing generation-3 row is id 7. A new request (id
    // null) fails because equals(null) is false.
    generationNameRepository
        .findByFamilyIdAndGenerationNo(familyId, generationNo)
        .filter(existing -> !existing.getId().equals(request.getId()))
        .ifPresent(
            existing -> {
              throw new IllegalArgumentException("第 " + generationNo + " 世已设置字辈，请直接修改");
            });

    // One timestamp feeds both createdAt and updatedAt, so a new row gets identical values.
    LocalDateTime now = LocalDateTime.now();
    FamFamilyGenerationName row;
    String action;
    // The lookup is scoped to familyId, so an id belonging to another family throws "字辈不存在" just
    // like a missing one.
    if (request.getId() != null) {
      row =
          generationNameRepository
              .findByIdAndFamilyId(request.getId(), familyId)
              .orElseThrow(() -> new IllegalArgumentException("字辈不存在"));
      action = "修改";
    } else {
      row = new FamFamilyGenerationName();
      row.setFamilyId(familyId);
      row.setCreatedByUserId(userId);
      row.setCreatedAt(now);
      action = "新增";
    }
    // These fields are overwritten for new and edited rows alike, so an edit can move a row to
    // another generation; the duplicate check above has already cleared that target.
    row.setGenerationNo(generationNo);
    row.setNameValue(nameValue);
    row.setOuterNameValue(outerNameValue);
    row.setUpdatedAt(now);
    FamFamilyGenerationName saved = generationNameRepository.save(row);
    // The snapshot uses the normalized values, so a null outer name produces no brackets in the
    // audit text.
    String snapshot = describeZibei(generationNo, nameValue, outerNameValue);
    auditService.log(
        AuditEvent.builder()
            .familyId(familyId)
            .moduleCode(AuditModules.FAMILY)
            .action(action)
            .entityType("family_generation_name")
            .entityId(saved.getId())
            .entityNameSnapshot(snapshot)
            .summaryZh(action + " 家族字辈 " + family.getFamilyName() + " 第" + snapshot)
            .build());
    return toDto(saved);
  }

  @Transactional
  public void delete(Long familyId, Long id, Long userId) {
    FamFamily family = requireOwnedFamily(familyId, userId);
    FamFamilyGenerationName row =
        generationNameRepository
            .findByIdAndFamilyId(id, familyId)
            .orElseThrow(() -> new IllegalArgumentException("字辈不存在"));
    // The audit entry reads the row loaded before deletion and the id parameter; it does not read
    // the deleted record back.
    generationNameRepository.delete(row);
    auditService.log(
        AuditEvent.builder()
            .familyId(familyId)
            .moduleCode(AuditModules.FAMILY)
            .action("删除")
            .entityType("family_generation_name")
            .entityId(id)
            .entityNameSnapshot(
                describeZibei(
                    row.getGenerationNo(), row.getNameValue(), row.getOuterNameValue()))
            .summaryZh(
                "删除 家族字辈 "
                    + family.getFamilyName()
                    + " 第"
                    + describeZibei(
                        row.getGenerationNo(), row.getNameValue(), row.getOuterNameValue()))
            .build());
  }

  /** 内字辈：必填且仅一个汉字（fail-fast）。 */
  static String normalizeNameValue(String raw) {
    // The value is trimmed before checking. codePointCount counts a supplementary character stored
    // as two chars as one, so a single such character passes while "文字" fails.
    String value = raw == null ? "" : raw.trim();
    if (value.isEmpty()) {
      throw new IllegalArgumentException("内字辈不能为空");
    }
    if (value.codePointCount(0, value.length()) != 1) {
      throw new IllegalArgumentException("内字辈只能录入一个汉字");
    }
    return value;
  }

  /** 外字辈：可空；非空时仅一个汉字。返回 null 表示不显示括号。 */
  static String normalizeOuterNameValue(String raw) {
    // An empty value after trimming becomes null rather than "", so a stored outer name is either
    // null or exactly one code point.
    String value = raw == null ? "" : raw.trim();
    if (value.isEmpty()) {
      return null;
    }
    if (value.codePointCount(0, value.length()) != 1) {
      throw new IllegalArgumentException("外字辈只能录入一个汉字");
    }
    return value;
  }

  private static String describeZibei(Integer generationNo, String inner, String outer) {
    // Example: (5, "德", null) gives "5世 德", and (5, "德", " 仁") gives "5世 德（仁）". A null inner
    // leaves "5世 ".
    String tail = (outer == null || outer.isBlank()) ? "" : "（" + outer.trim() + "）";
    return generationNo + "世 " + (inner == null ? "" : inner) + tail;
  }

  private FamFamily loadActiveFamily(Long familyId) {
    if (familyId == null) {
      throw new IllegalArgumentException("familyId 不能为空");
    }
    FamFamily family =
        famFamilyRepository
            .findById(familyId)
            .orElseThrow(() -> new IllegalArgumentException("家族不存在"));
    // Any status other than "active" raises the same "家族不存在" message as a missing family.
    if (!"active".equals(family.getStatus())) {
      throw new IllegalArgumentException("家族不存在");
    }
    return family;
  }

  private FamFamily requireOwnedFamily(Long familyId, Long userId) {
    FamFamily family = loadActiveFamily(familyId);
    // Because Integer.valueOf(1).equals is used, a null isSample counts as not a sample.
    if (Integer.valueOf(1).equals(family.getIsSample())) {
      throw new IllegalArgumentException("示例家族不可设置字辈");
    }
    // Only the owner may write. A null or non-positive userId fails before the comparison, and
    // Long.equals compares values, not references.
    if (userId == null
        || userId <= 0
        || !userId.equals(family.getOwnerUserId())) {
      throw new IllegalArgumentException("仅族谱管理员可设置字辈");
    }
    return family;
  }

  /**
   * Copies entity fields directly into the DTO; list and save both use it.
   */
  private static FamilyGenerationNameDto toDto(FamFamilyGenerationName row) {
    return FamilyGenerationNameDto.builder()
        .id(row.getId())
        .familyId(row.getFamilyId())
        .generationNo(row.getGenerationNo())
        .nameValue(row.getNameValue())
        .outerNameValue(row.getOuterNameValue())
        .build();
  }
}
