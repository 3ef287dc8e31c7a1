/*
 * Builds a flat key–value profile for each genealogy member by reading the one extension row that
 * matches the member's node kind. loadProfiles calls loadProfile once per member. loadProfile
 * picks one of four repositories by nodeKind and, when a row exists under the member's own id,
 * passes it to a copier for that kind. Each copier writes its own fields into the same map, plus
 * the avatar pair from putAvatar, so callers get one map shape whose keys depend on the kind.
 */
package com.selrebex.genealogy.service;

import com.selrebex.genealogy.entity.LineMember;
import com.selrebex.genealogy.entity.LineProfileFemaleBioDaughter;
import com.selrebex.genealogy.entity.LineProfileFemaleSpouseOfMale;
import com.selrebex.genealogy.entity.LineProfileMaleDing;
import com.selrebex.genealogy.entity.LineProfileSonInLaw;
import com.selrebex.genealogy.repository.LineProfileFemaleBioDaughterRepository;
import com.selrebex.genealogy.repository.LineProfileFemaleSpouseOfMaleRepository;
import com.selrebex.genealogy.repository.LineProfileMaleDingRepository;
import com.selrebex.genealogy.repository.LineProfileSonInLawRepository;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

/**
 * 加载成员档案扩展表（按节点类型分表）。
 */
@Component
@RequiredArgsConstructor
public class MemberProfileLoader {

  /**
   * There is one repository per profile table. Each is queried by the member id, so a profile row
   * shares its key with its LineMember.
   */
  private final LineProfileMaleDingRepository maleDingRepository;
  private final LineProfileFemaleSpouseOfMaleRepository spouseRepository;
  private final LineProfileFemaleBioDaughterRepository daughterRepository;
  private final LineProfileSonInLawRepository sonInLawRepository;
  /**
   * Used only by putAvatar, to turn a stored avatar asset id into a URL.
   */
  private final AssetService assetService;

  /**
   * Issues one findById per member, so N members cost N lookups. Keys are member ids, and if two
   * members share an id the later profile replaces the earlier one. An empty collection yields an
   * empty map.
   */
  public Map<Long, Map<String, Object>> loadProfiles(Collection<LineMember> members) {
    Map<Long, Map<String, Object>> out = new HashMap<>();
    for (LineMember m : members) {
      out.put(m.getId(), loadProfile(m));
    }
    return out;
  }

  /**
   * The result is a mutable map and is never null. A nodeKind other than the four listed, or a
   * kind whose profile row is missing, gives an empty map. The surname-change service reads such a
   * map as a member with no surname.
   */
  public Map<String, Object> loadProfile(LineMember m) {
    Map<String, Object> map = new HashMap<>();
    switch (m.getNodeKind()) {
      case "MALE_DING" -> maleDingRepository.findById(m.getId()).ifPresent(p -> copyMaleDing(map, p));
      case "FEMALE_SPOUSE_OF_MALE" -> spouseRepository.findById(m.getId()).ifPresent(p -> copySpouse(map, p));
      case "FEMALE_BIO" -> daughterRepository.findById(m.getId()).ifPresent(p -> copyDaughter(map, p));
      case "SON_IN_LAW" -> sonInLawRepository.findById(m.getId()).ifPresent(p -> copySonInLaw(map, p));
      default -> {
      }
    }
    return map;
  }

  /**
   * Writes the avatar pair and 24 further keys. A getter that returns null is stored as a null
   * value rather than left out, so the presence of a key does not mean the value is set.
   */
  private void copyMaleDing(Map<String, Object> map, LineProfileMaleDing p) {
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
    map.put("intro", p.getIntro());
    map.put("motherMemberId", p.getMotherMemberId());
    map.put("honorTitle", p.getHonorTitle());
    map.put("birthRelationText", p.getBirthRelationText());
    map.put("generationGapLabelText", p.getGenerationGapLabelText());
  }

  /**
   * Writes the same key set as copyMaleDing, so male and female-bio clan members produce
   * interchangeable profile maps.
   */
  private void copyDaughter(Map<String, Object> map, LineProfileFemaleBioDaughter p) {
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
    map.put("intro", p.getIntro());
    map.put("motherMemberId", p.getMotherMemberId());
    map.put("honorTitle", p.getHonorTitle());
    map.put("birthRelationText", p.getBirthRelationText());
    map.put("generationGapLabelText", p.getGenerationGapLabelText());
  }

  /**
   * Spouse profiles have no zi, hao, lineage rank, ancestral home, residence or mother keys.
   * Instead they add fatherName and the two marriage-match keys.
   */
  private void copySpouse(Map<String, Object> map, LineProfileFemaleSpouseOfMale p) {
    putAvatar(map, p.getAvatarAssetId());
    map.put("surname", p.getSurname());
    map.put("givenName", p.getGivenName());
    map.put("commonName", p.getCommonName());
    map.put("fatherName", p.getFatherName());
    map.put("birthOrderLabel", p.getBirthOrderLabel());
    map.put("honorTitle", p.getHonorTitle());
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
    map.put("intro", p.getIntro());
    map.put("marriageMatchCodeId", p.getMarriageMatchCodeId());
    map.put("marriageMatchText", p.getMarriageMatchText());
  }

  /**
   * Like copySpouse, but without fatherName, birthOrderLabel or honorTitle.
   */
  private void copySonInLaw(Map<String, Object> map, LineProfileSonInLaw p) {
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
    map.put("intro", p.getIntro());
    map.put("marriageMatchCodeId", p.getMarriageMatchCodeId());
    map.put("marriageMatchText", p.getMarriageMatchText());
  }

  /**
   * Both keys are written even when the asset id is null, so avatarAssetId and avatarUrl appear in
   * every non-empty profile map this class returns.
   */
  private void putAvatar(Map<String, Object> map, Long avatarAssetId) {
    map.put("avatarAssetId", avatarAssetId);
    map.put("avatarUrl", assetService.resolveUrl(avatarAssetId));
  }
}
