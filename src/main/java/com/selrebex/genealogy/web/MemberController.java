/*
 * Endpoints under /api/member that read, create, update and delete a single member by id, and copy
 * or move a subtree under a new parent. Member operations go to MemberService and subtree
 * operations to SubtreeService. Create returns the new id under the key "id" and logs how long the
 * service call took. Paste returns the affected subtree's root id under "rootId".
 */
package com.selrebex.genealogy.web;

import com.selrebex.genealogy.common.ApiResponse;
import com.selrebex.genealogy.dto.MemberDetailDto;
import com.selrebex.genealogy.dto.MemberSubtreePasteRequest;
import com.selrebex.genealogy.dto.MemberUpsertRequest;
import com.selrebex.genealogy.service.MemberService;
import com.selrebex.genealogy.service.SubtreeService;

import jakarta.validation.Valid;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 成员查询/新增/修改/删除与子树复制移动。
 */
@RestController
@RequestMapping("/api")
public class MemberController {

    /**
     * Used only by create for its timing line.
     */
    private static final Logger log = LoggerFactory.getLogger(MemberController.class);

    private final MemberService memberService;
    private final SubtreeService subtreeService;

    public MemberController(MemberService memberService, SubtreeService subtreeService) {
        this.memberService = memberService;
        this.subtreeService = subtreeService;
    }

    @GetMapping("/member/{id}")
    public ApiResponse<MemberDetailDto> get(@PathVariable("id") Long id) {
        return ApiResponse.ok(memberService.getMember(id));
    }

    @PostMapping("/member")
    public ApiResponse<Map<String, Long>> create(@Valid @RequestBody MemberUpsertRequest body) {
        // The timer covers only createMember. Elapsed nanoseconds are divided as integers into
        // whole milliseconds, so 2,750,000 ns logs as 2.
        long t0 = System.nanoTime();
        Long id = memberService.createMember(body);
        log.info("[MemberCreateTiming][API] memberId={} lineageId={} name={} apiTotalMs={}",
                id, body.getLineageId(), body.getDisplayFullName(), (System.nanoTime() - t0) / 1_000_000L);
        // Map.of rejects null values, so a null id from the service would throw
        // NullPointerException here.
        return ApiResponse.ok(Map.of("id", id));
    }

    @PutMapping("/member/{id}")
    public ApiResponse<Void> update(@PathVariable("id") Long id, @Valid @RequestBody MemberUpsertRequest body) {
        memberService.updateMember(id, body);
        return ApiResponse.ok();
    }

    @DeleteMapping("/member/{id}")
    public ApiResponse<Void> delete(@PathVariable("id") Long id) {
        memberService.deleteMember(id);
        return ApiResponse.ok();
    }

    @PostMapping("/member/subtree/paste")
    public ApiResponse<Map<String, Long>> pasteSubtree(@Valid @RequestBody MemberSubtreePasteRequest body) {
        // Trims and lower-cases mode, so "MOVE" or " copy " are accepted; null becomes an empty
        // string.
        String mode = body.getMode() == null ? "" : body.getMode().trim().toLowerCase();
        if ("move".equals(mode)) {
            subtreeService.moveSubtree(body.getSourceRootMemberId(), body.getTargetParentMemberId());
            // A move keeps the source root's identity, so the id returned is the one the request
            // sent.
            return ApiResponse.ok(Map.of("rootId", body.getSourceRootMemberId()));
        }
        if ("copy".equals(mode)) {
            // A copy makes new members, so the returned id is the new root supplied by the
            // service, not the source id.
            Long newRootId = subtreeService.copySubtree(body.getSourceRootMemberId(), body.getTargetParentMemberId());
            return ApiResponse.ok(Map.of("rootId", newRootId));
        }
        // Reached for a null, blank or any other mode, so nothing is copied or moved.
        throw new IllegalArgumentException("mode 须为 copy 或 move");
    }
}
