/*
 * Translates dictionary entries between numeric ids and code strings through the ref-code
 * repository. Export loads the whole table once into an id-to-code map. Import resolves a domain
 * and code back to one active id, giving null or a caller's fallback when nothing matches.
 */
package com.selrebex.genealogy.service.backup;

import com.fasterxml.jackson.databind.JsonNode;
import com.selrebex.genealogy.entity.MdmRefCode;
import com.selrebex.genealogy.repository.MdmRefCodeRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

/**
 * 备份的 ref_code 语义化：导出把 id 换成稳定 code，导入按 code 解析回本库 id。
 */
@Component
@RequiredArgsConstructor
public class RefCodeTranslator {

    public static final String GENDER = "GENDER";
    public static final String MARITAL_MALE_DING = "MARITAL_MALE_DING";
    public static final String MARITAL_WIFE_OF_MALE = "MARITAL_WIFE_OF_MALE";
    public static final String MARITAL_FEMALE_BIO = "MARITAL_FEMALE_BIO";
    public static final String MARITAL_SON_IN_LAW = "MARITAL_SON_IN_LAW";
    public static final String SPOUSE_MATCH_OF_MALE = "SPOUSE_MATCH_OF_MALE";
    public static final String SPOUSE_MATCH_OF_DAUGHTER = "SPOUSE_MATCH_OF_DAUGHTER";

    private final MdmRefCodeRepository refCodeRepository;

    /** 全量 ref_code id→code（一次读够，避免逐成员查）。 */
    public Map<Long, String> codesById() {
        List<MdmRefCode> all = refCodeRepository.findAll();
        // Sized at twice the row count so the map stays under the default 0.75 load factor without
        // rehashing.
        Map<Long, String> byId = new HashMap<>(all.size() * 2);
        for (MdmRefCode r : all) {
            byId.put(r.getId(), r.getCode());
        }
        return byId;
    }

    /** domain+code → id，没有返回 null（导入容错：本库无该字典项就置空）。 */
    public Long idOf(String domainKey, String code) {
        if (domainKey == null || code == null || code.isBlank()) return null;
        // When several active ids match, the first one in the repository's result order is used.
        return refCodeRepository.findActiveIds(domainKey, code).stream().findFirst().orElse(null);
    }

    /** 从 refCodes 节点取 code，再解析成 id；缺省/未提供返回 fallback。 */
    public Long resolve(JsonNode refCodes, String field, String domainKey, Long fallback) {
        // The fallback applies only when the field is absent or null; a field holding a code
        // unknown to this database resolves to null, not to the fallback.
        if (refCodes == null || !refCodes.isObject() || !refCodes.hasNonNull(field)) return fallback;
        return idOf(domainKey, refCodes.get(field).asText());
    }
}
