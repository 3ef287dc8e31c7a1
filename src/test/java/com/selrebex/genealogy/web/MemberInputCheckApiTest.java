/*
 * Checks that the lineage input check reports only the planted entry mistakes, and none on a clean
 * lineage. The test first builds a small clean lineage and expects zero issues. It then adds or
 * edits members so that each of the three rules fires, and asserts the exact memberId and rule
 * pairs. Finally it narrows the run by subtree and by generation range, and sends two malformed
 * requests. The helpers read the familyId and lineageId fields, so those must be set before any of
 * them is called.
 */
package com.selrebex.genealogy.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.selrebex.genealogy.ApiTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The member input check finds the entry mistakes it looks for, and none on a clean lineage. */
class MemberInputCheckApiTest extends ApiTestSupport {

    /**
     * Rule codes sent with every request that should run all three checks; an unrecognised code
     * makes the request fail with 400.
     */
    private static final List<String> RULES = List.of("fatherSonSameName", "deathTimeAnomaly", "parentChildAgeGap");

    /**
     * Instance fields rather than locals because check, member and request all read them; JUnit
     * makes a fresh instance for each test method.
     */
    long familyId;
    long lineageId;

    @Test
    void reportsMistakesAndNothingOnCleanLineage() throws Exception {
        familyId = createFamily(unique("录入检查"));
        lineageId = createLineage(familyId, "长房");
        long root = rootMemberId(lineageId);
        // The father is born in 1900, and the later age-gap cases are measured against this and
        // against the wife's 1905.
        long father = member(root, "MALE_DING", "文", 2, body("birthDate", "1900-03-01"));
        long wife = postOk("/api/member", body("familyId", familyId, "lineageId", lineageId,
                "nodeKind", "FEMALE_SPOUSE_OF_MALE", "attachedToMemberId", father, "attachmentRole", "SPOUSE_OF_MALE",
                "siblingSort", 1, "isLiving", 1, "displaySurname", "李", "displayGiven", "氏", "displayFullName", "李氏",
                "genderCodeId", codeId("GENDER", "f"),
                "profile", body("surname", "李", "givenName", "氏", "birthDate", "1905"))).path("id").asLong();
        // The clean baseline tolerates this son: 1990 − 1925 is 65 while the recorded age at death
        // is 66, and the check below still finds zero issues.
        long son = member(father, "MALE_DING", "武", 3, body("birthDate", "1925", "deathDate", "1990年",
                "ageAtDeath", 66, "motherMemberId", wife));
        long daughter = member(father, "FEMALE_BIO", "秀", 3, body("birthDate", "1930"));
        assertThat(check(body("scope", "all", "rules", RULES)).path("issueCount").asInt()).isZero();

        // Wrong on purpose: a grandson named like his father and born 8 years after him, a son whose
        // age at death is off by 4 years, a daughter who died before her birth, a son born 10 years
        // after his mother.
        long grandson = member(son, "MALE_DING", "武", 4, body("birthDate", "1933"));
        // 2001 − 1950 gives 51, but the recorded age at death is 47, four years apart, so
        // deathTimeAnomaly fires.
        long aged = member(son, "MALE_DING", "全", 4, body("birthDate", "1950", "deathDate", "2001",
                "ageAtDeath", 47));
        // The PUT sends a whole member request again (same parent, kind, name and generation), so
        // only the added 1920 death date changes; 1920 is before the 1930 birth.
        putOk("/api/member/{id}", request(father, "FEMALE_BIO", "秀", 3, body("birthDate", "1930",
                "deathDate", "1920")), daughter);
        // 1915 − 1905 gives a 10-year gap to the mother, below the 13-year minimum quoted in the
        // detail asserted below.
        long early = member(father, "MALE_DING", "迟", 3, body("birthDate", "1915", "motherMemberId", wife));

        JsonNode all = check(body("scope", "all", "rules", RULES));
        // Issues are flattened to "memberId:ruleCode" so that one member can appear under two
        // rules; the grandson trips both the same-name rule and the 8-year gap (1933 − 1925).
        assertThat(all.path("issues")).extracting(i -> i.path("memberId").asLong() + ":" + i.path("ruleCode").asText())
                .containsExactlyInAnyOrder(grandson + ":fatherSonSameName", grandson + ":parentChildAgeGap",
                        aged + ":deathTimeAnomaly", daughter + ":deathTimeAnomaly", early + ":parentChildAgeGap");
        // The age-gap detail names the mother and gives the actual gap and the required gap.
        assertThat(all.path("issues")).filteredOn(i -> i.path("memberId").asLong() == early)
                .extracting(i -> i.path("detail").asText()).containsExactly("与母亲李氏出生仅差10年（需≥13年）");

        // Scope narrows the members checked; rules pick the checks.
        assertThat(check(body("scope", "subtree", "startMemberId", son, "rules", RULES)).path("issueCount").asInt())
                .isEqualTo(3);
        // The subtree run above covers the son and his two sons: two grandson issues plus one for
        // aged gives 3. Here generation 3 with only the death rule leaves the daughter; early has
        // only an age-gap issue and aged is generation 4.
        assertThat(check(body("scope", "generation", "generationFrom", 3, "generationTo", 3,
                "rules", List.of("deathTimeAnomaly"))).path("issues"))
                .extracting(i -> i.path("memberId").asLong()).containsExactly(daughter);
        call(json(post("/api/lineages/{id}/members/input-check", lineageId), body("scope", "all",
                "rules", List.of("unknown"))), 400);
        // Subtree scope without startMemberId is refused with 400, not treated as the whole
        // lineage.
        call(json(post("/api/lineages/{id}/members/input-check", lineageId), body("scope", "subtree",
                "rules", RULES)), 400);
    }

    /**
     * Posts to the input-check endpoint of the current lineageId and returns the parsed response
     * body.
     */
    private JsonNode check(Map<String, Object> request) throws Exception {
        return postOk("/api/lineages/{id}/members/input-check", request, lineageId);
    }

    /**
     * Creates a clan member under parent and returns the new member's id.
     */
    private long member(long parent, String kind, String given, int gen, Map<String, Object> profile)
            throws Exception {
        return postOk("/api/member", request(parent, kind, given, gen, profile)).path("id").asLong();
    }

    /**
     * Builds a full create or update body with surname 张; a MALE_DING member gets gender code "m",
     * any other kind gets "f". The extra entries go into the profile after surname and givenName,
     * so a clashing key in extra wins.
     */
    private Map<String, Object> request(long parent, String kind, String given, int gen, Map<String, Object> extra)
            throws Exception {
        Map<String, Object> profile = body("surname", "张", "givenName", given);
        // A null extra gives a profile with just the name.
        if (extra != null) {
            profile.putAll(extra);
        }
        return body("familyId", familyId, "lineageId", lineageId, "nodeKind", kind, "parentMemberId", parent,
                "siblingSort", 1, "generationNo", gen, "isLiving", 1, "displaySurname", "张", "displayGiven", given,
                "displayFullName", "张" + given, "genderCodeId", codeId("GENDER", "MALE_DING".equals(kind) ? "m" : "f"),
                "profile", profile);
    }
}
