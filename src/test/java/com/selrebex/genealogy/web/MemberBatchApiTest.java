/*
 * Tests the five batch member edits on a four-generation lineage that is rebuilt before every
 * test. Each test snapshots every member as read back one by one, then runs a preview, which is a
 * request without mode apply. changesSince checks that the preview wrote nothing, and after apply
 * it checks the exact set of memberId.field values that changed. child adds tree members with
 * surname 张, and batch posts to the lineage's batch endpoint. gen wraps checked exceptions so that
 * it can be used inside assertion lambdas.
 */
package com.selrebex.genealogy.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.selrebex.genealogy.ApiTestSupport;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The batch member edits on a four-generation lineage: each previews unless mode is
 * apply, the preview writes nothing, and apply changes exactly the members and fields asked for.
 */
class MemberBatchApiTest extends ApiTestSupport {

    long familyId;
    long lineageId;
    // root(1) -> a 大國(2) [wife wa], d 女华(2, FEMALE_BIO) [son-in-law s]
    // a -> b 二国(3) [wives wb1, wb2], c 三(3); b -> e 四(4); d -> w 外甥(3)
    long root, a, d, b, c, e, w, wa, wb1, wb2, s;

    @BeforeEach
    void lineage() throws Exception {
        // A unique family name per test keeps the tests from seeing each other's data.
        familyId = createFamily(unique("批量"));
        lineageId = createLineage(familyId, "长房");
        root = rootMemberId(lineageId);
        // Every tree member is sent sibling sort 1 and an explicit generation.
        a = child(root, "MALE_DING", "大國", 2);
        d = child(root, "FEMALE_BIO", "女华", 2);
        b = child(a, "MALE_DING", "二国", 3);
        c = child(a, "MALE_DING", "三", 3);
        e = child(b, "MALE_DING", "四", 4);
        w = child(d, "MALE_DING", "外甥", 3);
        wa = createSpouse(familyId, lineageId, a, "FEMALE_SPOUSE_OF_MALE", "李", "氏");
        wb1 = createSpouse(familyId, lineageId, b, "FEMALE_SPOUSE_OF_MALE", "王", "氏");
        wb2 = createSpouse(familyId, lineageId, b, "FEMALE_SPOUSE_OF_MALE", "陈", "氏");
        s = createSpouse(familyId, lineageId, d, "SON_IN_LAW", "赵", "某");
    }

    @Test
    void findReplaceMatchesVariantsAndWritesOnlyChosenRows() throws Exception {
        Map<Long, JsonNode> before = snapshot();
        Map<String, Object> search = body("mode", "search", "findText", "国", "replaceText", "邦",
                "fields", List.of("name", "intro"));
        // Without variants, 国 matches only 二国, because 大國 is written with a different character.
        assertThat(batch("find-replace", search).path("matchCount").asInt()).isEqualTo(1);
        // With includeTraditional, 国 also matches 國. The rows come back in a, b order, and 大國
        // becomes 大邦.
        search.put("includeTraditional", true);
        JsonNode rows = batch("find-replace", search).path("rows");
        assertThat(rows).extracting(r -> r.path("memberId").asLong()).containsExactly(a, b);
        assertThat(rows.get(0).path("newGivenName").asText()).isEqualTo("大邦");
        // A find text across surname and given name moves the surname too.
        JsonNode across = batch("find-replace", body("mode", "search", "findText", "张大", "replaceText", "李小",
                "fields", List.of("name"))).path("rows").get(0);
        // 张大 spans the surname 张 and the first given character of 大國. The replacement 李小國 is split
        // back into surname 李 and given name 小國.
        assertThat(List.of(across.path("newValue"), across.path("newSurname"), across.path("newGivenName")))
                .extracting(JsonNode::asText).containsExactly("李小國", "李", "小國");
        assertThat(changesSince(before)).isEmpty();

        JsonNode row = rows.get(0);
        // Apply writes the values given in each item, so the split names from the preview row are
        // passed back. Only members a and wa are touched.
        JsonNode applied = batch("find-replace", body("mode", "apply", "items", List.of(
                body("memberId", a, "fieldKey", "name", "newSurname", row.path("newSurname").asText(),
                        "newGivenName", row.path("newGivenName").asText()),
                body("memberId", wa, "fieldKey", "intro", "newValue", "贤"))));
        assertThat(applied.path("updatedMemberIds")).extracting(JsonNode::asLong).containsExactly(a, wa);
        // a's surname stays 张, so only the given name, display given name and full name change.
        // The intro is written on the wife wa.
        assertThat(changesSince(before)).containsExactlyInAnyOrder(a + ".displayGiven", a + ".displayFullName",
                a + ".givenName", wa + ".intro");
        assertThat(member(a).path("member").path("displayFullName").asText()).isEqualTo("张大邦");

        // An apply item for an unknown member id is refused with 400.
        call(json(post("/api/lineages/{id}/members/find-replace", lineageId), body("mode", "apply",
                "items", List.of(body("memberId", root + 99999, "fieldKey", "name", "newSurname", "王")))), 400);
    }

    @Test
    void generationAdjustMovesSubtree() throws Exception {
        Map<Long, JsonNode> before = snapshot();
        // Taking a from generation 2 to 4 affects a, b, c and e. The attached wives are neither
        // counted nor changed.
        Map<String, Object> req = body("memberId", a, "newGenerationNo", 4, "scope", "self_and_descendants");
        assertThat(batch("generation-adjust", req).path("affectedCount").asInt()).isEqualTo(4);
        assertThat(changesSince(before)).isEmpty();

        req.put("mode", "apply");
        // The delta is the new generation minus the old one: 4 − 2 = 2.
        assertThat(batch("generation-adjust", req).path("delta").asInt()).isEqualTo(2);
        assertThat(changesSince(before)).containsExactlyInAnyOrder(a + ".generationNo", b + ".generationNo",
                c + ".generationNo", e + ".generationNo");
        // Each member shifts by the delta: a 2→4, b and c 3→5, e 4→6.
        assertThat(List.of(a, b, c, e)).extracting(id -> gen(id)).containsExactly(4, 5, 5, 6);

        // The root to a is now a break (1 -> 4): the exclude-break scope stops there.
        JsonNode excl = batch("generation-adjust", body("memberId", root, "newGenerationNo", 2,
                "scope", "self_and_descendants_exclude_break"));
        // root→a now jumps from 1 to 4. With this scope, a's branch is skipped, which leaves root,
        // d and w = 3. This call only previews.
        assertThat(excl.path("affectedCount").asInt()).isEqualTo(3);
        // Scope self moves b alone from 5 to 3; e keeps 6.
        batch("generation-adjust", body("memberId", b, "newGenerationNo", 3, "scope", "self", "mode", "apply"));
        assertThat(List.of(b, e)).extracting(id -> gen(id)).containsExactly(3, 6);
        // An attached wife cannot have her generation adjusted, and the request is refused with
        // 400.
        call(json(post("/api/lineages/{id}/members/generation-adjust", lineageId),
                body("memberId", wa, "newGenerationNo", 3, "scope", "self", "mode", "apply")), 400);
    }

    @Test
    void surnameChangeRenamesClanMembersOnly() throws Exception {
        Map<Long, JsonNode> before = snapshot();
        // 張 matches 张 as a variant; the _ex_ws scope leaves the daughter's son w alone.
        Map<String, Object> req = body("scope", "specified_ex_ws", "oldSurname", "張", "newSurname", "王");
        assertThat(batch("surname-change", req).path("affectedItems"))
                .extracting(i -> i.path("memberId").asLong()).containsExactlyInAnyOrder(root, a, d, b, c, e);
        assertThat(changesSince(before)).isEmpty();

        req.put("mode", "apply");
        // All six are renamed, and each changes in displaySurname, displayFullName and profile
        // surname.
        assertThat(batch("surname-change", req).path("appliedCount").asInt()).isEqualTo(6);
        Set<String> expected = new TreeSet<>();
        for (long id : List.of(root, a, d, b, c, e)) {
            expected.addAll(List.of(id + ".displaySurname", id + ".displayFullName", id + ".surname"));
        }
        assertThat(changesSince(before)).isEqualTo(expected);
        assertThat(member(a).path("member").path("displayFullName").asText()).isEqualTo("王大國");
        // Sending the same request again after the rename answers 400.
        call(json(post("/api/lineages/{id}/members/surname-change", lineageId), req), 400);
    }

    @Test
    void livingStatusBatchSetsAndRestores() throws Exception {
        Map<Long, JsonNode> before = snapshot();
        // The start member a is generation 2, so generationFrom 3 picks b, c and e. Wives are not
        // counted.
        Map<String, Object> req = body("startMemberId", a, "targetStatus", "deceased", "generationFrom", 3);
        assertThat(batch("living-status-batch", req).path("affectedCount").asInt()).isEqualTo(3);
        assertThat(changesSince(before)).isEmpty();

        req.put("mode", "apply");
        batch("living-status-batch", req);
        assertThat(changesSince(before)).containsExactlyInAnyOrder(b + ".isLiving", c + ".isLiving", e + ".isLiving");
        assertThat(member(e).path("member").path("isLiving").asInt()).isZero();

        // restore from the root puts every status back to its earlier value, so the lineage
        // matches the first snapshot again.
        batch("living-status-batch", body("startMemberId", root, "targetStatus", "restore", "mode", "apply"));
        assertThat(changesSince(before)).isEmpty();
        // A generationFrom of 1 with a start member of generation 2 is refused.
        call(json(post("/api/lineages/{id}/members/living-status-batch", lineageId),
                body("startMemberId", a, "targetStatus", "deceased", "generationFrom", 1)), 400);
    }

    @Test
    void marriageMatchBatchSetsSpouseCodes() throws Exception {
        long pei = codeId("SPOUSE_MATCH_OF_MALE", "pei");
        long ruzhu = codeId("SPOUSE_MATCH_OF_DAUGHTER", "ruzhu");
        Map<Long, JsonNode> before = snapshot();
        // Wives of male members whose host is generation 3 or later gives wb1 and wb2, both wives
        // of b. wa's host a is generation 2 and is left out.
        Map<String, Object> req = body("spouseType", "male", "generationFrom", 3, "hostLifeStatus", "all",
                "spouseLifeStatus", "living", "newMarriageMatchCodeId", pei);
        assertThat(batch("marriage-match-batch", req).path("affectedCount").asInt()).isEqualTo(2);
        assertThat(changesSince(before)).isEmpty();

        req.put("mode", "apply");
        batch("marriage-match-batch", req);
        assertThat(changesSince(before)).containsExactlyInAnyOrder(wb1 + ".marriageMatchCodeId",
                wb2 + ".marriageMatchCodeId");
        // The match code is stored in the wife's profile.
        assertThat(member(wb1).path("profile").path("marriageMatchCodeId").asLong()).isEqualTo(pei);

        // A son-in-law without a code does not match an old-code filter, but matches without one.
        Map<String, Object> sil = body("spouseType", "female", "hostLifeStatus", "living", "spouseLifeStatus", "all",
                "oldMarriageMatchCodeId", pei, "newMarriageMatchCodeId", ruzhu, "mode", "apply");
        call(json(post("/api/lineages/{id}/members/marriage-match-batch", lineageId), sil), 400);
        sil.remove("oldMarriageMatchCodeId");
        // Only the son-in-law s is updated.
        assertThat(batch("marriage-match-batch", sil).path("updatedMemberIds"))
                .extracting(JsonNode::asLong).containsExactly(s);
    }

    @Test
    void associateMotherBatchFillsFromFathersWives() throws Exception {
        Map<Long, JsonNode> before = snapshot();
        // Rule last picks the father's most recently added wife. b gets wa, a's only wife, and e
        // gets wb2, which was added after wb1. This call only previews.
        Map<String, Object> req = body("rule", "last", "scope", "subtree", "startMemberId", b);
        assertThat(batch("associate-mother-batch", req).path("affectedItems"))
                .extracting(i -> i.path("memberId").asLong() + ">" + i.path("targetMotherMemberId").asLong())
                .containsExactly(b + ">" + wa, e + ">" + wb2);
        assertThat(changesSince(before)).isEmpty();

        req.put("mode", "apply");
        batch("associate-mother-batch", req);
        assertThat(changesSince(before)).containsExactlyInAnyOrder(b + ".motherMemberId", e + ".motherMemberId");
        assertThat(member(e).path("profile").path("motherMemberId").asLong()).isEqualTo(wb2);

        // e keeps wb2 (a wife of its father) under rule first; only c is still empty.
        JsonNode all = batch("associate-mother-batch", body("rule", "first", "scope", "all", "mode", "apply"));
        assertThat(all.path("updatedMemberIds")).extracting(JsonNode::asLong).containsExactly(c);
        // Scope subtree without a startMemberId is refused.
        call(json(post("/api/lineages/{id}/members/associate-mother-batch", lineageId),
                body("rule", "first", "scope", "subtree")), 400);
    }

    /**
     * The gender code follows the kind: m for MALE_DING and f otherwise.
     */
    private long child(long parent, String kind, String given, int gen) throws Exception {
        return postOk("/api/member", body("familyId", familyId, "lineageId", lineageId, "nodeKind", kind,
                "parentMemberId", parent, "siblingSort", 1, "generationNo", gen, "isLiving", 1,
                "displaySurname", "张", "displayGiven", given, "displayFullName", "张" + given,
                "genderCodeId", codeId("GENDER", "MALE_DING".equals(kind) ? "m" : "f"),
                "profile", body("surname", "张", "givenName", given))).path("id").asLong();
    }

    private JsonNode batch(String job, Map<String, Object> request) throws Exception {
        return postOk("/api/lineages/{id}/members/" + job, request, lineageId);
    }

    private JsonNode member(long id) throws Exception {
        return getOk("/api/member/{id}", id);
    }

    /**
     * Checked exceptions are rethrown unchecked so that gen can run inside extracting lambdas.
     */
    private int gen(long id) {
        try {
            return member(id).path("member").path("generationNo").asInt();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Every member of the lineage as read back through GET /api/member/{id}. */
    private Map<Long, JsonNode> snapshot() throws Exception {
        // The TreeMap keeps ids ordered and gives one entry per tree member.
        Map<Long, JsonNode> out = new TreeMap<>();
        // Each member is fetched individually so that both the member and profile parts are
        // captured.
        for (JsonNode node : getOk("/api/tree?lineageId={id}", lineageId)) {
            out.put(node.path("id").asLong(), member(node.path("id").asLong()));
        }
        return out;
    }

    /**
     * "memberId.field" for every member or profile value that differs from the earlier snapshot. The
     * root made with the lineage has no display order until its first edit fills it in; that is not
     * counted.
     */
    private Set<String> changesSince(Map<Long, JsonNode> before) throws Exception {
        Set<String> out = new TreeSet<>();
        // Only field names present in the current read are compared; each value is checked deeply
        // against the same path in the earlier snapshot.
        snapshot().forEach((id, now) -> {
            for (String part : List.of("member", "profile")) {
                now.path(part).fieldNames().forEachRemaining(f -> {
                    JsonNode old = before.get(id).path(part).path(f);
                    // A display order that was null before and is set now is the root being filled
                    // in on its first edit, and it is not reported.
                    boolean filledOrder = "lineageDisplayOrder".equals(f) && old.isNull();
                    if (!now.path(part).path(f).equals(old) && !filledOrder) {
                        out.add(id + "." + f);
                    }
                });
            }
        });
        return out;
    }
}
