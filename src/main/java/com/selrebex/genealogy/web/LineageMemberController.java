/*
 * REST endpoints under /api for one lineage's members: tree and subtree views, ancestor paths,
 * searches and batch edits. Each handler hands its path and body values to one of eight injected
 * services and wraps the result with ApiResponse.ok, so the controller holds no state beyond those
 * service references. Find-replace and the five batch-edit endpoints share one rule: the request's
 * mode is trimmed and lower-cased, and only the exact value "apply" goes to the service's apply
 * method. Any other mode, including null or blank, goes to search or preview instead. The
 * summaries endpoint is the only handler outside the lineage path, and it parses its id list
 * itself.
 */
package com.selrebex.genealogy.web;

import com.selrebex.genealogy.common.ApiResponse;
import com.selrebex.genealogy.dto.MemberAncestorPathDto;
import com.selrebex.genealogy.dto.MemberAssociateMotherBatchRequest;
import com.selrebex.genealogy.dto.MemberAssociateMotherBatchResultDto;
import com.selrebex.genealogy.dto.MemberClanPathTreeDto;
import com.selrebex.genealogy.dto.MemberClanTreeNodeDto;
import com.selrebex.genealogy.dto.MemberFindReplaceRequest;
import com.selrebex.genealogy.dto.MemberFindReplaceResultDto;
import com.selrebex.genealogy.dto.MemberGenerationAdjustRequest;
import com.selrebex.genealogy.dto.MemberGenerationAdjustResultDto;
import com.selrebex.genealogy.dto.MemberGenerationRangeDto;
import com.selrebex.genealogy.dto.MemberInputCheckRequest;
import com.selrebex.genealogy.dto.MemberInputCheckResultDto;
import com.selrebex.genealogy.dto.MemberLivingStatusBatchRequest;
import com.selrebex.genealogy.dto.MemberLivingStatusBatchResultDto;
import com.selrebex.genealogy.dto.MemberMarriageMatchBatchRequest;
import com.selrebex.genealogy.dto.MemberMarriageMatchBatchResultDto;
import com.selrebex.genealogy.dto.MemberSearchPageDto;
import com.selrebex.genealogy.dto.MemberSearchRequest;
import com.selrebex.genealogy.dto.MemberSummaryDto;
import com.selrebex.genealogy.dto.MemberSurnameChangeRequest;
import com.selrebex.genealogy.dto.MemberSurnameChangeResultDto;
import com.selrebex.genealogy.service.MemberAssociateMotherBatchService;
import com.selrebex.genealogy.service.MemberClanService;
import com.selrebex.genealogy.service.MemberFindReplaceService;
import com.selrebex.genealogy.service.MemberGenerationAdjustService;
import com.selrebex.genealogy.service.MemberInputCheckService;
import com.selrebex.genealogy.service.MemberLivingStatusBatchService;
import com.selrebex.genealogy.service.MemberMarriageMatchBatchService;
import com.selrebex.genealogy.service.MemberSurnameChangeService;

import jakarta.validation.Valid;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 宗谱成员查询（树形、子树、路径等）与批量处理。
 */
@RestController
@RequestMapping("/api")
public class LineageMemberController {

    /**
     * Set once by the constructor and never reassigned; every tree, path, search, generation-range
     * and summary query goes through memberClanService, while each batch edit has its own service.
     */
    private final MemberClanService memberClanService;
    private final MemberFindReplaceService memberFindReplaceService;
    private final MemberGenerationAdjustService memberGenerationAdjustService;
    private final MemberSurnameChangeService memberSurnameChangeService;
    private final MemberLivingStatusBatchService memberLivingStatusBatchService;
    private final MemberMarriageMatchBatchService memberMarriageMatchBatchService;
    private final MemberAssociateMotherBatchService memberAssociateMotherBatchService;
    private final MemberInputCheckService memberInputCheckService;

    /**
     * Spring uses this single constructor to inject all eight services.
     */
    public LineageMemberController(
            MemberClanService memberClanService,
            MemberFindReplaceService memberFindReplaceService,
            MemberGenerationAdjustService memberGenerationAdjustService,
            MemberSurnameChangeService memberSurnameChangeService,
            MemberLivingStatusBatchService memberLivingStatusBatchService,
            MemberMarriageMatchBatchService memberMarriageMatchBatchService,
            MemberAssociateMotherBatchService memberAssociateMotherBatchService,
            MemberInputCheckService memberInputCheckService) {
        this.memberClanService = memberClanService;
        this.memberFindReplaceService = memberFindReplaceService;
        this.memberGenerationAdjustService = memberGenerationAdjustService;
        this.memberSurnameChangeService = memberSurnameChangeService;
        this.memberLivingStatusBatchService = memberLivingStatusBatchService;
        this.memberMarriageMatchBatchService = memberMarriageMatchBatchService;
        this.memberAssociateMotherBatchService = memberAssociateMotherBatchService;
        this.memberInputCheckService = memberInputCheckService;
    }

    /**
     * 从全谱「始祖树」按层级展开。
     *
     * @param maxDepth 从始祖起再展开的层数
     */
    @GetMapping("/lineages/{lineageId}/members/clan-tree")
    public ApiResponse<List<MemberClanTreeNodeDto>> clanTree(@PathVariable("lineageId") Long lineageId,
            @RequestParam(value = "maxDepth", defaultValue = "3") int maxDepth) {
        // maxDepth is 3 when the parameter is absent and is passed on unchecked, so zero or
        // negative values reach the service as given.
        return ApiResponse.ok(memberClanService.clanTree(lineageId, maxDepth));
    }

    /**
     * 以子树根为起点展开，不必包含始祖。
     */
    @GetMapping("/lineages/{lineageId}/members/{memberId}/clan-subtree")
    public ApiResponse<List<MemberClanTreeNodeDto>> clanSubtree(
            @PathVariable("lineageId") Long lineageId,
            @PathVariable("memberId") Long memberId,
            @RequestParam(value = "maxDepth", defaultValue = "3") int maxDepth) {
        // Unlike clanTree, the returned tree is rooted at memberId rather than at the lineage's
        // first ancestor; maxDepth has the same default of 3 and is likewise unchecked.
        return ApiResponse.ok(memberClanService.clanSubtree(lineageId, memberId, maxDepth));
    }

    /**
     * 从全谱始祖到该成员的根路径（族谱树形）。
     */
    @GetMapping("/lineages/{lineageId}/members/{memberId}/clan-path-tree")
    public ApiResponse<MemberClanPathTreeDto> clanPathTree(@PathVariable("lineageId") Long lineageId,
                                                           @PathVariable("memberId") Long memberId) {
        // Returns one path-tree object rather than a list of root nodes.
        return ApiResponse.ok(memberClanService.clanPathTree(lineageId, memberId));
    }

    /**
     * The order of the path segments matters: ancestorId comes before is-descendant-or-self and
     * memberId after it, so swapping them asks the opposite question.
     */
    @GetMapping("/lineages/{lineageId}/members/{ancestorId}/is-descendant-or-self/{memberId}")
    public ApiResponse<Boolean> isDescendantOrSelf(@PathVariable("lineageId") Long lineageId,
                                                   @PathVariable("ancestorId") Long ancestorId,
                                                   @PathVariable("memberId") Long memberId) {
        return ApiResponse.ok(memberClanService.isDescendantOrSelf(lineageId, ancestorId, memberId));
    }

    /**
     * 成员所在支线在本谱中 generation 最大的成员。
     */
    @GetMapping("/lineages/{lineageId}/members/{memberId}/branch-last-descendant")
    public ApiResponse<MemberSummaryDto> branchLastDescendant(@PathVariable("lineageId") Long lineageId,
                                                              @PathVariable("memberId") Long memberId) {
        return ApiResponse.ok(memberClanService.branchLastDescendant(lineageId, memberId));
    }

    /**
     * 成员到全谱「始祖」的父子路径，不含配偶等非父子边。
     */
    @GetMapping("/lineages/{lineageId}/members/{memberId}/ancestor-path")
    public ApiResponse<MemberAncestorPathDto> ancestorPath(@PathVariable("lineageId") Long lineageId,
                                                           @PathVariable("memberId") Long memberId) {
        // Only parent-child edges count here, so the result can differ from the path-tree view
        // when other relations exist.
        return ApiResponse.ok(memberClanService.ancestorPath(lineageId, memberId));
    }

    /**
     * 批量替换成员姓名；mode=apply 入库，其他取值仅检索。
     */
    @PostMapping("/lineages/{lineageId}/members/find-replace")
    public ApiResponse<MemberFindReplaceResultDto> findReplace(@PathVariable("lineageId") Long lineageId,
                                                             @Valid @RequestBody MemberFindReplaceRequest request) {
        // Normalises mode so that " APPLY " or "Apply" both become "apply"; a null mode becomes an
        // empty string, so the comparison below never sees null.
        String mode = request.getMode() == null ? "" : request.getMode().trim().toLowerCase();
        if ("apply".equals(mode)) {
            // Only this branch writes to storage.
            return ApiResponse.ok(memberFindReplaceService.apply(lineageId, request));
        }
        // Every other mode ends here, for example "search", "preview" or a misspelt "aply", so a
        // typo silently performs a search with no write.
        return ApiResponse.ok(memberFindReplaceService.search(lineageId, request));
    }

    /**
     * 人物检索：按世系 + 姓名关键字分页。
     */
    @GetMapping("/lineages/{lineageId}/members/search")
    public ApiResponse<MemberSearchPageDto> search(
            @PathVariable("lineageId") Long lineageId,
            @RequestParam(value = "generationNo", required = false) Integer generationNo,
            @RequestParam(value = "nameKeyword", required = false) String nameKeyword,
            @RequestParam(value = "page", defaultValue = "0") int page,
            @RequestParam(value = "size", defaultValue = "50") int size) {
        // generationNo and nameKeyword may be null and are passed on as null; page defaults to 0
        // and size to 50, and neither is range-checked here.
        return ApiResponse.ok(memberClanService.search(lineageId, generationNo, nameKeyword, page, size));
    }

    @PostMapping("/lineages/{lineageId}/members/search")
    public ApiResponse<MemberSearchPageDto> searchAdvanced(
            @PathVariable("lineageId") Long lineageId,
            @RequestBody MemberSearchRequest request) {
        return ApiResponse.ok(memberClanService.search(lineageId, request));
    }

    @GetMapping("/lineages/{lineageId}/members/generation-range")
    public ApiResponse<MemberGenerationRangeDto> generationRange(@PathVariable("lineageId") Long lineageId) {
        // Takes only the lineage id; the range itself is computed by the service.
        return ApiResponse.ok(memberClanService.generationRange(lineageId));
    }

    @PostMapping("/lineages/{lineageId}/members/generation-adjust")
    public ApiResponse<MemberGenerationAdjustResultDto> generationAdjust(
            @PathVariable("lineageId") Long lineageId,
            @Valid @RequestBody MemberGenerationAdjustRequest request) {
        // Same mode rule as find-replace: only "apply" after trim and lower-casing writes, and any
        // other value, null included, returns a preview.
        String mode = request.getMode() == null ? "" : request.getMode().trim().toLowerCase();
        if ("apply".equals(mode)) {
            return ApiResponse.ok(memberGenerationAdjustService.apply(lineageId, request));
        }
        return ApiResponse.ok(memberGenerationAdjustService.preview(lineageId, request));
    }

    @PostMapping("/lineages/{lineageId}/members/surname-change")
    public ApiResponse<MemberSurnameChangeResultDto> surnameChange(
            @PathVariable("lineageId") Long lineageId,
            @Valid @RequestBody MemberSurnameChangeRequest request) {
        // Same mode rule: only "apply" changes surnames; anything else previews.
        String mode = request.getMode() == null ? "" : request.getMode().trim().toLowerCase();
        if ("apply".equals(mode)) {
            return ApiResponse.ok(memberSurnameChangeService.apply(lineageId, request));
        }
        return ApiResponse.ok(memberSurnameChangeService.preview(lineageId, request));
    }

    @PostMapping("/lineages/{lineageId}/members/living-status-batch")
    public ApiResponse<MemberLivingStatusBatchResultDto> livingStatusBatch(
            @PathVariable("lineageId") Long lineageId,
            @Valid @RequestBody MemberLivingStatusBatchRequest request) {
        // Same mode rule: only "apply" updates living status; anything else previews.
        String mode = request.getMode() == null ? "" : request.getMode().trim().toLowerCase();
        if ("apply".equals(mode)) {
            return ApiResponse.ok(memberLivingStatusBatchService.apply(lineageId, request));
        }
        return ApiResponse.ok(memberLivingStatusBatchService.preview(lineageId, request));
    }

    @PostMapping("/lineages/{lineageId}/members/marriage-match-batch")
    public ApiResponse<MemberMarriageMatchBatchResultDto> marriageMatchBatch(
            @PathVariable("lineageId") Long lineageId,
            @Valid @RequestBody MemberMarriageMatchBatchRequest request) {
        // Same mode rule: only "apply" stores marriage matches; anything else previews.
        String mode = request.getMode() == null ? "" : request.getMode().trim().toLowerCase();
        if ("apply".equals(mode)) {
            return ApiResponse.ok(memberMarriageMatchBatchService.apply(lineageId, request));
        }
        return ApiResponse.ok(memberMarriageMatchBatchService.preview(lineageId, request));
    }

    @PostMapping("/lineages/{lineageId}/members/associate-mother-batch")
    public ApiResponse<MemberAssociateMotherBatchResultDto> associateMotherBatch(
            @PathVariable("lineageId") Long lineageId,
            @Valid @RequestBody MemberAssociateMotherBatchRequest request) {
        // Same mode rule: only "apply" links mothers; anything else previews.
        String mode = request.getMode() == null ? "" : request.getMode().trim().toLowerCase();
        if ("apply".equals(mode)) {
            return ApiResponse.ok(memberAssociateMotherBatchService.apply(lineageId, request));
        }
        return ApiResponse.ok(memberAssociateMotherBatchService.preview(lineageId, request));
    }

    @PostMapping("/lineages/{lineageId}/members/input-check")
    public ApiResponse<MemberInputCheckResultDto> inputCheck(
            @PathVariable("lineageId") Long lineageId,
            @RequestBody MemberInputCheckRequest request) {
        // Has no mode and no @Valid on the body; every call goes straight to check.
        return ApiResponse.ok(memberInputCheckService.check(lineageId, request));
    }

    /**
     * 根据成员 ID 列表查询成员 summary；ids 为逗号分隔。
     */
    @GetMapping("/members/summaries")
    public ApiResponse<List<MemberSummaryDto>> summaries(@RequestParam("ids") String ids) {
        // Splits on commas, trims, drops empty pieces and parses the rest, keeping order and
        // duplicates. For example "12, 7,,9,12" gives [12, 7, 9, 12], and an empty string gives an
        // empty list. A piece such as "7a" makes Long.valueOf throw NumberFormatException before
        // the service is called.
        List<Long> idList = Arrays.stream(ids.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .map(Long::valueOf)
                .collect(Collectors.toList());
        return ApiResponse.ok(memberClanService.summaries(idList));
    }
}
