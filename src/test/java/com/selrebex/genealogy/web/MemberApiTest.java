/*
 * Tests members of every node kind, member avatars, and subtree copy and move, through the member
 * and tree endpoints. The first test creates one member of each kind and reads them back. It then
 * updates fully and partially, checks refusals and delete rules, and checks what a kind change
 * does to the profile. The avatar test shows that a member's uploaded asset stops being served
 * once the member is deleted. The subtree test pastes in copy and move mode and checks new
 * generations, sibling sorts and attached wives, reading the whole lineage through tree and child.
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

/** Members (create, read, update, delete, avatar) and subtree copy and move. */
class MemberApiTest extends ApiTestSupport {

    @Test
    void membersOfEveryKindAreCreatedReadUpdatedAndDeleted() throws Exception {
        long familyId = createFamily(unique("族丁"));
        long lineageId = createLineage(familyId, "长房");
        long root = rootMemberId(lineageId);
        // The last argument is the sibling sort; the subtree test depends on this when it checks
        // where pasted members land.
        long son = createChild(familyId, lineageId, root, "MALE_DING", "文", 1);
        long wife = createSpouse(familyId, lineageId, son, "FEMALE_SPOUSE_OF_MALE", "李", "氏");
        long daughter = createChild(familyId, lineageId, root, "FEMALE_BIO", "秀", 2);
        long sonInLaw = createSpouse(familyId, lineageId, daughter, "SON_IN_LAW", "王", "强");
        long grandson = createChild(familyId, lineageId, son, "MALE_DING", "武", 1);

        JsonNode read = getOk("/api/member/{id}", grandson);
        assertThat(read.path("member").path("parentMemberId").asLong()).isEqualTo(son);
        // Generation 3 comes from the parent chain (root 1, son 2), although createChild receives
        // no generation.
        assertThat(read.path("member").path("generationNo").asInt()).isEqualTo(3);
        assertThat(read.path("profile").path("givenName").asText()).isEqualTo("武");
        JsonNode sil = getOk("/api/member/{id}", sonInLaw);
        assertThat(sil.path("member").path("attachedToMemberId").asLong()).isEqualTo(daughter);
        assertThat(sil.path("profile").path("surname").asText()).isEqualTo("王");
        assertThat(getOk("/api/member/{id}", wife).path("member").path("nodeKind").asText())
                .isEqualTo("FEMALE_SPOUSE_OF_MALE");

        // Full update renames; a partial one keeps what it does not send.
        long male = codeId("GENDER", "m");
        // A full update sends every member field and the whole profile.
        Map<String, Object> update = body("familyId", familyId, "lineageId", lineageId, "nodeKind", "MALE_DING",
                "parentMemberId", root, "siblingSort", 1, "generationNo", 2, "isLiving", 0, "genderCodeId", male,
                "displaySurname", "张", "displayGiven", "文华", "displayFullName", "张文华",
                "profile", body("surname", "张", "givenName", "文华", "zi", "子章"));
        putOk("/api/member/{id}", update, son);
        // With profilePartial the profile fields are merged. zi from the full update survives, and
        // birthPlace is added.
        update.put("profilePartial", true);
        update.put("profile", body("birthPlace", "杭州"));
        putOk("/api/member/{id}", update, son);
        JsonNode updated = getOk("/api/member/{id}", son);
        assertThat(updated.path("member").path("displayFullName").asText()).isEqualTo("张文华");
        assertThat(updated.path("member").path("isLiving").asInt()).isZero();
        assertThat(updated.path("profile").path("zi").asText()).isEqualTo("子章");
        assertThat(updated.path("profile").path("birthPlace").asText()).isEqualTo("杭州");
        // Moving a member to another lineage through an update is refused with 世系不可变更.
        update.put("lineageId", createLineage(familyId, "次房"));
        assertThat(call(json(put("/api/member/" + son), update), 400).path("message").asText()).isEqualTo("世系不可变更");

        // Wrong attachment role and a wife without surname are refused.
        Map<String, Object> bad = body("familyId", familyId, "lineageId", lineageId, "nodeKind", "SON_IN_LAW",
                "attachedToMemberId", daughter, "attachmentRole", "SPOUSE_OF_MALE", "siblingSort", 1, "isLiving", 1,
                "genderCodeId", male, "profile", body("surname", "赵"));
        // A son-in-law must carry the SPOUSE_OF_DAUGHTER role, and the refusal message names that
        // role.
        assertThat(call(json(post("/api/member"), bad), 400).path("message").asText()).contains("SPOUSE_OF_DAUGHTER");
        // The request now describes a wife attached to a son, where SPOUSE_OF_MALE is the right
        // role. It fails only because the profile has no surname.
        bad.putAll(body("nodeKind", "FEMALE_SPOUSE_OF_MALE", "attachedToMemberId", son, "profile", body("givenName", "x")));
        assertThat(call(json(post("/api/member"), bad), 400).path("message").asText()).isEqualTo("请填写姓");

        // A member with children is kept; deleting a daughter takes her husband along.
        assertThat(call(delete("/api/member/" + son), 400).path("message").asText()).isEqualTo("删除失败请先清理子节点");
        deleteOk("/api/member/{id}", daughter);
        call(get("/api/member/" + sonInLaw), 400);
        // Root, son, his wife and grandson remain, so the tree listing includes attached spouses.
        assertThat(getOk("/api/tree?lineageId={id}", lineageId)).hasSize(4);

        // A kind change without a profile drops the old kind's profile, so changing back shows none.
        Map<String, Object> flip = body("familyId", familyId, "lineageId", lineageId, "nodeKind", "FEMALE_BIO",
                "parentMemberId", son, "siblingSort", 1, "generationNo", 3, "isLiving", 1,
                "genderCodeId", codeId("GENDER", "f"));
        // The kind changes twice without a profile key. The old profile is dropped each time, so
        // the member ends with an empty profile.
        putOk("/api/member/{id}", flip, grandson);
        flip.putAll(body("nodeKind", "MALE_DING", "genderCodeId", male));
        putOk("/api/member/{id}", flip, grandson);
        assertThat(getOk("/api/member/{id}", grandson).path("profile")).isEmpty();
    }

    @Test
    void avatarIsShownAndReleasedWithItsMember() throws Exception {
        long familyId = createFamily(unique("头像"));
        long lineageId = createLineage(familyId, "长房");
        long son = createChild(familyId, lineageId, rootMemberId(lineageId), "MALE_DING", "像", 1);
        // The plain asset upload returns the id under assetId, unlike the image library upload,
        // which returns it under id.
        long assetId = ok(multipart("/api/assets/upload").file(new MockMultipartFile("file", "a.png", "image/png",
                new byte[] {(byte) 0x89, 'P', 'N', 'G'})).param("familyId", String.valueOf(familyId)))
                .path("assetId").asLong();
        // The partial profile update changes only avatarAssetId.
        putOk("/api/member/{id}", body("familyId", familyId, "lineageId", lineageId, "nodeKind", "MALE_DING",
                "parentMemberId", rootMemberId(lineageId), "siblingSort", 1, "generationNo", 2, "isLiving", 1,
                "genderCodeId", codeId("GENDER", "m"), "profilePartial", true,
                "profile", body("avatarAssetId", assetId)), son);
        // The avatar URL is built from the asset id.
        assertThat(getOk("/api/member/{id}", son).path("profile").path("avatarUrl").asText())
                .isEqualTo("/api/assets/" + assetId + "/file");

        deleteOk("/api/member/{id}", son);
        // After the member is deleted, its avatar asset is no longer served and the request
        // answers 400.
        call(get("/api/assets/" + assetId + "/file"), 400);
    }

    @Test
    void subtreeIsCopiedAndMovedWithGenerationsFollowingTheNewParent() throws Exception {
        long familyId = createFamily(unique("子树"));
        long lineageId = createLineage(familyId, "长房");
        long root = rootMemberId(lineageId);
        long a = createChild(familyId, lineageId, root, "MALE_DING", "甲", 1);
        long b = createChild(familyId, lineageId, root, "MALE_DING", "乙", 2);
        long bChild = createChild(familyId, lineageId, b, "MALE_DING", "乙一", 5);
        long a1 = createChild(familyId, lineageId, a, "MALE_DING", "甲一", 1);
        long a11 = createChild(familyId, lineageId, a1, "FEMALE_BIO", "甲一女", 1);
        createSpouse(familyId, lineageId, a, "FEMALE_SPOUSE_OF_MALE", "李", "氏");

        // Copy 甲 (with wife, son and granddaughter) under 乙: it goes last, one generation below 乙.
        long copyRoot = postOk("/api/member/subtree/paste", body("sourceRootMemberId", a,
                "targetParentMemberId", b, "mode", "copy")).path("rootId").asLong();
        // Seven members before the paste (root, 甲, 乙, 乙一, 甲一, 甲一女, 甲's wife), plus four copies,
        // gives 11.
        Map<Long, JsonNode> tree = tree(lineageId);
        assertThat(tree).hasSize(11);
        assertThat(tree.get(copyRoot).path("parentMemberId").asLong()).isEqualTo(b);
        // 乙一 was given sibling sort 5, the highest among 乙's children, so the copy appends at 6.
        assertThat(tree.get(copyRoot).path("siblingSort").asInt()).isEqualTo(6);
        // 乙 is generation 2, so the copied root becomes 3, its son 4 and its granddaughter 5.
        assertThat(tree.get(copyRoot).path("generationNo").asInt()).isEqualTo(3);
        JsonNode copiedSon = child(tree, copyRoot);
        assertThat(copiedSon.path("displayFullName").asText()).isEqualTo("张甲一");
        assertThat(copiedSon.path("generationNo").asInt()).isEqualTo(4);
        assertThat(child(tree, copiedSon.path("id").asLong()).path("generationNo").asInt()).isEqualTo(5);
        // The copied wife takes her copied husband's generation.
        assertThat(tree.values()).anySatisfy(n -> assertThat(List.of(n.path("attachedToMemberId").asLong(),
                n.path("generationNo").asLong())).containsExactly(copyRoot, 3L));
        // The copy also carries the profile, not just the display fields on the tree node.
        assertThat(getOk("/api/member/{id}", copiedSon.path("id").asLong()).path("profile").path("givenName").asText())
                .isEqualTo("甲一");

        // Move 甲一 (with his wife) under 乙一: same ids, generations 4 and 5, the wife 4 like her husband.
        long a1Wife = createSpouse(familyId, lineageId, a1, "FEMALE_SPOUSE_OF_MALE", "赵", "氏");
        // A mode of " Move " with spaces and a capital letter is accepted. Move keeps the member's
        // id as rootId.
        assertThat(postOk("/api/member/subtree/paste", body("sourceRootMemberId", a1,
                "targetParentMemberId", bChild, "mode", " Move ")).path("rootId").asLong()).isEqualTo(a1);
        tree = tree(lineageId);
        assertThat(tree.get(a1).path("parentMemberId").asLong()).isEqualTo(bChild);
        // A moved root gets sibling sort 0, while the copy above was appended after the last
        // sibling.
        assertThat(tree.get(a1).path("siblingSort").asInt()).isZero();
        // 乙一 is generation 3, so 甲一 goes from 3 to 4, 甲一女 from 4 to 5, and the wife follows her
        // husband to 4.
        assertThat(tree.get(a1).path("generationNo").asInt()).isEqualTo(4);
        assertThat(tree.get(a11).path("generationNo").asInt()).isEqualTo(5);
        assertThat(tree.get(a1Wife).path("generationNo").asInt()).isEqualTo(4);
        // 甲 has no tree child left after the move.
        assertThat(child(tree, a)).isNull();

        // Refused: into its own subtree, onto itself, under a spouse, unknown mode.
        assertThat(paste(b, bChild, "move")).isEqualTo("不能粘贴到自身或子节点下");
        assertThat(paste(a, a, "copy")).isEqualTo("不能粘贴到自身");
        // 甲's wife is found through attachedToMemberId, because spouses have no parent in the
        // tree.
        long wife = tree.values().stream().filter(n -> n.path("attachedToMemberId").asLong() == a)
                .findFirst().orElseThrow().path("id").asLong();
        assertThat(paste(a, wife, "copy")).isEqualTo("目标必须是可挂子女的树节点族丁");
        assertThat(paste(a, b, "clone")).isEqualTo("mode 须为 copy 或 move");
    }

    /**
     * Sends a paste that must answer 400 and returns the error message.
     */
    private String paste(long source, long target, String mode) throws Exception {
        return call(json(post("/api/member/subtree/paste"), body("sourceRootMemberId", source,
                "targetParentMemberId", target, "mode", mode)), 400).path("message").asText();
    }

    /**
     * Indexes the flat /api/tree listing by member id; the HashMap keeps no order.
     */
    private Map<Long, JsonNode> tree(long lineageId) throws Exception {
        Map<Long, JsonNode> byId = new HashMap<>();
        getOk("/api/tree?lineageId={id}", lineageId).forEach(n -> byId.put(n.path("id").asLong(), n));
        return byId;
    }

    /** The single tree child of a member, or null. */
    private static JsonNode child(Map<Long, JsonNode> tree, long parentId) {
        // A node without parentMemberId reads as -1, so spouses never match. When several children
        // match, findFirst picks any one of them, since HashMap order is unspecified.
        return tree.values().stream().filter(n -> n.path("parentMemberId").asLong(-1) == parentId)
                .findFirst().orElse(null);
    }
}
