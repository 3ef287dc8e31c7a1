/*
 * A JPA entity storing a male member's wife profile. It adds three text columns to what
 * LineProfileSpouseBase maps and declares no id itself, so the identifier and shared columns come
 * from that parent class.
 */
package com.selrebex.genealogy.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * 男丁之妻资料: the spouse-like profile plus father name, birth order label and honor title.
 */
@Entity
@Table(name = "line_profile_female_spouse_of_male")
public class LineProfileFemaleSpouseOfMale extends LineProfileSpouseBase {
    /**
     * The wife's father's name, up to 64 characters, with no check here.
     */
    @Column(name = "father_name", length = 64)
    private String fatherName;
    @Column(name = "birth_order_label", length = 64)
    private String birthOrderLabel;
    /**
     * Length 42, matching the honor title column of LineProfileMaleDing.
     */
    @Column(name = "honor_title", length = 42)
    private String honorTitle;

    public String getFatherName() { return fatherName; }
    public String getBirthOrderLabel() { return birthOrderLabel; }
    public String getHonorTitle() { return honorTitle; }

    public void setFatherName(String fatherName) { this.fatherName = fatherName; }
    public void setBirthOrderLabel(String birthOrderLabel) { this.birthOrderLabel = birthOrderLabel; }
    public void setHonorTitle(String honorTitle) { this.honorTitle = honorTitle; }
}
