/*
 * Holds one survey submission as a Lombok @Data bean, which generates getters, setters, equals,
 * hashCode and toString. Bean Validation constraints set the rules: ten 1-to-5 scale answers and
 * four 0-to-100 scores are required, and the text fields are optional, some with length limits.
 */
package com.selrebex.genealogy.dto;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;
import lombok.Data;

/**
 * 平台选择调研提交请求。
 */
@Data
public class SurveyPlatformChoiceSubmitRequest {
    /**
     * These three choice fields carry no constraints, so null, empty or any string passes
     * validation.
     */
    private String roleChoice;
    private String experienceChoice;
    private String onlineUsageChoice;

    @NotNull(message = "请完成量表第1题")
    @Min(1)
    @Max(5)
    private Integer likert1;
    @Size(max = 500, message = "第1题建议不超过500字")
    private String likert1Comment;

    @NotNull(message = "请完成量表第2题")
    @Min(1)
    @Max(5)
    private Integer likert2;
    @Size(max = 500, message = "第2题建议不超过500字")
    private String likert2Comment;

    @NotNull(message = "请完成量表第3题")
    @Min(1)
    @Max(5)
    private Integer likert3;
    @Size(max = 500, message = "第3题建议不超过500字")
    private String likert3Comment;

    @NotNull(message = "请完成量表第4题")
    @Min(1)
    @Max(5)
    private Integer likert4;
    @Size(max = 500, message = "第4题建议不超过500字")
    private String likert4Comment;

    @NotNull(message = "请完成量表第5题")
    @Min(1)
    @Max(5)
    private Integer likert5;
    @Size(max = 500, message = "第5题建议不超过500字")
    private String likert5Comment;

    @NotNull(message = "请完成量表第6题")
    @Min(1)
    @Max(5)
    private Integer likert6;
    @Size(max = 500, message = "第6题建议不超过500字")
    private String likert6Comment;

    @NotNull(message = "请完成量表第7题")
    @Min(1)
    @Max(5)
    private Integer likert7;
    @Size(max = 500, message = "第7题建议不超过500字")
    private String likert7Comment;

    @NotNull(message = "请完成量表第8题")
    @Min(1)
    @Max(5)
    private Integer likert8;
    @Size(max = 500, message = "第8题建议不超过500字")
    private String likert8Comment;

    @NotNull(message = "请完成量表第9题")
    @Min(1)
    @Max(5)
    private Integer likert9;
    @Size(max = 500, message = "第9题建议不超过500字")
    private String likert9Comment;

    @NotNull(message = "请完成量表第10题")
    @Min(1)
    @Max(5)
    private Integer likert10;
    @Size(max = 500, message = "第10题建议不超过500字")
    private String likert10Comment;

    private String openUnsatisfied;
    private String openOtherFactors;
    private String preferredPricing;

    /**
     * Each of the four scores is bounded to 0–100 on its own; nothing in this class constrains
     * their sum.
     */
    @NotNull(message = "请填写价格分值")
    @Min(0)
    @Max(100)
    private Integer scorePrice;

    @NotNull(message = "请填写数据隐私分值")
    @Min(0)
    @Max(100)
    private Integer scorePrivacy;

    @NotNull(message = "请填写质量分值")
    @Min(0)
    @Max(100)
    private Integer scoreQuality;

    @NotNull(message = "请填写定制能力分值")
    @Min(0)
    @Max(100)
    private Integer scoreCustom;

    @Size(max = 500, message = "权重打分建议不超过500字")
    private String scoreComment;

    /**
     * Neither field is constrained, so either may be null.
     */
    private Long inviterUserId;
    private String inv;
}
