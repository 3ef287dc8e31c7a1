/*
 * Carries a member's profile as a Lombok @Data bean, so getters, setters, equals, hashCode and
 * toString are generated for every field; it holds values only, with no validation or logic.
 */
package com.selrebex.genealogy.dto;

import lombok.Data;

/**
 * 成员档案入参。
 */
@Data
public class MemberProfilePayload {
  private Long avatarAssetId;
  private String avatarUrl;
  private String surname;
  private String givenName;
  private String zi;
  private String hao;
  private String lineageRankText;
  private String birthOrderLabel;
  private String commonName;
  /**
   * Dates are kept as plain strings, so no format is checked here.
   */
  private String birthDate;
  private String birthPlace;
  private String school;
  private String educationText;
  private String workUnit;
  private String positionTitle;
  private String deathDate;
  private Integer ageAtDeath;
  private String burialPlace;
  private String praise;
  private String ancestralHome;
  private String currentResidence;
  private String phone;
  private String wechat;
  private String intro;
  private Long maritalCodeId;
  private Long marriageMatchCodeId;
  private String marriageMatchText;
  private Long fatherMemberId;
  private Long motherMemberId;
  /**
   * Boxed Boolean, so null stays distinct from false for any caller reading this flag.
   */
  private Boolean updateMotherMemberId;
  private Boolean clearAvatarAssetId;
  private String fatherName;
  private String honorTitle;
  private String birthRelationText;
  private String generationGapLabelText;
}
