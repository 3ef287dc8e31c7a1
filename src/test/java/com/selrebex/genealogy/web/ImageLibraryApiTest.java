/*
 * Exercises a family's image library and the system image catalogue through HTTP requests. The
 * first test is one ordered scenario, and each step depends on the state the earlier steps leave
 * behind. It creates a group and uploads twice under one file name, then renames, moves, migrates
 * to the global library and back, places an image on a document page, and finally deletes images
 * and the group. The second test resolves one catalogue key and compares the served bytes with a
 * classpath file. The upload helper posts the 20×20 PNG from AssetApiTest into a family group.
 */
package com.selrebex.genealogy.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.selrebex.genealogy.ApiTestSupport;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.mock.web.MockMultipartFile;

/** The image library and the system image catalogue. */
class ImageLibraryApiTest extends ApiTestSupport {

    @Test
    void groupsUploadRenameMoveMigrateUsageDelete() throws Exception {
        long familyId = createFamily(unique("图库"));
        String lib = "/api/families/" + familyId + "/image-library";
        assertThat(getOk(lib + "/permissions").path("canEditFamilyImages").asBoolean()).isTrue();
        // The first listed group is taken as the default group. Later assertions index groups by
        // position, with the default group at 0 and the created group at 1.
        long defaultGroup = getOk(lib + "/family").path("groups").get(0).path("id").asLong();
        long group = postOk(lib + "/groups", body("name", "老照片")).path("id").asLong();

        long a = upload(lib, group, "p.png");
        // This upload reuses the name p.png in the same group. The expected p_copy.png shows that
        // a name clash gets a suffix instead of being refused.
        JsonNode second = ok(multipart(lib + "/upload").file(new MockMultipartFile("file", "p.png", "image/png",
                AssetApiTest.png(20, 20))).param("scope", "family").param("groupId", String.valueOf(group)));
        assertThat(second.path("name").asText()).isEqualTo("p_copy.png");
        long b = second.path("id").asLong();

        assertThat(putOk(lib + "/assets/{id}/name", body("name", "祠堂"), a).path("name").asText()).isEqualTo("祠堂");
        putOk(lib + "/assets/{id}/move", body("targetGroupId", defaultGroup), a);
        // After the move, the default group holds only the renamed image and the created group
        // only the copy.
        JsonNode groups = getOk(lib + "/family").path("groups");
        assertThat(groups.get(0).path("images").findValuesAsText("name")).containsExactly("祠堂");
        assertThat(groups.get(1).path("images").findValuesAsText("name")).containsExactly("p_copy.png");

        // Migration keeps the asset id, so the global listing serves the same /api/assets/{a}/file
        // URL and records the source family as originFamilyId.
        JsonNode migrated = ok(post(lib + "/assets/{id}/migrate-to-global", a));
        assertThat(migrated.path("originFamilyId").asLong()).isEqualTo(familyId);
        assertThat(getOk(lib + "/global").findValuesAsText("url")).contains("/api/assets/" + a + "/file");
        assertThat(getOk(lib + "/family").findValuesAsText("name")).doesNotContain("祠堂");
        postOk(lib + "/assets/{id}/migrate-to-family", body("targetGroupId", group), a);
        // Moving back into the created group puts the renamed image ahead of the copy.
        assertThat(getOk(lib + "/family").path("groups").get(1).path("images").findValuesAsText("name"))
                .containsExactly("祠堂", "p_copy.png");

        // An image placed on a document page is in use and cannot be deleted.
        long dirId = postOk("/api/families/{f}/doc-directories", body("familyId", familyId, "directoryName", "卷一"),
                familyId).path("id").asLong();
        long docId = postOk("/api/families/{f}/documents", body("familyId", familyId, "directoryId", dirId,
                "documentName", "序"), familyId).path("id").asLong();
        // Page 0 gets one image element referring to asset a. That reference is what makes usage
        // report inUse and makes the library delete answer 400.
        putOk("/api/documents/{id}/content", body("pages", List.of(body("pageIndex", 0, "elements", List.of(
                body("elementType", "image", "zIndex", 1, "xMm", 1, "yMm", 1, "wMm", 10, "hMm", 10, "assetId", a))))), docId);
        JsonNode usage = getOk("/api/assets/{id}/usage", a);
        assertThat(usage.path("inUse").asBoolean()).isTrue();
        assertThat(usage.path("refs").get(0).path("documentTitle").asText()).isEqualTo("序");
        call(delete(lib + "/assets/{id}", a), 400);

        // b was never placed on a page, so it is unused and can be deleted. Its file is no longer
        // served afterwards.
        assertThat(getOk("/api/assets/{id}/usage", b).path("inUse").asBoolean()).isFalse();
        deleteOk(lib + "/assets/{id}", b);
        call(get("/api/assets/{id}/file", b), 400);
        // Deleting a group moves its images to the default group.
        deleteOk(lib + "/groups/{id}", group);
        // b is already gone, so the only image left to move into the default group is the renamed
        // one.
        assertThat(getOk(lib + "/family").path("groups").get(0).path("images").findValuesAsText("name"))
                .containsExactly("祠堂");
    }

    @Test
    void systemCatalogServesPlaceholders() throws Exception {
        JsonNode catalog = getOk("/api/image-library/system");
        // findValuesAsText searches every depth, so the keys may sit inside nested groups of the
        // catalogue.
        assertThat(catalog.findValuesAsText("key")).contains("placeholder", "placeholder-white", "clear", "placeholder-clear");

        JsonNode item = getOk("/api/image-library/system/{key}", "placeholder-clear");
        assertThat(catalog.findValuesAsText("url")).contains(item.path("url").asText());
        // The file is fetched without a status check. A byte-for-byte match with blank-clear.png
        // ties the key placeholder-clear to that resource.
        byte[] served = mvc.perform(get(item.path("url").asText())).andReturn().getResponse().getContentAsByteArray();
        assertThat(served).isEqualTo(
                new ClassPathResource("static/assets/system-images/blank-clear.png").getContentAsByteArray());
        call(get("/api/image-library/system/{key}", "no-such-key"), 400);
    }

    /**
     * Returns the new asset id; scope family together with groupId puts the file into that group.
     */
    private long upload(String lib, long groupId, String name) throws Exception {
        return ok(multipart(lib + "/upload").file(new MockMultipartFile("file", name, "image/png", AssetApiTest.png(20, 20)))
                .param("scope", "family").param("groupId", String.valueOf(groupId))).path("id").asLong();
    }
}
