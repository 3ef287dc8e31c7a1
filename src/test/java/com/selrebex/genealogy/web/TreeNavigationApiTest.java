/*
 * Covers the read-only navigation endpoints over one small lineage built by buildFamily. That
 * lineage has five clan members in three generations, plus a wife and a son-in-law who are
 * attached as spouses rather than linked as children. The tests check the flat whole tree,
 * depth-limited and subtree clan views, and spouse location through the host member. They also
 * cover ancestor paths, descendant tests, last-descendant walks, generation range and summaries.
 * They check that both walks still end when the parent links form a loop. Search is checked for
 * identical GET and POST results, combined criteria, swapped generation bounds, paging and an
 * empty query.
 */
package com.selrebex.genealogy.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.selrebex.genealogy.ApiTestSupport;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The whole tree, clan-tree navigation and member search (GET and POST). */
class TreeNavigationApiTest extends ApiTestSupport {

    /**
     * Ids filled in by buildFamily; each test calls it first, so every test gets its own family.
     */
    private long familyId;
    private long lineageId;
    private long root;
    private long sonA;
    private long daughterB;
    private long grandsonA1;
    private long granddaughterA2;
    private long wife;
    private long sonInLaw;

    /** 张始祖 → 张长(妻 李氏: 长子 张甲, 女 张乙 + 婿 王某), 张次女; generations 1–3. */
    private void buildFamily() throws Exception {
        familyId = createFamily(unique("导航"));
        lineageId = createLineage(familyId, "长房");
        root = rootMemberId(lineageId);
        // The last argument is the sibling order, so sonA comes before daughterB and grandsonA1
        // before granddaughterA2.
        sonA = createChild(familyId, lineageId, root, "MALE_DING", "长", 1);
        daughterB = createChild(familyId, lineageId, root, "FEMALE_BIO", "次女", 2);
        grandsonA1 = createChild(familyId, lineageId, sonA, "MALE_DING", "甲", 1);
        granddaughterA2 = createChild(familyId, lineageId, sonA, "FEMALE_BIO", "乙", 2);
        // Spouses attach to a member instead of hanging under a parent, so the clan views below
        // leave them out.
        wife = createSpouse(familyId, lineageId, sonA, "FEMALE_SPOUSE_OF_MALE", "李", "氏");
        sonInLaw = createSpouse(familyId, lineageId, granddaughterA2, "SON_IN_LAW", "王", "某");
    }

    @Test
    void wholeTreeHasEveryMemberWithItsLinksAndGenerations() throws Exception {
        buildFamily();
        Map<Long, JsonNode> byId = new HashMap<>();
        getOk("/api/tree?lineageId={id}", lineageId).forEach(n -> byId.put(n.path("id").asLong(), n));

        // Seven entries: root, sonA, daughterB, grandsonA1 and granddaughterA2, plus the two
        // spouses.
        assertThat(byId).hasSize(7);
        assertThat(byId.get(root).path("displayFullName").asText()).isEqualTo("张始祖");
        assertThat(byId.get(root).path("generationNo").asInt()).isEqualTo(1);
        assertThat(byId.get(grandsonA1).path("parentMemberId").asLong()).isEqualTo(sonA);
        assertThat(byId.get(grandsonA1).path("generationNo").asInt()).isEqualTo(3);
        assertThat(byId.get(daughterB).path("nodeKind").asText()).isEqualTo("FEMALE_BIO");
        assertThat(byId.get(daughterB).path("siblingSort").asInt()).isEqualTo(2);
        assertThat(byId.get(wife).path("attachedToMemberId").asLong()).isEqualTo(sonA);
        // A spouse carries attachedToMemberId and no parent link.
        assertThat(byId.get(wife).path("parentMemberId").isNull()).isTrue();
        // The test expects the role SPOUSE_OF_DAUGHTER because the son-in-law is attached to a
        // daughter.
        assertThat(byId.get(sonInLaw).path("attachmentRole").asText()).isEqualTo("SPOUSE_OF_DAUGHTER");
        assertThat(byId.get(sonInLaw).path("displayFullName").asText()).isEqualTo("王某");
    }

    @Test
    void clanTreeNavigationFollowsTheParentLinks() throws Exception {
        buildFamily();
        String base = "/api/lineages/" + lineageId + "/members/";

        // Two levels: the root's children are shown, the grandchildren only flagged.
        JsonNode top = getOk(base + "clan-tree?maxDepth=2").get(0);
        // maxDepth=2 returns the root with one level of children.
        assertThat(top.path("id").asLong()).isEqualTo(root);
        assertThat(ids(top.path("children"))).containsExactly(sonA, daughterB);
        // Cut off at depth 2, sonA reports that it has children but lists none.
        assertThat(top.path("children").get(0).path("hasMoreChildren").asBoolean()).isTrue();
        assertThat(top.path("children").get(0).path("children")).isEmpty();

        JsonNode sub = getOk(base + sonA + "/clan-subtree").get(0);
        // The subtree lists only clan children; the wife attached to sonA is not among them.
        assertThat(ids(sub.path("children"))).containsExactly(grandsonA1, granddaughterA2);

        // A son-in-law is located through the daughter he is attached to.
        JsonNode path = getOk(base + sonInLaw + "/clan-path-tree");
        // For a spouse, the path tree is located through the host: granddaughterA2, shown as 张乙.
        assertThat(path.path("viaSpouse").asBoolean()).isTrue();
        assertThat(path.path("locateMemberId").asLong()).isEqualTo(granddaughterA2);
        assertThat(path.path("hostDisplayName").asText()).isEqualTo("张乙");
        assertThat(ids(path.path("pathIds"))).containsExactly(root, sonA, granddaughterA2);
        // Along the path the tree is expanded: roots[0] is the root, its first child is sonA, and
        // sonA's children are listed.
        assertThat(ids(path.path("roots").get(0).path("children").get(0).path("children")))
                .containsExactly(grandsonA1, granddaughterA2);

        assertThat(ids(getOk(base + grandsonA1 + "/ancestor-path").path("pathIds"))).containsExactly(root, sonA, grandsonA1);
        assertThat(getOk(base + sonA + "/is-descendant-or-self/" + grandsonA1).asBoolean()).isTrue();
        // A spouse attached to sonA counts as within sonA's branch.
        assertThat(getOk(base + sonA + "/is-descendant-or-self/" + wife).asBoolean()).isTrue();
        // daughterB and grandsonA1 are on separate branches, so this is false.
        assertThat(getOk(base + daughterB + "/is-descendant-or-self/" + grandsonA1).asBoolean()).isFalse();

        // Follows the last child at each step: 张长 → 张乙.
        assertThat(getOk(base + sonA + "/branch-last-descendant").path("id").asLong()).isEqualTo(granddaughterA2);
        // From the root the last child is daughterB, who has no clan children, so the walk stops
        // there.
        assertThat(getOk(base + root + "/branch-last-descendant").path("displayFullName").asText()).isEqualTo("张次女");

        JsonNode range = getOk(base + "generation-range");
        assertThat(range.path("minGeneration").asInt()).isEqualTo(1);
        // Spouses do not widen the range; the clan spans generations 1 to 3.
        assertThat(range.path("maxGeneration").asInt()).isEqualTo(3);

        // The ids string has a space, an empty entry and an unknown id 999999; only the two real
        // members come back.
        JsonNode summaries = getOk("/api/members/summaries?ids={ids}", grandsonA1 + ", " + root + ",,999999");
        assertThat(ids(summaries)).containsExactlyInAnyOrder(root, grandsonA1);
        // get(0) is enough because both summaries are from the same lineage.
        assertThat(summaries.get(0).path("lineageName").asText()).isEqualTo("长房");

        // A spouse is not a clan node, and an unknown member is refused.
        call(get(base + wife + "/clan-subtree"), 400);
        // An unknown id on a path endpoint gives 400 rather than an empty path.
        call(get(base + "999999/ancestor-path"), 400);

        // 张长 put under his own daughter 张乙: the parent links loop, and both walks still end.
        putOk("/api/member/{id}", body("familyId", familyId, "lineageId", lineageId, "nodeKind", "MALE_DING",
                "parentMemberId", granddaughterA2, "siblingSort", 1, "generationNo", 2, "isLiving", 1,
                "genderCodeId", codeId("GENDER", "m")), sonA);
        // assertTimeoutPreemptively runs the block on another thread and aborts it after 30
        // seconds, so a walk that never ends fails instead of hanging the build.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            assertThat(ids(getOk(base + granddaughterA2 + "/ancestor-path").path("pathIds")))
                    .containsExactly(sonA, granddaughterA2);
            // sonA's last child is now granddaughterA2, whose last child is sonA again; the walk
            // stops on the repeat and returns sonA.
            assertThat(getOk(base + sonA + "/branch-last-descendant").path("id").asLong()).isEqualTo(sonA);
        });
    }

    @Test
    void searchByGetAndPostFindsTheSameMembers() throws Exception {
        buildFamily();
        String url = "/api/lineages/" + lineageId + "/members/search";

        JsonNode byGet = getOk(url + "?generationNo=3");
        JsonNode byPost = postOk(url, body("generationNo", 3));
        assertThat(ids(byGet.path("items"))).containsExactlyInAnyOrder(grandsonA1, granddaughterA2);
        // The whole responses, including paging fields, are equal, not only the items.
        assertThat(byPost).isEqualTo(byGet);
        JsonNode jia = byGet.path("items").get(ids(byGet.path("items")).indexOf(grandsonA1));
        assertThat(jia.path("fatherName").asText()).isEqualTo("张长");
        assertThat(jia.path("grandfatherName").asText()).isEqualTo("张始祖");

        // The son-in-law 王某 matches the name keyword, and his spouseName is the daughter he is
        // attached to.
        assertThat(postOk(url, body("nameKeyword", "王")).path("items").get(0).path("spouseName").asText()).isEqualTo("张乙");
        // spouseName 李氏 finds the member the wife is attached to.
        assertThat(ids(postOk(url, body("spouseName", "李氏")).path("items"))).containsExactly(sonA);
        assertThat(ids(postOk(url, body("fatherName", "张长", "nameKeyword", "乙")).path("items")))
                .containsExactly(granddaughterA2);
        // Reversed bounds are swapped; pages of one.
        JsonNode page = postOk(url, body("generationFrom", 2, "generationTo", 1, "size", 1, "page", 1));
        // Bounds 2..1 become 1..2, which matches root, sonA and daughterB, three clan members.
        // Page 1 of size 1 is the second of them, so one more remains.
        assertThat(page.path("total").asInt()).isEqualTo(3);
        assertThat(page.path("items")).hasSize(1);
        assertThat(page.path("hasMore").asBoolean()).isTrue();
        // No criteria: an empty page.
        assertThat(postOk(url, body()).path("total").asInt()).isZero();
    }

    /**
     * Accepts both plain number arrays (pathIds) and arrays of member objects, taking id from the
     * latter.
     */
    private static List<Long> ids(JsonNode array) {
        List<Long> ids = new ArrayList<>();
        array.forEach(n -> ids.add(n.isNumber() ? n.asLong() : n.path("id").asLong()));
        return ids;
    }
}
