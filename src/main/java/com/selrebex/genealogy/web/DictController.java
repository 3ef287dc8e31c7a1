/*
 * Returns reference-code dictionaries for several domains in one call, as a map from domain to its
 * items. The domainKeys parameter is passed on as a single raw string, so DictService decides how
 * it is split into keys.
 */
package com.selrebex.genealogy.web;

import com.selrebex.genealogy.common.ApiResponse;
import com.selrebex.genealogy.dto.RefCodeItemDto;
import com.selrebex.genealogy.service.DictService;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
@RequiredArgsConstructor
public class DictController {
    private final DictService dictService;

    @GetMapping("/dicts")
    public ApiResponse<Map<String, List<RefCodeItemDto>>> dicts(@RequestParam("domainKeys") String domainKeys) {
        // The map's keys and items come straight from the service; the controller only adds the
        // ApiResponse wrapper.
        return ApiResponse.ok(dictService.getDicts(domainKeys));
    }
}
