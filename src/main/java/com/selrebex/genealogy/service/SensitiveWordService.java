/*
 * Screens text against a word list. The list is loaded lazily from a classpath resource on first
 * use, and each entry is normalized the same way as the input. findHit returns the first listed
 * word contained in the normalized text. All callers share the cached list through a volatile
 * field.
 */
package com.selrebex.genealogy.service;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;

/**
 * 敏感词库匹配。
 * <p>忽略空白/常见标点后做子串匹配（"赌 博"也命中）。词库从类路径资源加载。</p>
 */
@Service
public class SensitiveWordService {

    private static final Logger log = LoggerFactory.getLogger(SensitiveWordService.class);
    private static final String RESOURCE = "static/assets/data/sensitive-words.txt";

    private volatile List<String> words;

    /**
     * @return 命中的词；未命中（或词库为空）返回 {@code null}。
     */
    public String findHit(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        String normalized = normalize(text);
        for (String w : words()) {
            // Matching is by substring, so a short word also hits inside longer text, and list
            // order decides which hit is returned.
            if (normalized.contains(w)) {
                return w;
            }
        }
        return null;
    }

    /** 去掉空白与常见标点，小写化，使绕写（"赌 博""赌-博"）也能命中。 */
    private static String normalize(String text) {
        // The regex removes runs of whitespace and the listed ASCII and full-width punctuation.
        // Letters are then lowercased with the default locale.
        return text.replaceAll("[\\s\\-_.,，。、*#@~!！?？/\\\\|]+", "").toLowerCase();
    }

    private List<String> words() {
        // The volatile read skips locking once the list is loaded. The second check inside the
        // lock stops concurrent first callers from loading it twice.
        List<String> cached = words;
        if (cached != null) {
            return cached;
        }
        synchronized (this) {
            if (words != null) {
                return words;
            }
            List<String> loaded = new ArrayList<>();
            try {
                ClassPathResource resource = new ClassPathResource(RESOURCE);
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(resource.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        String w = line.trim();
                        // Blank lines and lines starting with # are skipped. Entries are
                        // normalized so they compare against normalized text.
                        if (!w.isEmpty() && !w.startsWith("#")) {
                            loaded.add(normalize(w));
                        }
                    }
                }
            } catch (Exception e) {
                // 词库加载失败时按空词库放行，由人工审核兜底
                log.warn("敏感词库加载失败，按空词库放行（人工审核兜底）: {}", e.getMessage());
            }
            // An immutable copy is stored even when loading failed, so an empty list stays cached
            // and the resource is not read again.
            words = List.copyOf(loaded);
            return words;
        }
    }
}
