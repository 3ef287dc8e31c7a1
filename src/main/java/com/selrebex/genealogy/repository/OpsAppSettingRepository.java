/*
 * Spring Data JPA repository for OpsAppSetting rows, whose primary key is a String.
 */
package com.selrebex.genealogy.repository;

import com.selrebex.genealogy.entity.OpsAppSetting;

import org.springframework.data.jpa.repository.JpaRepository;

public interface OpsAppSettingRepository extends JpaRepository<OpsAppSetting, String> {
}
