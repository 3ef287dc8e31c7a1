/*
 * Exposes GET /api/tree, which passes the required lineageId query parameter to TreeService and
 * wraps its list of tree nodes in ApiResponse.ok.
 */
package com.selrebex.genealogy.web;

import com.selrebex.genealogy.common.ApiResponse;
import com.selrebex.genealogy.dto.TreeNodeDto;
import com.selrebex.genealogy.service.TreeService;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
public class TreeController {

    private final TreeService treeService;

    public TreeController(TreeService treeService) {
        this.treeService = treeService;
    }

    @GetMapping("/tree")
    public ApiResponse<List<TreeNodeDto>> tree(@RequestParam("lineageId") Long lineageId) {
        // lineageId is required, so Spring rejects a request without it before this line runs.
        return ApiResponse.ok(treeService.tree(lineageId));
    }
}
