/*
 * Contract that core family, lineage, member and document code uses to ask about publishing state
 * and to report renames and deletions; the offline profile supplies a bean whose methods all do
 * nothing.
 */
package com.selrebex.genealogy.service.publishing;

/**
 * 出版模块与核心代际/文档的生命周期协作接口（offline 为空实现）。
 */
public interface PublishingModule {

    /** 按家族统计活跃出版物数量 */
    int countActiveBooks(Long familyId);

    /** 文档是否被目录引用 */
    boolean isDocumentReferencedByCatalog(Long documentId);

    void onDocumentRenamed(Long documentId, String oldName, String newName);

    void onDocumentDeleting(Long documentId);

    void onFamilyDeleting(Long familyId);

    void onLineageDeleting(Long lineageId);

    void onMemberDeleting(Long memberId);

    /** 校验家族是否允许导出备份 */
    void assertFamilyMayExportBackup(Long familyId);
}
