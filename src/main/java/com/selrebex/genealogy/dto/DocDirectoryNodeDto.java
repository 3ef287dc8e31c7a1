/*
 * An immutable node of the document directory view: the directory's own fields plus summaries of
 * the documents it holds.
 */
package com.selrebex.genealogy.dto;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/** 文献目录节点及其谱文；示例家族的虚拟目录 id 为 null。 */
@Value
@Builder
public class DocDirectoryNodeDto {
    Long id;
    String directoryName;
    Integer sortOrder;
    Integer isSystem;
    List<DocDocumentSummaryDto> documents;
}
