/*
 * Brings the dictionary tables in line with the seed file at startup, after the schema migrator
 * has made sure the tables exist. run loads the seed through DictionarySeed and finds or creates
 * each domain by key. It indexes that domain's stored codes by code value, then inserts missing
 * codes and refreshes those whose label or sort order differ. Nothing is deleted: stored domains
 * and codes absent from the seed stay as they are. All of this runs in one transaction.
 */
package com.selrebex.genealogy.offline;

import com.selrebex.genealogy.entity.MdmRefCode;
import com.selrebex.genealogy.entity.MdmRefDomain;
import com.selrebex.genealogy.repository.MdmRefCodeRepository;
import com.selrebex.genealogy.repository.MdmRefDomainRepository;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * 字典播种：启动时按种子文件补齐缺的域和码值，并刷新中文名、排序号有变化的码值。
 */
@Component
@Profile("offline")
@Order(100)   // 迁移（order 50）之后
public class OfflineDictionarySeeder implements ApplicationRunner {

    private static final Logger log = LoggerFactory.getLogger(OfflineDictionarySeeder.class);

    private final MdmRefDomainRepository domainRepository;
    private final MdmRefCodeRepository codeRepository;

    /** 只播内容，不动表结构。 */
    @Transactional
    @Override
    public void run(ApplicationArguments args) {
        // One timestamp serves the whole run, so every row created or touched here shares the same
        // createdAt/updatedAt.
        LocalDateTime now = LocalDateTime.now();
        int domainsAdded = 0;
        int codesAdded = 0;
        int codesUpdated = 0;

        for (DictionarySeed.Domain seed : DictionarySeed.load()) {
            MdmRefDomain domain = domainRepository.findByDomainKey(seed.key()).orElse(null);
            if (domain == null) {
                domain = new MdmRefDomain();
                domain.setDomainKey(seed.key());
                domain.setDomainNameZh(seed.nameZh());
                domain.setActive(1);
                domain.setCreatedAt(now);
                domain.setUpdatedAt(now);
                // The saved instance is kept because its id is needed below to load the domain's
                // codes, and it is linked to the new codes.
                domain = domainRepository.save(domain);
                domainsAdded++;
            } else if (!seed.nameZh().equals(domain.getDomainNameZh())) {
                // There is no save call: the domain was loaded inside this transaction, so JPA
                // writes the change at commit. A rename is not counted in any tally.
                domain.setDomainNameZh(seed.nameZh());
                domain.setUpdatedAt(now);
            }

            // Keyed by code value so each seed code is matched against the stored rows without a
            // query per code.
            Map<String, MdmRefCode> existing = new HashMap<>();
            for (MdmRefCode code : codeRepository.findByDomain_Id(domain.getId())) {
                existing.put(code.getCode(), code);
            }
            for (DictionarySeed.Code seedCode : seed.codes()) {
                MdmRefCode code = existing.get(seedCode.code());
                if (code == null) {
                    code = new MdmRefCode();
                    code.setDomain(domain);
                    code.setCode(seedCode.code());
                    code.setLabelZh(seedCode.labelZh());
                    code.setSortOrder(seedCode.sortOrder());
                    code.setActive(1);
                    code.setCreatedAt(now);
                    code.setUpdatedAt(now);
                    codeRepository.save(code);
                    codesAdded++;
                } else if (needsRefresh(code, seedCode)) {
                    code.setLabelZh(seedCode.labelZh());
                    code.setSortOrder(seedCode.sortOrder());
                    code.setUpdatedAt(now);
                    codesUpdated++;
                }
            }
        }

        // Logs only when something was added or updated, so a restart with an unchanged seed is
        // silent.
        if (domainsAdded + codesAdded + codesUpdated > 0) {
            log.info("字典播种完成：新增域 {}、新增码值 {}、更新码值 {}", domainsAdded, codesAdded, codesUpdated);
        }
    }

    private static boolean needsRefresh(MdmRefCode code, DictionarySeed.Code seed) {
        // If the stored sort order is null, Integer.equals returns false, so a null value is
        // refreshed too; for example, seed sort 3 against a stored 2 or null gives true.
        return !seed.labelZh().equals(code.getLabelZh())
                || !Integer.valueOf(seed.sortOrder()).equals(code.getSortOrder());
    }

    /** 对外提供种子里的域和码值清单。 */
    public static List<DictionarySeed.Domain> seedData() {
        // Rereads the resource on every call rather than reusing what run loaded.
        return DictionarySeed.load();
    }

    public OfflineDictionarySeeder(final MdmRefDomainRepository domainRepository,
                                   final MdmRefCodeRepository codeRepository) {
        this.domainRepository = domainRepository;
        this.codeRepository = codeRepository;
    }

}
