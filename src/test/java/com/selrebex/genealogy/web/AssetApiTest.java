/*
 * Uploads PNGs through the asset API and checks both the HTTP replies and the files under
 * DATA_DIR/assets. stored finds files by their exact bytes, which works because png starts each
 * image from a random colour. It covers serving headers, thumbnail size, refusals of empty or
 * non-image uploads, and deletion. An asset referenced as a member avatar survives delete until
 * the avatar is replaced. Deleting a family removes its uploads, its image-library files and its
 * thumbnails.
 */
package com.selrebex.genealogy.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.selrebex.genealogy.ApiTestSupport;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;

/** Asset files: upload, serve, thumbnail, delete; the avatar reference rule; family delete removes files. */
class AssetApiTest extends ApiTestSupport {

    @Test
    void uploadServeThumbAndDelete() throws Exception {
        long familyId = createFamily(unique("资源"));
        byte[] png = png(200, 120);
        long id = upload(familyId, "a.png", png);
        // Exactly one file on disk holds the uploaded bytes.
        assertThat(stored(png)).hasSize(1);

        MockHttpServletResponse file = mvc.perform(get("/api/assets/{id}/file", id)).andReturn().getResponse();
        assertThat(file.getContentAsByteArray()).isEqualTo(png);
        assertThat(file.getContentType()).isEqualTo("image/png");
        // Files are served as long-cached, immutable and with sniffing disabled.
        assertThat(file.getHeader("Cache-Control")).contains("max-age=31536000", "immutable");
        assertThat(file.getHeader("X-Content-Type-Options")).isEqualTo("nosniff");

        MockHttpServletResponse thumb = mvc.perform(get("/api/assets/{id}/thumb?max=64", id)).andReturn().getResponse();
        BufferedImage small = ImageIO.read(new ByteArrayInputStream(thumb.getContentAsByteArray()));
        // For the 200x120 source, max=64 caps the longer side, so the width becomes 64 and the
        // height shrinks in proportion.
        assertThat(Math.max(small.getWidth(), small.getHeight())).isEqualTo(64);
        assertThat(thumb.getHeader("X-Content-Type-Options")).isEqualTo("nosniff");

        // An empty file or a non-image is refused.
        call(multipart("/api/assets/upload").file(new MockMultipartFile("file", "e.png", "image/png", new byte[0]))
                .param("familyId", String.valueOf(familyId)), 400);
        call(multipart("/api/assets/upload").file(new MockMultipartFile("file", "x.txt", "text/plain", "hi".getBytes()))
                .param("familyId", String.valueOf(familyId)), 400);

        deleteOk("/api/assets/{id}", id);
        // Once the asset is deleted, its file URL answers 400 and its bytes are gone from disk.
        call(get("/api/assets/{id}/file", id), 400);
        assertThat(stored(png)).isEmpty();
    }

    @Test
    void avatarKeepsAssetAndReplacedAvatarIsRemoved() throws Exception {
        long familyId = createFamily(unique("头像"));
        long lineageId = createLineage(familyId, "长房");
        long root = rootMemberId(lineageId);
        byte[] first = png(40, 40);
        long a = upload(familyId, "a.png", first);
        // The member's profile points its avatarAssetId at asset a, and the member reply turns
        // that into the file URL.
        long memberId = postOk("/api/member", member(familyId, lineageId, root, a)).path("id").asLong();
        assertThat(getOk("/api/member/{id}", memberId).toString()).contains("\"avatarUrl\":\"/api/assets/" + a + "/file\"");

        // Still referenced by the avatar: delete leaves it.
        deleteOk("/api/assets/{id}", a);
        // deleteOk succeeds, yet the file is still served because the avatar references it.
        assertThat(fileStatus(a)).isEqualTo(200);

        long b = upload(familyId, "b.png", png(40, 40));
        // Replacing the avatar with b drops the last reference to a, so a is removed from both the
        // API and the disk.
        ok(json(put("/api/member/{id}", memberId), member(familyId, lineageId, root, b)));
        assertThat(getOk("/api/member/{id}", memberId).toString()).contains("/api/assets/" + b + "/file");
        assertThat(fileStatus(a)).isEqualTo(400);
        assertThat(stored(first)).isEmpty();
    }

    @Test
    void familyDeleteRemovesItsFiles() throws Exception {
        long familyId = createFamily(unique("删族"));
        byte[] avatar = png(100, 100);
        byte[] image = png(30, 30);
        long a = upload(familyId, "a.png", avatar);
        // Requesting a thumbnail once writes it under assets/thumbs, so the family delete has a
        // thumbnail to remove.
        mvc.perform(get("/api/assets/{id}/thumb?max=32", a));
        // The image-library upload needs a group id, so the first group of the family scope is
        // used.
        long groupId = getOk("/api/families/{f}/image-library/family", familyId).path("groups").get(0).path("id").asLong();
        ok(multipart("/api/families/{f}/image-library/upload", familyId)
                .file(new MockMultipartFile("file", "b.png", "image/png", image))
                .param("scope", "family").param("groupId", String.valueOf(groupId)));
        assertThat(Files.exists(DATA_DIR.resolve("assets/thumbs/" + a))).isTrue();
        assertThat(stored(avatar)).hasSize(1);
        assertThat(stored(image)).hasSize(1);

        // Deleting the family removes the plain upload, the library image and the cached
        // thumbnail.
        deleteOk("/api/families/{id}", familyId);
        assertThat(stored(avatar)).isEmpty();
        assertThat(stored(image)).isEmpty();
        assertThat(Files.exists(DATA_DIR.resolve("assets/thumbs/" + a))).isFalse();
    }

    /**
     * Returns the assetId from the upload reply; ok has already asserted success.
     */
    private long upload(long familyId, String name, byte[] bytes) throws Exception {
        return ok(multipart("/api/assets/upload").file(new MockMultipartFile("file", name, "image/png", bytes))
                .param("familyId", String.valueOf(familyId))).path("assetId").asLong();
    }

    /**
     * Returns the raw status without asserting it, so callers can expect either 200 or 400.
     */
    private int fileStatus(long id) throws Exception {
        return mvc.perform(get("/api/assets/{id}/file", id)).andReturn().getResponse().getStatus();
    }

    /**
     * Builds a living male member under the root, with the avatar given in the nested profile. The
     * gender id is looked up by its code.
     */
    private Map<String, Object> member(long familyId, long lineageId, long parentId, long avatarId) throws Exception {
        return body("familyId", familyId, "lineageId", lineageId, "nodeKind", "MALE_DING", "parentMemberId", parentId,
                "siblingSort", 1, "isLiving", 1, "displaySurname", "张", "displayGiven", "像",
                "genderCodeId", codeId("GENDER", "m"),
                "profile", body("surname", "张", "givenName", "像", "avatarAssetId", avatarId));
    }

    /** Files under the data folder's assets with exactly these bytes. */
    static List<Path> stored(byte[] bytes) throws Exception {
        // The stream is closed by the try block. The walk covers every subfolder, thumbnails
        // included, and any file that cannot be read counts as no match.
        try (Stream<Path> files = Files.walk(DATA_DIR.resolve("assets"))) {
            return files.filter(Files::isRegularFile).filter(p -> {
                try {
                    return Arrays.equals(Files.readAllBytes(p), bytes);
                } catch (Exception e) {
                    return false;
                }
            }).toList();
        }
    }

    /** A PNG of one random colour, so its bytes are unique to the test. */
    static byte[] png(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // The bound 0x1000000 allows any 24-bit RGB colour.
        int rgb = ThreadLocalRandom.current().nextInt(0x1000000);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // XOR with x*y varies the pixels. Row 0 and column 0 keep the base colour, and
                // pixel (3,5) gets rgb ^ 15.
                image.setRGB(x, y, rgb ^ (x * y));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
