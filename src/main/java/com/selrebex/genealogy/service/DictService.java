/*
 * Returns active code lists for several reference domains in one call, keyed by domain key. The
 * comma-separated input is cleaned into distinct keys, the active domains among them are loaded,
 * and each domain's active codes are fetched in sort order and mapped to item DTOs. Keys that
 * match no active domain are simply absent from the result.
 */
package com.selrebex.genealogy.service;

import com.selrebex.genealogy.dto.RefCodeItemDto;
import com.selrebex.genealogy.entity.MdmRefCode;
import com.selrebex.genealogy.entity.MdmRefDomain;
import com.selrebex.genealogy.repository.MdmRefCodeRepository;
import com.selrebex.genealogy.repository.MdmRefDomainRepository;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
@RequiredArgsConstructor
public class DictService {

    private final MdmRefDomainRepository domainRepository;
    private final MdmRefCodeRepository codeRepository;

    /**
     * domainKeysCsv: comma-separated domain keys
     */
    public Map<String, List<RefCodeItemDto>> getDicts(String domainKeysCsv) {
        if (!StringUtils.hasText(domainKeysCsv)) {
            throw new IllegalArgumentException("domainKeys 不能为空");
        }
        // Trimming, dropping blanks and removing duplicates turn " a, ,b,a" into [a, b].
        List<String> keys = Arrays.stream(domainKeysCsv.split(","))
                .map(String::trim)
                .filter(StringUtils::hasText)
                .distinct()
                .toList();
        List<MdmRefDomain> domains = domainRepository.findByDomainKeyInAndActive(keys, 1);
        // The map keeps the order in which the repository returned the domains, which need not
        // match the order of the requested keys.
        Map<String, List<RefCodeItemDto>> out = new LinkedHashMap<>();
        for (MdmRefDomain d : domains) {
            // One code query runs per matched domain, so the number of queries grows with the
            // number of keys requested.
            List<MdmRefCode> codes = codeRepository.findByDomain_IdAndActiveOrderBySortOrderAsc(d.getId(), 1);
            out.put(d.getDomainKey(), codes.stream()
                    .map(c -> RefCodeItemDto.builder()
                            .id(c.getId())
                            .code(c.getCode())
                            .labelZh(c.getLabelZh())
                            .sortOrder(c.getSortOrder())
                            .build())
                    .collect(Collectors.toList()));
        }
        return out;
    }
}
