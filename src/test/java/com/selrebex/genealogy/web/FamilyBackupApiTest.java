/*
 * Checks the family backup round trip. A family with two lineages, members, profile links,
 * generation names, marriage defaults, an image-library image and a two-page document is exported,
 * imported under another name, and compared with the original. snapshot reads a family back
 * through the public API, and normalize then replaces every numeric id with a label by kind and
 * order of first appearance and inlines asset files. Two families built from different inserts
 * therefore compare equal exactly when their structure and content match. The second test covers
 * name conflicts and refused files, and checks that nothing is left behind.
 */
package com.selrebex.genealogy.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.selrebex.genealogy.ApiTestSupport;
import com.selrebex.genealogy.service.backup.FamilyBackupFormat;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Family backup export and import: round trip, name conflict, refused files. */
class FamilyBackupApiTest extends ApiTestSupport {

    /** Id kinds by key; "id" takes the kind of the list or object it sits in. */
    private static final Map<String, String> KINDS = Arrays.stream(("lineageId:L familyId:F directoryId:D row:F "
            + "generationNames:GN lineages:L trees:M member:M directories:D documents:Doc contents:Doc pages:P "
            + "elements:E groups:G images:A").split(" ")).collect(Collectors.toMap(s -> s.split(":")[0], s -> s.split(":")[1]));

    @Test
    void exportAndImportRebuildTheFamily() throws Exception {
        String name = unique("备份");
        long familyId = buildFamily(name);
        // Only the source field of the download-info endpoint is checked. The backup bytes
        // themselves come from the export endpoint.
        assertThat(getOk("/api/families/{id}/backup-download", familyId).path("source").asText()).isEqualTo("cvm");
        byte[] backup = export(familyId);
        JsonNode original = snapshot(familyId);

        String copyName = unique("导入");
        // Imports under an explicit new name. The response is the new family's list row.
        JsonNode row = ok(importRequest(backup, copyName));
        assertThat(row.path("familyName").asText()).isEqualTo(copyName);
        // 8 members: root, wife, son, daughter, son-in-law and grandson in the first lineage, plus
        // root and child in the second.
        assertThat(row.path("memberCount").asInt()).isEqualTo(8);
        assertThat(row.path("lineageCount").asInt()).isEqualTo(2);
        assertThat(row.path("visibility").asText()).isEqualTo("private");
        // snapshot drops familyName, so the differently named copy can still equal the original.
        assertThat(snapshot(row.path("id").asLong())).isEqualTo(original);

        // Without familyName the backup's own name is used, once the original no longer holds it.
        putOk("/api/families/{id}", body("familyName", name + "旧", "familySurname", "张", "ancestor", "张始祖"), familyId);
        // With no name given, the backup's own name is used. While the original still held it, the
        // import would conflict, as the next test shows.
        JsonNode second = ok(importRequest(backup, null));
        assertThat(second.path("familyName").asText()).isEqualTo(name);
        assertThat(snapshot(second.path("id").asLong())).isEqualTo(original);
    }

    @Test
    void nameConflictAndForeignFilesLeaveNoFamily() throws Exception {
        String name = unique("冲突");
        byte[] backup = export(createFamily(name));
        // A name conflict answers 409 with body code 40901, and only the original family holds the
        // name afterwards.
        JsonNode conflict = call(importRequest(backup, null), 409);
        assertThat(conflict.path("code").asInt()).isEqualTo(40901);
        assertThat(familiesNamed(name)).isEqualTo(1);

        // Not sealed at all, or sealed but not a family backup: 400 and nothing written.
        String refused = unique("拒绝");
        // Image bytes are refused with a 400 and a non-blank message before anything is written.
        assertThat(call(importRequest(AssetApiTest.png(4, 4), refused), 400).path("message").asText()).isNotBlank();
        // Builds a zip whose only entry is a manifest declaring another format.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("manifest.json"));
            out.write("{\"format\":\"other\"}".getBytes());
        }
        // The sealed zip gets past the container check, so the 400 has to come from the manifest
        // content.
        call(importRequest(FamilyBackupFormat.seal(zip.toByteArray()), refused), 400);
        // No family was created under the refused name by either attempt.
        assertThat(familiesNamed(refused)).isZero();
    }

    /** Two lineages; root, wife, son (avatar, mother), daughter, son-in-law, grandson; generation names;
     *  an image-library image placed on a two-page document; marriage defaults. */
    private long buildFamily(String name) throws Exception {
        long familyId = createFamily(name);
        // Generation g takes the g-th character of each string, so g=2 yields 武 as the inner name
        // and 义 as the outer one.
        for (int g = 1; g <= 3; g++) {
            postOk("/api/families/{id}/generation-names", body("generationNo", g, "nameValue", "文武成".substring(g - 1, g),
                    "outerNameValue", "仁义礼".substring(g - 1, g)), familyId);
        }
        putOk("/api/families/{id}/marriage-defaults", body("wifeDefaultMarriageMatchCodeId",
                codeId("SPOUSE_MATCH_OF_MALE", "pei"), "sonInLawDefaultMarriageMatchCodeId",
                codeId("SPOUSE_MATCH_OF_DAUGHTER", "zhaoxu")), familyId);
        long lineageId = createLineage(familyId, "长房");
        long root = rootMemberId(lineageId);
        long wife = createSpouse(familyId, lineageId, root, "FEMALE_SPOUSE_OF_MALE", "李", "氏");
        long son = createChild(familyId, lineageId, root, "MALE_DING", "一", 1);
        long daughter = createChild(familyId, lineageId, root, "FEMALE_BIO", "二", 2);
        createSpouse(familyId, lineageId, daughter, "SON_IN_LAW", "王", "婿");
        createChild(familyId, lineageId, son, "MALE_DING", "孙", 1);
        long other = createLineage(familyId, "二房");
        createChild(familyId, other, rootMemberId(other), "MALE_DING", "乙", 1);

        long avatar = ok(multipart("/api/assets/upload").file(new MockMultipartFile("file", "a.png", "image/png",
                AssetApiTest.png(30, 20))).param("familyId", String.valueOf(familyId))).path("assetId").asLong();
        // profilePartial with updateMotherMemberId links the son's mother to the wife, and the
        // read that follows confirms the link.
        putOk("/api/member/{id}", body("familyId", familyId, "lineageId", lineageId, "nodeKind", "MALE_DING",
                "parentMemberId", root, "siblingSort", 1, "isLiving", 1, "displaySurname", "张", "displayGiven", "一",
                "genderCodeId", codeId("GENDER", "m"), "profilePartial", true, "profile", body("avatarAssetId", avatar,
                        "motherMemberId", wife, "updateMotherMemberId", true, "zi", "子一",
                        "maritalCodeId", codeId("MARITAL_MALE_DING", "married"))), son);
        assertThat(getOk("/api/member/{id}", son).path("profile").path("motherMemberId").asLong()).isEqualTo(wife);

        String lib = "/api/families/" + familyId + "/image-library";
        // A group is created, then an image is uploaded into it with family scope. The image
        // element below refers to the returned image id.
        long group = postOk(lib + "/groups", body("name", "老照片")).path("id").asLong();
        long image = ok(multipart(lib + "/upload").file(new MockMultipartFile("file", "p.png", "image/png",
                AssetApiTest.png(16, 16))).param("scope", "family").param("groupId", String.valueOf(group)))
                .path("id").asLong();
        long dir = postOk("/api/families/{f}/doc-directories", body("familyId", familyId, "directoryName", "卷一"),
                familyId).path("id").asLong();
        long doc = postOk("/api/families/{f}/documents", body("familyId", familyId, "directoryId", dir,
                "documentName", "序"), familyId).path("id").asLong();
        // Both pages are sent without ids, so both are created. The first holds one text and one
        // image element.
        putOk("/api/documents/{id}/content", body("pages", List.of(
                body("pageIndex", 0, "pageTitle", "一", "pageSettingsJson", "{\"a\":1}", "elements", List.of(
                        element("text", 1, "contentJson", "{\"text\":\"序文\"}", "writingMode", "vertical-rl"),
                        element("image", 2, "assetId", image))),
                body("pageIndex", 1, "pageTitle", "二", "elements", List.of(
                        element("text", 1, "contentJson", "{\"text\":\"次页\"}", "styleJson", "{\"fontSize\":12}"))))),
                doc);
        return familyId;
    }

    /**
     * Gives every element the same geometry. body(more) turns the trailing key/value pairs into a
     * map that extends or overrides those defaults.
     */
    private static Map<String, Object> element(String type, int z, Object... more) {
        Map<String, Object> e = body("elementType", type, "zIndex", z, "xMm", 10, "yMm", 20.5, "wMm", 30, "hMm", 40,
                "rotateDeg", 0);
        e.putAll(body(more));
        return e;
    }

    /** Everything the family shows through the API, ids renamed by kind and first appearance, files inlined. */
    private JsonNode snapshot(long familyId) throws Exception {
        ObjectNode all = mapper.createObjectNode();
        // The family's own row is picked from the full list by id.
        for (JsonNode f : getOk("/api/families")) {
            if (f.path("id").asLong() == familyId) {
                all.set("row", f);
            }
        }
        all.set("generationNames", getOk("/api/families/{id}/generation-names", familyId));
        JsonNode lineages = getOk("/api/lineages?familyId={id}", familyId);
        all.set("lineages", lineages);
        ArrayNode trees = all.putArray("trees");
        ArrayNode members = all.putArray("members");
        // For each lineage, the tree is read and then each member's detail in tree order, so
        // member labels follow tree order.
        for (JsonNode lineage : lineages) {
            JsonNode tree = getOk("/api/tree?lineageId={id}", lineage.path("id").asLong());
            trees.add(tree);
            for (JsonNode node : tree) {
                members.add(getOk("/api/member/{id}", node.path("id").asLong()));
            }
        }
        JsonNode catalog = getOk("/api/families/{id}/documents/catalog", familyId);
        all.set("catalog", catalog);
        ArrayNode contents = all.putArray("contents");
        // findValues gathers every documents array in the catalog, one per directory.
        for (JsonNode doc : catalog.findValues("documents")) {
            for (JsonNode d : doc) {
                contents.add(getOk("/api/documents/{id}/content", d.path("id").asLong()));
            }
        }
        all.set("library", getOk("/api/families/{id}/image-library/family", familyId));
        // Starts with kind F, so top-level ids count as family ids. One shared map keeps labels
        // consistent across the whole snapshot.
        return normalize(all, "F", new HashMap<>());
    }

    /**
     * Works recursively: arrays element by element, scalars unchanged, and objects key by key with
     * the id kind taken from context.
     */
    private JsonNode normalize(JsonNode node, String idKind, Map<String, Map<Long, Integer>> ids) throws Exception {
        if (node.isArray()) {
            ArrayNode out = mapper.createArrayNode();
            for (JsonNode n : node) {
                out.add(normalize(n, idKind, ids));
            }
            return out;
        }
        if (!node.isObject()) {
            return node;
        }
        ObjectNode out = mapper.createObjectNode();
        for (Map.Entry<String, JsonNode> e : node.properties()) {
            String key = e.getKey();
            JsonNode value = e.getValue();
            // "id" takes the kind of the enclosing context. Keys ending in MemberId give M, and
            // keys ending in ssetId (assetId, avatarAssetId) give A. Other keys use KINDS, for
            // example lineageId gives L.
            String kind = key.equals("id") ? idKind : key.endsWith("MemberId") ? "M"
                    : key.endsWith("ssetId") ? "A" : KINDS.get(key);
            // familyName is dropped everywhere because the imported copy carries a different name.
            if (key.equals("familyName")) {
                continue;
            } else if (kind != null && value.isNumber()) {
                Map<Long, Integer> seen = ids.computeIfAbsent(kind, k -> new HashMap<>());
                // The label is the kind plus the order of first sight. The first distinct member
                // id becomes M0 and the next M1, and a repeat reuses its label. size() is read
                // before the new entry is inserted.
                out.put(key, kind + seen.computeIfAbsent(value.asLong(), k -> seen.size()));
            } else if (value.isTextual() && value.asText().matches("/api/assets/\\d+/file")) {
                MockHttpServletResponse file = mvc.perform(get(value.asText())).andReturn().getResponse();
                assertThat(file.getStatus()).isEqualTo(200);
                out.put(key, Base64.getEncoder().encodeToString(file.getContentAsByteArray()));
            } else {
                // A nested value switches to the kind its key has in KINDS, for example ids under
                // "pages" become P. Otherwise it keeps the current kind.
                out.set(key, normalize(value, KINDS.getOrDefault(key, idKind), ids));
            }
        }
        return out;
    }

    /**
     * Returns the raw export bytes after checking for status 200.
     */
    private byte[] export(long familyId) throws Exception {
        MockHttpServletResponse response = mvc.perform(get("/api/families/{id}/export.zyfam", familyId))
                .andReturn().getResponse();
        assertThat(response.getStatus()).isEqualTo(200);
        return response.getContentAsByteArray();
    }

    private MockHttpServletRequestBuilder importRequest(byte[] file, String familyName) {
        // The part has no content type. The familyName parameter is added only when one is given.
        var request = multipart("/api/families/import").file(new MockMultipartFile("file", "b.zyfam", null, file));
        return familyName == null ? request : request.param("familyName", familyName);
    }

    private int familiesNamed(String name) throws Exception {
        // Counts exact name matches among the caller's families.
        return getOk("/api/families").findValuesAsText("familyName").stream().filter(name::equals).toList().size();
    }
}
