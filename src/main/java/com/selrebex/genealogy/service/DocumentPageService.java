/*
 * Looks up the page and then rejects the template request, throwing UnsupportedOperationException
 * for every existing page with a non-null template id.
 */
package com.selrebex.genealogy.service;

import com.selrebex.genealogy.repository.DocPageRepository;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class DocumentPageService {

    private final DocPageRepository docPageRepository;

    /**
     * 页面套用模版尚未实现：校验页面与模版参数后抛出异常。
     */
    public void applyTemplate(Long pageId, Long templateId) {
        // The page lookup runs before the template id check, so an unknown page is reported even
        // when templateId is also null.
        docPageRepository.findById(pageId).orElseThrow(() -> new IllegalArgumentException("页面不存在"));
        if (templateId == null) {
            throw new IllegalArgumentException("templateId 不能为空");
        }
        throw new UnsupportedOperationException("模板应用尚未实现：pageId=" + pageId + ", templateId=" + templateId
                + "（需按知识库实现覆盖复制与 doc_template_apply_log）");
    }
}
