/*
 * Reads the tab-separated seed resource from the classpath into an immutable list of domains, each
 * holding its codes in file order. load() walks the file once. It records each domain key's name
 * and appends that key's codes, using two insertion-ordered maps, then joins the two maps into
 * Domain records. Nothing is kept between calls, so every call rereads the resource.
 */
package com.selrebex.genealogy.offline;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 字典种子：每行五列——域键 / 域中文名 / 码值 / 码值中文名 / 排序号，以 Tab 分隔。
 *
 * <p>本类只负责一件事：把 {@code /dict-seed.tsv} 变成内存结构。
 */
public final class DictionarySeed {

    /**
     * The leading slash makes getResourceAsStream look this path up from the classpath root rather
     * than from this class's package.
     */
    private static final String RESOURCE = "/dict-seed.tsv";

    /** 一个域 + 它下面的码值们 */
    public record Domain(String key, String nameZh, List<Code> codes) {}

    /** 一个码值。 */
    public record Code(String code, String labelZh, int sortOrder) {}

    private DictionarySeed() {}

    /** 读取种子文件；文件缺失或格式不对就抛异常。 */
    public static List<Domain> load() {
        // LinkedHashMap 保留文件里的顺序。
        Map<String, String> names = new LinkedHashMap<>();
        Map<String, List<Code>> codes = new LinkedHashMap<>();

        try (InputStream in = DictionarySeed.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("字典种子文件缺失：" + RESOURCE);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            // Blank and comment lines are counted too, so the number in an error message matches
            // the line in the file.
            int lineNo = 0;
            while ((line = reader.readLine()) != null) {
                lineNo++;
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                // split drops trailing empty strings, so a row whose last column is empty yields
                // four parts and fails the check below.
                String[] parts = line.split("\t");
                if (parts.length != 5) {
                    throw new IllegalStateException(
                            RESOURCE + " 第 " + lineNo + " 行应有 5 列，实为 " + parts.length + "：" + line);
                }
                String domainKey = parts[0];
                // The first row of a domain fixes its name; a later row with another name for the
                // same key is ignored.
                names.putIfAbsent(domainKey, parts[1]);
                codes.computeIfAbsent(domainKey, k -> new ArrayList<>())
                        .add(new Code(parts[2], parts[3], Integer.parseInt(parts[4])));
            }
        } catch (IOException e) {
            throw new UncheckedIOException("读取字典种子失败", e);
        }

        List<Domain> domains = new ArrayList<>(names.size());
        names.forEach((key, name) -> domains.add(new Domain(key, name, List.copyOf(codes.get(key)))));
        return List.copyOf(domains);
    }
}
