package com.selrebex.genealogy.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * 女婿资料: one row per son-in-law member; all fields come from LineProfileSpouseBase.
 */
@Entity
@Table(name = "line_profile_son_in_law")
public class LineProfileSonInLaw extends LineProfileSpouseBase {
}
