package com.selrebex.genealogy.dto;

import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 单页 OCR 识别结果。
 * <p>
 * 包含三档不同粒度的识别结果：
 * <ul>
 *   <li>{@link #blocks}：段级；</li>
 *   <li>{@link #lines}：行级（带 box）；</li>
 *   <li>{@link #plainText}：纯文本。</li>
 * </ul>
 * 同时携带计费信息。
 */
@Getter
@Setter
@Builder
@ToString
@EqualsAndHashCode
public class OcrPageResultDto {

    /** 是否命中缓存。 */
    private boolean cached;

    /** 本次实际消耗的"收费页数"。 */
    private int chargedPages;

    /** 是否消耗了 free 配额。 */
    private boolean usedFreeQuota;

    /** 识别后的 free 剩余。 */
    private int freePagesRemaining;

    /** 识别后的 paid 剩余。 */
    private int paidPagesRemaining;

    /** 是否包含行级坐标。 */
    private boolean positioned;

    /** 是否被判定为竖排。 */
    private boolean vertical;

    /** OCR 处理时的整图宽。 */
    private int width;

    /** OCR 处理时的整图高。 */
    private int height;

    /** 段级结果。 */
    private List<OcrBlockDto> blocks;

    /** 行级结果。 */
    private List<OcrLineDto> lines;

    /** 纯文本。 */
    private String plainText;

    /**
     * 段级分组。
     */
    @Getter
    @Setter
    @Builder
    @ToString
    @EqualsAndHashCode
    public static class OcrBlockDto {
        /**
         * Lombok generates no public no-args constructor here, so instances are created through
         * builder().
         */
        private int index;
        /** 段落类型。 */
        private String type;
        /** 段级文本。 */
        private String text;
    }

    /**
     * 行级详情。
     */
    @Getter
    @Setter
    @Builder
    @ToString
    @EqualsAndHashCode
    public static class OcrLineDto {
        private int index;
        /**
         * This is a plain number, and nothing here ties it to an OcrBlockDto index.
         */
        private int blockIndex;
        private String type;
        private String text;
        /** 识别框坐标。 */
        private double[] box;
        /**
         * Stays null, not empty, when the builder does not set it; box behaves the same way.
         */
        private List<OcrWordDto> words;
    }

    /**
     * Word-level entry within a line. Lombok's equals and hashCode compare the box array by
     * content, not by reference.
     */
    @Getter
    @Setter
    @Builder
    @ToString
    @EqualsAndHashCode
    public static class OcrWordDto {
        private String text;
        /** 识别框坐标。 */
        private double[] box;
        /** 是否为低置信度识别结果。 */
        private boolean low;
    }
}
