/*
 * Resolves the display label for a member's marriage-match relation by trying, in turn, free text
 * in the profile map, a reference-code id in that map, a family default chosen by node kind, and
 * finally a fixed code looked up in a reference domain. Code ids become Chinese labels through
 * findById, and those labels are memoized in a per-instance map that nothing here evicts, so later
 * label edits in storage are not seen by this bean.
 */
package com.selrebex.genealogy.service;

import com.selrebex.genealogy.entity.FamFamily;
import com.selrebex.genealogy.entity.MdmRefCode;
import com.selrebex.genealogy.entity.MdmRefDomain;
import com.selrebex.genealogy.repository.FamFamilyRepository;
import com.selrebex.genealogy.repository.MdmRefCodeRepository;
import com.selrebex.genealogy.repository.MdmRefDomainRepository;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

/**
 * 婚配名解析：成员自填 → 成员所选字典值 → 家族按节点类型的默认值 → 字典 fu/pei 兜底。
 */
@Component
@RequiredArgsConstructor
public class MarriageMatchResolver {

    private final MdmRefCodeRepository codeRepository;
    private final MdmRefDomainRepository domainRepository;
    private final FamFamilyRepository familyRepository;

    /**
     * Gets an entry for every code id looked up, including ids with no row or no label, which map
     * to an empty string so the map never receives a null.
     */
    private final Map<Long, String> codeLabelCache = new ConcurrentHashMap<>();

    public String resolveLabel(Long familyId, String nodeKind, Map<String, Object> profile) {
        String custom = text(profile.get("marriageMatchText"));
        if (!custom.isEmpty()) {
            return custom;
        }
        Long codeId = longVal(profile.get("marriageMatchCodeId"));
        if (codeId != null) {
            String label = codeLabelCache.computeIfAbsent(codeId, id ->
                    codeRepository.findById(id).map(MdmRefCode::getLabelZh).orElse(""));
            // An empty label, from an unknown id or a blank label, falls through to the default
            // instead of returning blank.
            if (!label.isEmpty()) {
                return label;
            }
        }
        Long defaultId = defaultCodeId(familyId, nodeKind);
        if (defaultId != null) {
            // Unlike the member's own code, an empty default label is returned as is, with no
            // further fallback.
            return codeLabelCache.computeIfAbsent(defaultId, id ->
                    codeRepository.findById(id).map(MdmRefCode::getLabelZh).orElse(""));
        }
        return "";
    }

    /**
     * The family override applies only when the family exists and has a non-null default for that
     * exact node kind; every other kind, null included, ends at the "pei" code.
     */
    private Long defaultCodeId(Long familyId, String nodeKind) {
        if (familyId != null) {
            Optional<FamFamily> family = familyRepository.findById(familyId);
            if (family.isPresent()) {
                FamFamily fam = family.get();
                if ("SON_IN_LAW".equals(nodeKind) && fam.getDefaultSonInLawMarriageMatchCodeId() != null) {
                    return fam.getDefaultSonInLawMarriageMatchCodeId();
                }
                if ("FEMALE_SPOUSE_OF_MALE".equals(nodeKind) && fam.getDefaultWifeMarriageMatchCodeId() != null) {
                    return fam.getDefaultWifeMarriageMatchCodeId();
                }
            }
        }
        if ("SON_IN_LAW".equals(nodeKind)) {
            return resolveRefCodeId("SPOUSE_MATCH_OF_DAUGHTER", "fu");
        }
        return resolveRefCodeId("SPOUSE_MATCH_OF_MALE", "pei");
    }

    /**
     * Uses the first active domain returned for the key, then the first active code with exactly
     * that code value in sortOrder order; returns null when either is absent, and this lookup is
     * not cached.
     */
    private Long resolveRefCodeId(String domainKey, String code) {
        List<MdmRefDomain> domains = domainRepository.findByDomainKeyInAndActive(List.of(domainKey), 1);
        if (domains.isEmpty()) {
            return null;
        }
        Long domainId = domains.get(0).getId();
        return codeRepository.findByDomain_IdAndActiveOrderBySortOrderAsc(domainId, 1).stream()
                .filter(c -> code.equals(c.getCode()))
                .map(MdmRefCode::getId)
                .findFirst()
                .orElse(null);
    }

    private String text(Object v) {
        if (v == null) {
            return "";
        }
        String s = String.valueOf(v).trim();
        // A value whose text form is "null" counts as no custom text, the same as whitespace.
        return s.isEmpty() || "null".equals(s) ? "" : s;
    }

    private Long longVal(Object v) {
        if (v == null) {
            return null;
        }
        // Numbers are narrowed with longValue, so 3.9 becomes 3; other values are parsed from
        // their string form, where text such as " 12" fails and gives null.
        if (v instanceof Number n) {
            return n.longValue();
        }
        try {
            return Long.parseLong(String.valueOf(v));
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
