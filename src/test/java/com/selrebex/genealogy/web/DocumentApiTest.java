/*
 * Drives the document module end to end through the HTTP API. It covers the per-family catalog and
 * its default directories, which appear on first read, and the create, rename, reorder and delete
 * rules for directories and documents. It also saves and reloads page content with positioned
 * elements, and checks the template endpoint. Every test makes its own family, so positions are
 * predictable: the 14 defaults sit at indexes 0 to 13 and the first user directory lands at 14.
 * directories() re-reads the catalog whenever a test needs the current order or ids.
 */
package com.selrebex.genealogy.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.selrebex.genealogy.ApiTestSupport;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

/** Document catalog, directories, documents, content and the template stub. */
class DocumentApiTest extends ApiTestSupport {

    /**
     * Returns only the directories array of the catalog. Each entry also carries its documents
     * array, which tests index into to check document order.
     */
    private JsonNode directories(long familyId) throws Exception {
        return getOk("/api/families/{id}/documents/catalog", familyId).path("directories");
    }

    /**
     * Collects one field of every node as text, so numeric fields such as id or sortOrder compare
     * as strings, for example "1".
     */
    private static List<String> names(JsonNode nodes, String field) {
        List<String> names = new ArrayList<>();
        nodes.forEach(n -> names.add(n.path(field).asText()));
        return names;
    }

    /** The create endpoints validate the body before the path familyId replaces it, so the body carries it too. */
    private long createDirectory(long familyId, String name) throws Exception {
        return postOk("/api/families/{id}/doc-directories", body("familyId", familyId, "directoryName", name), familyId)
                .path("id").asLong();
    }

    /**
     * The A4 size option sent here is what the new document's single starting page reports back in
     * the content read.
     */
    private long createDocument(long familyId, long directoryId, String name) throws Exception {
        return postOk("/api/families/{id}/documents", body("familyId", familyId, "directoryId", directoryId,
                "documentName", name, "sizeOptionKey", "A4"), familyId).path("id").asLong();
    }

    @Test
    void catalogOfNewFamilyHoldsDefaultDirectoriesOnce() throws Exception {
        long familyId = createFamily(unique("文献"));
        JsonNode first = directories(familyId);
        // The defaults come back in this fixed order, all flagged as system and all empty.
        assertThat(names(first, "directoryName")).containsExactly("序", "源流", "行派", "画像", "村图", "祠堂",
                "坟茔", "谱例", "谱论", "家规祖训", "传记", "艺文", "附录", "后跋");
        assertThat(first).allSatisfy(d -> {
            assertThat(d.path("isSystem").asInt()).isEqualTo(1);
            assertThat(d.path("documents")).isEmpty();
        });
        // The last default, at index 13, has sortOrder 13, so the defaults are numbered from 0 in
        // list order.
        assertThat(first.get(13).path("sortOrder").asInt()).isEqualTo(13);
        // A second read finds the same rows rather than creating the defaults again.
        assertThat(names(directories(familyId), "id")).isEqualTo(names(first, "id"));

        // Parallel first reads of another new family each see the 14 defaults, created once.
        long other = createFamily(unique("文献"));
        // Four concurrent first reads race to create the defaults. Each must still see exactly 14,
        // and the read after shutdown confirms no duplicate set was added.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        // invokeAll blocks until every task ends, so get() only rethrows a failed read and never
        // waits.
        for (Future<JsonNode> read : pool.invokeAll(Collections.<Callable<JsonNode>>nCopies(4, () -> directories(other)))) {
            assertThat(read.get()).hasSize(14);
        }
        pool.shutdown();
        assertThat(directories(other)).hasSize(14);
    }

    @Test
    void directoriesCreateRenameReorderDelete() throws Exception {
        long familyId = createFamily(unique("目录"));
        JsonNode created = postOk("/api/families/{id}/doc-directories",
                body("familyId", familyId, "directoryName", " 家训 "), familyId);
        long dirId = created.path("id").asLong();
        assertThat(created.path("directoryName").asText()).isEqualTo("家训");
        // The name is trimmed. sortOrder 14 follows the defaults at 0 to 13, and a user directory
        // is flagged 0 instead of system.
        assertThat(created.path("sortOrder").asInt()).isEqualTo(14);
        assertThat(created.path("isSystem").asInt()).isZero();
        // A second directory with the same name in the same family is refused with a 400 and this
        // message.
        JsonNode dup = call(json(post("/api/families/{id}/doc-directories", familyId),
                body("familyId", familyId, "directoryName", "家训")), 400);
        assertThat(dup.path("message").asText()).isEqualTo("该家族下已存在同名目录");

        putOk("/api/doc-directories/{id}", body("directoryName", "族规"), dirId);
        // Renaming to the name of a default directory counts as a duplicate too.
        call(json(put("/api/doc-directories/{id}", dirId), body("directoryName", "序")), 400);
        long firstDefault = directories(familyId).get(0).path("id").asLong();
        // orderedIds assigns positions by list index, so dirId gets 0 and the first default gets
        // 1.
        putOk("/api/families/{id}/doc-directories/reorder", body("orderedIds", List.of(dirId, firstDefault)), familyId);
        JsonNode dirs = directories(familyId);
        assertThat(dirs.get(0).path("directoryName").asText()).isEqualTo("族规");
        assertThat(dirs.get(0).path("sortOrder").asInt()).isZero();
        // Unlisted directories keep their old order value: 序 takes 1 beside 源流.
        assertThat(names(dirs, "sortOrder").subList(1, 3)).containsExactly("1", "1");
        // A directory of another family cannot be reordered here.
        long otherDir = directories(createFamily(unique("他族"))).get(0).path("id").asLong();
        // Listing an id from another family rejects the whole reorder with a 400.
        call(json(put("/api/families/{id}/doc-directories/reorder", familyId), body("orderedIds", List.of(otherDir))), 400);

        // A directory holding a document is refused; once empty it is soft-deleted.
        long docId = createDocument(familyId, dirId, "族规一");
        JsonNode refused = call(delete("/api/doc-directories/{id}", dirId), 400);
        assertThat(refused.path("message").asText()).isEqualTo("目录下仍有谱文，请先删除谱文");
        deleteOk("/api/documents/{id}", docId);
        deleteOk("/api/doc-directories/{id}", dirId);
        assertThat(names(directories(familyId), "directoryName")).hasSize(14).doesNotContain("族规");
        // A second delete of the same id is refused once the directory is soft-deleted.
        call(delete("/api/doc-directories/{id}", dirId), 400);
        // The name of a deleted directory is free again.
        createDirectory(familyId, "族规");
    }

    @Test
    void documentsCreateRenameReorderDelete() throws Exception {
        long familyId = createFamily(unique("谱文"));
        long dirId = createDirectory(familyId, "传记二");
        // The padded name is trimmed, as the content read below shows.
        long a = createDocument(familyId, dirId, " 甲传 ");
        long b = createDocument(familyId, dirId, "乙传");
        JsonNode content = getOk("/api/documents/{id}/content", a);
        assertThat(content.path("documentName").asText()).isEqualTo("甲传");
        assertThat(content.path("pages")).hasSize(1);
        assertThat(content.path("pages").get(0).path("sizeOptionKey").asText()).isEqualTo("A4");
        // A document cannot be put into a directory of another family.
        long otherDir = directories(createFamily(unique("他族"))).get(0).path("id").asLong();
        // A directory of another family is refused even though the path and body family agree.
        call(json(post("/api/families/{id}/documents", familyId),
                body("familyId", familyId, "directoryId", otherDir, "documentName", "外")), 400);

        // A blank sizeOptionKey is stored as null, as the check on index 1 shows, while
        // contentNumberStyle is kept as sent.
        putOk("/api/documents/{id}", body("documentName", "甲公传", "sizeOptionKey", " ", "contentNumberStyle", "arabic"), a);
        putOk("/api/doc-directories/{id}/documents/reorder", body("orderedIds", List.of(b, a)), dirId);
        // Index 14 is the one user directory after the 14 defaults.
        JsonNode docs = directories(familyId).get(14).path("documents");
        assertThat(names(docs, "documentName")).containsExactly("乙传", "甲公传");
        assertThat(docs.get(1).path("sizeOptionKey").isNull()).isTrue();
        assertThat(docs.get(1).path("contentNumberStyle").asText()).isEqualTo("arabic");
        // Reordering a document under a directory that does not hold it (the first default) is
        // refused.
        call(json(put("/api/doc-directories/{id}/documents/reorder", directories(familyId).get(0).path("id").asLong()),
                body("orderedIds", List.of(a))), 400);

        deleteOk("/api/documents/{id}", b);
        assertThat(names(directories(familyId).get(14).path("documents"), "id")).containsExactly(String.valueOf(a));
        // Reading content of a deleted document answers 400 with the not-found message.
        assertThat(call(get("/api/documents/{id}/content", b), 400).path("message").asText()).isEqualTo("谱文不存在");
    }

    @Test
    void contentSavesTwoPagesAndReadsThemBack() throws Exception {
        long familyId = createFamily(unique("内容"));
        long docId = createDocument(familyId, createDirectory(familyId, "艺文二"), "祠记");
        long firstPage = getOk("/api/documents/{id}/content", docId).path("pages").get(0).path("id").asLong();
        long assetId = uploadImage(familyId);

        Map<String, Object> image = body("elementType", "image", "zIndex", 1, "xMm", 0, "yMm", 0, "wMm", 50.5,
                "hMm", 60, "rotateDeg", 0, "assetId", assetId);
        Map<String, Object> text = body("elementType", "text", "zIndex", 2, "xMm", 10.25, "yMm", 20, "wMm", 100,
                "hMm", 30, "rotateDeg", 12.5, "writingMode", "vertical-rl",
                "contentJson", "{\"html\":\"<p>族谱序</p>\"}", "styleJson", "{\"fontSize\":14}");
        Map<String, Object> text2 = body("elementType", "text", "zIndex", 0, "xMm", 5, "yMm", 5, "wMm", 40,
                "hMm", 10, "rotateDeg", 0, "contentJson", "{\"html\":\"<p>二</p>\"}");
        // The first page is sent with its existing id and is updated in place. The second has no
        // id and is created. pageIds therefore come back in request order, with the first one
        // unchanged.
        JsonNode saved = putOk("/api/documents/{id}/content", body("canvasZoomPercent", 80, "pages", List.of(
                body("id", firstPage, "pageIndex", 0, "pageTitle", "首页", "pageSettingsJson", "{\"bg\":\"white\"}",
                        "elements", List.of(image, text)),
                body("pageIndex", 1, "pageTitle", "次页", "sizeOptionKey", "A5", "elements", List.of(text2)))), docId);
        assertThat(saved.path("pageIds")).hasSize(2);
        assertThat(saved.path("pageIds").get(0).asLong()).isEqualTo(firstPage);

        JsonNode content = getOk("/api/documents/{id}/content", docId);
        assertThat(content.path("canvasZoomPercent").asInt()).isEqualTo(80);
        JsonNode pages = content.path("pages");
        assertThat(names(pages, "id")).containsExactly(String.valueOf(firstPage), saved.path("pageIds").get(1).asText());
        assertThat(names(pages, "pageTitle")).containsExactly("首页", "次页");
        // The document-level zoom is merged into the first page's settings JSON after the keys
        // that were sent, which gives this exact string.
        assertThat(pages.get(0).path("pageSettingsJson").asText()).isEqualTo("{\"bg\":\"white\",\"canvasZoomPercent\":80}");
        assertThat(pages.get(1).path("sizeOptionKey").asText()).isEqualTo("A5");
        assertElements(pages.get(0).path("elements"), List.of(image, text));
        assertElements(pages.get(1).path("elements"), List.of(text2));

        // Closing the edit session succeeds for an existing document and answers 400 for id 0.
        ok(post("/api/documents/{id}/content/edit-session/close", docId));
        call(post("/api/documents/{id}/content/edit-session/close", 0), 400);
    }

    /**
     * Compares only the keys that were sent. Numbers are compared by decimal value and everything
     * else by text, so extra response fields are ignored.
     */
    private void assertElements(JsonNode actual, List<Map<String, Object>> expected) {
        assertThat(actual).hasSize(expected.size());
        for (int i = 0; i < expected.size(); i++) {
            JsonNode el = actual.get(i);
            expected.get(i).forEach((key, value) -> {
                if (value instanceof Number n) {
                    // isEqualByComparingTo ignores scale, so 60 sent and 60.00 returned match, as
                    // do 50.5 and 50.50.
                    assertThat(el.path(key).decimalValue()).as(key).isEqualByComparingTo(String.valueOf(n));
                } else {
                    // JSON strings such as contentJson must come back verbatim, character for
                    // character.
                    assertThat(el.path(key).asText()).as(key).isEqualTo(value);
                }
            });
        }
    }

    private long uploadImage(long familyId) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encodes a 4×4 all-black RGB image as PNG in memory, giving the upload a real image
        // payload.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        // Uploads with category "document" and returns the assetId that the image element refers
        // to.
        return ok(multipart("/api/assets/upload").file(new MockMultipartFile("file", "a.png", "image/png",
                png.toByteArray())).param("familyId", String.valueOf(familyId)).param("category", "document"))
                .path("assetId").asLong();
    }

    @Test
    void applyTemplateChecksPageThenAnswersNotImplemented() throws Exception {
        long familyId = createFamily(unique("模板"));
        long docId = createDocument(familyId, createDirectory(familyId, "附录二"), "模板页");
        long pageId = getOk("/api/documents/{id}/content", docId).path("pages").get(0).path("id").asLong();
        // An unknown page id is refused with the page-not-found message. An existing page passes
        // that check and gets 501, with code 501 in the body as well.
        JsonNode unknown = call(json(post("/api/doc/page/{id}/apply-template", 0), body("templateId", 1)), 400);
        assertThat(unknown.path("message").asText()).isEqualTo("页面不存在");
        JsonNode stub = call(json(post("/api/doc/page/{id}/apply-template", pageId), body("templateId", 1)), 501);
        assertThat(stub.path("code").asInt()).isEqualTo(501);
    }
}
