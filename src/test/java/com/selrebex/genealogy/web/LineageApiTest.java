/*
 * Tests lineage create, list, update, reorder and delete, plus per-lineage statistics and Excel
 * export, through HTTP. The add helper turns a node kind into a member request and picks the
 * anchor key, attachment role and gender code from that kind. threeGenerations uses add to build a
 * fixed ten-person tree. The statistics and export tests assert exact numbers and row orders for
 * that tree. counts flattens the statistic fields into one fixed order so a single containsExactly
 * checks all of them.
 */
package com.selrebex.genealogy.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.selrebex.genealogy.ApiTestSupport;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

/** Lineage CRUD and reorder, statistics, Excel export. */
class LineageApiTest extends ApiTestSupport {

    /**
     * add pre-increments this field, so sibling sorts within one test instance run 1, 2, 3 and so
     * on. JUnit creates a new instance per test by default, so the count restarts for each test.
     */
    private int sort;

    /** Adds a member under (tree kinds) or attached to (wife, son-in-law) {@code anchor}; name = surname + given. */
    private long add(long familyId, long lineageId, String kind, long anchor, Integer generation, int living,
                     String name, Object... profileFields) throws Exception {
        // A son-in-law or a wife of a male member is attached to a host; every other kind hangs
        // under a parent.
        boolean sonInLaw = "SON_IN_LAW".equals(kind);
        boolean attached = sonInLaw || "FEMALE_SPOUSE_OF_MALE".equals(kind);
        Map<String, Object> profile = body(profileFields);
        // The first character is the surname and the rest the given name, so 张甲 becomes 张 and 甲.
        // Only one-character surnames split correctly here.
        profile.put("surname", name.substring(0, 1));
        profile.put("givenName", name.substring(1));
        // The gender code is m for SON_IN_LAW and MALE_DING and f for every other kind.
        Map<String, Object> request = body("familyId", familyId, "lineageId", lineageId, "nodeKind", kind,
                "siblingSort", ++sort, "generationNo", generation, "isLiving", living,
                "displaySurname", name.substring(0, 1), "displayGiven", name.substring(1),
                "genderCodeId", codeId("GENDER", sonInLaw || "MALE_DING".equals(kind) ? "m" : "f"), "profile", profile);
        // The anchor goes under attachedToMemberId for attached kinds and under parentMemberId
        // otherwise, never both.
        request.put(attached ? "attachedToMemberId" : "parentMemberId", anchor);
        if (attached) {
            request.put("attachmentRole", sonInLaw ? "SPOUSE_OF_DAUGHTER" : "SPOUSE_OF_MALE");
        }
        return postOk("/api/member", request).path("id").asLong();
    }

    /**
     * Three generations: root (deceased) with wife 王秀 (deceased); sons 甲 (living, intro 生三女) and 乙 (deceased),
     * daughter 戊 with son-in-law 钱适 (适); 甲's wife 李兰, son 丁, daughter 丙 with son-in-law 赵入 (入赘).
     * Spouses carry no generation of their own.
     */
    private long[] threeGenerations(long familyId, long lineageId) throws Exception {
        // The root made with the lineage is generation 1 and counts in the statistics alongside
        // the nine added members.
        long root = rootMemberId(lineageId);
        add(familyId, lineageId, "FEMALE_SPOUSE_OF_MALE", root, null, 0, "王秀");
        long jia = add(familyId, lineageId, "MALE_DING", root, 2, 1, "张甲", "intro", "生子二，生三女");
        add(familyId, lineageId, "MALE_DING", root, 2, 0, "张乙");
        long wu = add(familyId, lineageId, "FEMALE_BIO", root, 2, 1, "张戊");
        add(familyId, lineageId, "FEMALE_SPOUSE_OF_MALE", jia, null, 1, "李兰");
        add(familyId, lineageId, "MALE_DING", jia, 3, 1, "张丁");
        long bing = add(familyId, lineageId, "FEMALE_BIO", jia, 3, 1, "张丙");
        // 赵入 gets the ruzhu match code and 钱适 the fu code. The statistics test relies on this
        // difference when it counts 赵入 as 红丁 and leaves out 钱适.
        add(familyId, lineageId, "SON_IN_LAW", bing, null, 1, "赵入",
                "marriageMatchCodeId", codeId("SPOUSE_MATCH_OF_DAUGHTER", "ruzhu"));
        add(familyId, lineageId, "SON_IN_LAW", wu, null, 1, "钱适",
                "marriageMatchCodeId", codeId("SPOUSE_MATCH_OF_DAUGHTER", "fu"));
        // Index 2 (丙) is what the export test needs to check the son-in-law's host column.
        return new long[] {root, jia, bing};
    }

    /**
     * The order is total, male, female, living, deceased, clan, red ding, matching the tuples
     * asserted below.
     */
    private static List<Integer> counts(JsonNode stats) {
        List<Integer> out = new ArrayList<>();
        for (String f : List.of("totalCount", "maleCount", "femaleCount", "livingCount", "deceasedCount",
                "clanMemberCount", "redDingCount")) {
            out.add(stats.path(f).asInt());
        }
        return out;
    }

    @Test
    void lineagesCreateListDetailUpdateReorderDelete() throws Exception {
        long familyId = createFamily(unique("世系"));
        long first = createLineage(familyId, "长房");
        // The name is sent with surrounding spaces and the list later shows it trimmed. The
        // progenitor 明 lacks the surname and is returned as 张明.
        long second = postOk("/api/lineages", body("familyId", familyId, "lineageName", " 二房 ", "surname", "张",
                "progenitor", "明")).path("id").asLong();
        // A second lineage named 长房 in the same family is refused with 400 and a message.
        assertThat(call(json(post("/api/lineages"), body("familyId", familyId, "lineageName", "长房", "surname", "张",
                "progenitor", "张祖")), 400).path("message").asText()).isEqualTo("该家族下已存在同名世系");

        JsonNode list = getOk("/api/lineages?familyId={f}", familyId);
        assertThat(list.findValuesAsText("lineageName")).containsExactly("长房", "二房");
        JsonNode detail = getOk("/api/lineages/{id}", first);
        assertThat(detail.path("progenitor").asText()).isEqualTo("张始祖");
        assertThat(detail.path("location").asText()).isEqualTo("北京");
        // A progenitor without the surname gets it prefixed; the root ancestor is the lineage's one tree root.
        assertThat(getOk("/api/lineages/{id}", second).path("progenitor").asText()).isEqualTo("张明");
        long root = rootMemberId(first);
        assertThat(getOk("/api/member/{id}", root).path("member").path("generationNo").asInt()).isEqualTo(1);

        JsonNode updated = putOk("/api/lineages/{id}", body("lineageName", "大房", "surname", "张", "progenitor", "张远",
                "hallName", "清河堂"), first);
        assertThat(updated.path("lineageName").asText()).isEqualTo("大房");
        assertThat(updated.path("progenitor").asText()).isEqualTo("张远");
        assertThat(updated.path("hallName").asText()).isEqualTo("清河堂");
        // The update does not send location, and it comes back null, so an update replaces fields
        // rather than merging them.
        assertThat(updated.path("location").isNull()).isTrue();

        // The reorder takes the full list of ids, and the listing then follows that order.
        putOk("/api/families/{f}/lineages/reorder", body("orderedIds", List.of(second, first)), familyId);
        assertThat(getOk("/api/lineages?familyId={f}", familyId).findValuesAsText("lineageName"))
                .containsExactly("二房", "大房");

        createChild(familyId, first, root, "MALE_DING", "甲", 1);
        deleteOk("/api/lineages/{id}", first);
        assertThat(getOk("/api/lineages?familyId={f}", familyId).findValuesAsText("lineageName")).containsExactly("二房");
        assertThat(call(get("/api/lineages/{id}", first), 400).path("message").asText()).isEqualTo("世系不存在");
        // After the lineage with a child is deleted, the family counts one member: the root of the
        // remaining lineage.
        assertThat(getOk("/api/families/{f}", familyId).path("memberCount").asInt()).isEqualTo(1);

        // A new lineage goes after the last one, also when one before it was deleted.
        createLineage(familyId, "三房");
        deleteOk("/api/lineages/{id}", second);
        createLineage(familyId, "四房");
        // The two remaining lineages hold sortOrder 1 and 2 after the deletions.
        assertThat(getOk("/api/lineages?familyId={f}", familyId).findValues("sortOrder"))
                .extracting(JsonNode::asInt).containsExactly(1, 2);
    }

    @Test
    void statisticsCountMenWivesDaughtersAndSonsInLaw() throws Exception {
        long familyId = createFamily(unique("统计"));
        long lineageId = createLineage(familyId, "长房");
        threeGenerations(familyId, lineageId);
        String url = "/api/lineages/{id}/statistics";

        // 10 people: 4 sons of the line, 2 daughters, 2 wives, 2 sons-in-law; the root, his wife and 乙 are deceased.
        // 红丁 = living sons (甲, 丁) + the living uxorilocal son-in-law (赵入), not 钱适.
        JsonNode all = getOk(url, lineageId);
        // Male: root, 甲, 乙, 丁, 赵入, 钱适 = 6. Female: 王秀, 戊, 李兰, 丙 = 4. Living: 10 − 3 = 7. Clan:
        // root, 甲, 乙, 戊, 丁, 丙 = 6. Red ding: 甲, 丁, 赵入 = 3.
        assertThat(counts(all)).containsExactly(10, 6, 4, 7, 3, 6, 3);
        // daughterCount is only computed on request (extra daughters named in intros but not on the tree).
        assertThat(all.path("daughterCount").isNull()).isTrue();
        JsonNode withDaughters = getOk(url + "?includeDaughterCount=true", lineageId);
        // 甲's intro names three daughters, but only 丙 is on the tree under him, which gives 2.
        // These extra daughters raise the total and female counts by 2 and leave the other counts
        // unchanged.
        assertThat(withDaughters.path("daughterCount").asInt()).isEqualTo(2);
        assertThat(counts(withDaughters)).containsExactly(12, 6, 6, 7, 3, 6, 3);

        // Generation 2 only: 甲, 乙, 戊 plus the spouses attached to them (李兰, 钱适) by their host's generation.
        assertThat(counts(getOk(url + "?fromGeneration=2&toGeneration=2", lineageId)))
                .containsExactly(5, 3, 2, 4, 1, 3, 1);
        // From generation 3 on: 丁, 丙 and 丙's attached 赵入. That gives 3 people, 2 male, all living,
        // 2 clan members (丁, 丙) and 2 red ding (丁, 赵入).
        assertThat(counts(getOk(url + "?fromGeneration=3", lineageId))).containsExactly(3, 2, 1, 3, 0, 2, 2);
        // A range whose start is after its end is refused with 400.
        assertThat(call(get(url + "?fromGeneration=3&toGeneration=2", lineageId), 400).path("message").asText())
                .isEqualTo("起始世数不能大于截止世数");
    }

    @Test
    void excelExportNamesTheMembers() throws Exception {
        long familyId = createFamily(unique("导出"));
        long lineageId = createLineage(familyId, "长房");
        long bing = threeGenerations(familyId, lineageId)[2];

        // The response is read raw so that the status, the header and the binary body can all be
        // checked.
        MockHttpServletResponse response = mvc.perform(get("/api/lineages/{id}/export.xlsx", lineageId))
                .andReturn().getResponse();
        assertThat(response.getStatus()).isEqualTo(200);
        assertThat(response.getHeader("Content-Disposition")).contains(".xlsx");
        // POI parses the returned bytes, and try-with-resources closes the workbook.
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray()))) {
            Sheet sheet = wb.getSheetAt(0);
            // Row 0 is a header with the lineage name in column 1 and the member count in column
            // 6. Row 1 holds column titles, and members start at row 2.
            assertThat(sheet.getRow(0).getCell(1).getStringCellValue()).isEqualTo("长房");
            assertThat(sheet.getRow(0).getCell(6).getNumericCellValue()).isEqualTo(10);
            assertThat(sheet.getRow(1).getCell(1).getStringCellValue()).isEqualTo("谱名");
            List<String> names = new ArrayList<>();
            // getLastRowNum is zero-based and inclusive, so this loop reads column 1 of every
            // member row.
            for (int i = 2; i <= sheet.getLastRowNum(); i++) {
                names.add(sheet.getRow(i).getCell(1).getStringCellValue());
            }
            // By generation, each spouse right after the member it is attached to.
            assertThat(names).containsExactly("始祖", "秀", "甲", "兰", "乙", "戊", "适", "丁", "丙", "入");
            Row root = sheet.getRow(2);
            // Columns 22 and 23 list the root's sons and daughters by given name, joined with a
            // slash.
            assertThat(root.getCell(22).getStringCellValue()).isEqualTo("甲/乙");
            assertThat(root.getCell(23).getStringCellValue()).isEqualTo("戊");
            // Row 11 is the tenth member row, which is 赵入, the last name in the list above.
            Row sonInLaw = sheet.getRow(11);
            assertThat(sonInLaw.getCell(2).getStringCellValue()).isEqualTo("女婿");
            assertThat(sonInLaw.getCell(4).getStringCellValue()).isEqualTo("入赘");
            // Column 8 holds the host member's id as text, here 丙's id.
            assertThat(sonInLaw.getCell(8).getStringCellValue()).isEqualTo(String.valueOf(bing));
            // Row 4 is 甲, the third member row, and column 21 carries his intro.
            assertThat(sheet.getRow(4).getCell(21).getStringCellValue()).isEqualTo("生子二，生三女");
        }
    }
}
