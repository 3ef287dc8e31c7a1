/*
 * Exercises the family-level API over HTTP. It covers creating, listing, updating and deleting
 * families, the offline membership quota, marriage-default codes, per-generation names, user
 * lookup, collaborators and dictionary lookup. Each test creates its own family and, where needed,
 * registers throwaway users. Rows in shared lists are therefore found by id through withId instead
 * of by position. Refusals are checked by the exact 400 message text.
 */
package com.selrebex.genealogy.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.selrebex.genealogy.ApiTestSupport;
import com.selrebex.genealogy.repository.FamFamilyGenerationNameRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** User lookup, collaborators, dictionaries, families, quota, marriage defaults, 字辈. */
class FamilyApiTest extends ApiTestSupport {

    @Autowired
    FamFamilyGenerationNameRepository generationNameRepository;

    /**
     * Expects a 400 and returns its message field, so assertions compare the exact text.
     */
    private String refused(MockHttpServletRequestBuilder request) throws Exception {
        return call(request, 400).path("message").asText();
    }

    /**
     * Keeps the rows whose field equals the id. The comparison uses asLong, so a missing field
     * reads as 0 and never matches a real id.
     */
    private static List<JsonNode> withId(JsonNode rows, String field, long id) {
        return StreamSupport.stream(rows.spliterator(), false).filter(r -> r.path(field).asLong() == id).toList();
    }

    /**
     * Registers a new account with a unique name and returns its userId, which is all the
     * collaborator tests need.
     */
    private long register() throws Exception {
        return postOk("/api/auth/register", body("account", unique("co"), "password", "secret1",
                "confirmPassword", "secret1")).path("userId").asLong();
    }

    @Test
    void familiesCreateListDetailUpdate() throws Exception {
        String name = unique("家族");
        // The padded name comes back trimmed. A blank location comes back as null locationText. A
        // new family defaults to private, with the caller as owner.
        JsonNode created = postOk("/api/families", body("familyName", " " + name + " ", "familySurname", "张",
                "ancestor", "张始祖", "hallName", "清河堂", "location", " "));
        long id = created.path("id").asLong();
        assertThat(created.path("familyName").asText()).isEqualTo(name);
        assertThat(created.path("locationText").isNull()).isTrue();
        assertThat(created.path("visibility").asText()).isEqualTo("private");
        assertThat(created.path("isOwner").asBoolean()).isTrue();

        // The new family appears exactly once both in the caller's list and in the assignable
        // list.
        assertThat(withId(getOk("/api/families"), "id", id)).hasSize(1);
        assertThat(withId(getOk("/api/families/assignable"), "id", id)).hasSize(1);
        createLineage(id, "长房");
        JsonNode detail = getOk("/api/families/{id}", id);
        assertThat(detail.path("hallName").asText()).isEqualTo("清河堂");
        assertThat(detail.path("lineageCount").asInt()).isEqualTo(1);
        // One lineage and no children already gives a memberCount of 1, so creating a lineage adds
        // its root member.
        assertThat(detail.path("memberCount").asInt()).isEqualTo(1);

        // hallName is left out of this update and reads back null, so an update replaces fields
        // instead of merging them.
        JsonNode updated = putOk("/api/families/{id}", body("familyName", name + "改", "familySurname", "李",
                "ancestor", "李祖"), id);
        assertThat(updated.path("surname").asText()).isEqualTo("李");
        assertThat(updated.path("hallName").isNull()).isTrue();
        assertThat(getOk("/api/families/{id}", id).path("familyName").asText()).isEqualTo(name + "改");
        // A blank ancestor is refused, and the message is prefixed with the field name.
        assertThat(refused(json(put("/api/families/{id}", id), body("familyName", name, "familySurname", "李",
                "ancestor", " ")))).isEqualTo("ancestor: 始迁祖不能为空");
        // An unknown id answers 400 with the family-not-found message.
        assertThat(refused(get("/api/families/{id}", 999_999))).isEqualTo("家族不存在");
    }

    @Test
    void deleteRefusedWhileLineagesOrDocumentsThenRemovesWhatItOwns() throws Exception {
        long id = createFamily(unique("删除"));
        long lineageId = createLineage(id, "长房");
        postOk("/api/families/{id}/generation-names", body("generationNo", 2, "nameValue", "德"), id);
        postOk("/api/collaborators", body("userId", register(), "familyIds", List.of(id), "roleCode", "editor"));

        // Each blocking kind is reported with its count: first the lineage, and after its removal
        // the document.
        assertThat(refused(delete("/api/families/{id}", id))).isEqualTo("该家族下存在 1 个世系，请先删除世系");
        deleteOk("/api/lineages/{id}", lineageId);
        long dirId = postOk("/api/families/{id}/doc-directories", body("familyId", id, "directoryName", "卷一"), id)
                .path("id").asLong();
        long docId = postOk("/api/families/{id}/documents", body("familyId", id, "directoryId", dirId,
                "documentName", "序"), id).path("id").asLong();
        assertThat(refused(delete("/api/families/{id}", id))).isEqualTo("该家族下存在 1 个文献");
        deleteOk("/api/documents/{id}", docId);

        // Once nothing blocks it, delete succeeds and also removes the collaborator link and the
        // generation names, as the checks below show.
        deleteOk("/api/families/{id}", id);
        assertThat(refused(get("/api/families/{id}", id))).isEqualTo("家族不存在");
        assertThat(withId(getOk("/api/families"), "id", id)).isEmpty();
        assertThat(withId(getOk("/api/collaborators"), "familyId", id)).isEmpty();
        // Read through the repository, so the check does not depend on the API accepting a deleted
        // family's id.
        assertThat(generationNameRepository.findByFamilyIdOrderByGenerationNoAsc(id)).isEmpty();
    }

    @Test
    void membershipQuotaIsUnlimitedOffline() throws Exception {
        long id = createFamily(unique("额度"));
        long lineageId = createLineage(id, "长房");
        createChild(id, lineageId, rootMemberId(lineageId), "MALE_DING", "甲", 1);
        JsonNode quota = getOk("/api/families/{id}/membership-quota", id);
        assertThat(quota.path("membershipTier").asText()).isEqualTo("offline");
        assertThat(quota.path("peopleUnlimited").asBoolean()).isTrue();
        assertThat(quota.path("peopleCap").isNull()).isTrue();
        // 2 counts the lineage root plus the one child. peopleCap is null because the offline tier
        // is unlimited.
        assertThat(quota.path("peopleUsed").asLong()).isEqualTo(2);
        assertThat(quota.path("canPurchaseMembership").asBoolean()).isFalse();
    }

    @Test
    void marriageDefaultsReadSetAndRefuseUnknownCode() throws Exception {
        long id = createFamily(unique("婚配"));
        JsonNode empty = getOk("/api/families/{id}/marriage-defaults", id);
        assertThat(empty.path("wifeDefaultMarriageMatchCodeId").isNull()).isTrue();

        // codeId resolves a dictionary code within its domain. pei belongs to the male-spouse
        // domain and ruzhu to the daughter's, matching the wife and son-in-law fields.
        long pei = codeId("SPOUSE_MATCH_OF_MALE", "pei");
        long ruzhu = codeId("SPOUSE_MATCH_OF_DAUGHTER", "ruzhu");
        putOk("/api/families/{id}/marriage-defaults", body("wifeDefaultMarriageMatchCodeId", pei,
                "sonInLawDefaultMarriageMatchCodeId", ruzhu), id);
        JsonNode read = getOk("/api/families/{id}/marriage-defaults", id);
        assertThat(read.path("wifeDefaultMarriageMatchCodeId").asLong()).isEqualTo(pei);
        assertThat(read.path("sonInLawDefaultMarriageMatchCodeId").asLong()).isEqualTo(ruzhu);

        // A code from the other domain, or no code at all, is refused and leaves the defaults as they were.
        assertThat(refused(json(put("/api/families/{id}/marriage-defaults", id),
                body("wifeDefaultMarriageMatchCodeId", ruzhu)))).isEqualTo("婚配关系选项无效");
        assertThat(refused(json(put("/api/families/{id}/marriage-defaults", id),
                body("sonInLawDefaultMarriageMatchCodeId", 999_999)))).isEqualTo("婚配关系选项无效");
        // The whole response equals the earlier read, so neither refused update changed anything,
        // including the field it did not send.
        assertThat(getOk("/api/families/{id}/marriage-defaults", id)).isEqualTo(read);
    }

    @Test
    void generationNamesListAddEditDelete() throws Exception {
        long id = createFamily(unique("字辈"));
        String url = "/api/families/{id}/generation-names";
        // A new family starts with no generation names.
        assertThat(getOk(url, id)).isEmpty();
        // The name is trimmed and the outer name is optional.
        long second = postOk(url, body("generationNo", 2, "nameValue", " 德 ", "outerNameValue", "仁"), id)
                .path("id").asLong();
        long third = postOk(url, body("generationNo", 3, "nameValue", "文"), id).path("id").asLong();

        // Each generation number may hold only one row per family, so a second add for generation
        // 2 is refused.
        assertThat(refused(json(post(url, id), body("generationNo", 2, "nameValue", "武"))))
                .isEqualTo("第 2 世已设置字辈，请直接修改");
        // Even with an id, moving another row onto an occupied generation is refused the same way.
        assertThat(refused(json(post(url, id), body("id", third, "generationNo", 2, "nameValue", "武"))))
                .isEqualTo("第 2 世已设置字辈，请直接修改");
        // The inner name is limited to a single character, so a two-character value fails.
        assertThat(refused(json(post(url, id), body("generationNo", 4, "nameValue", "武德"))))
                .isEqualTo("内字辈只能录入一个汉字");

        // Posting with the row's own id edits it in place, and a blank outer name is cleared to
        // null.
        JsonNode edited = postOk(url, body("id", second, "generationNo", 2, "nameValue", "武", "outerNameValue", " "), id);
        assertThat(edited.path("id").asLong()).isEqualTo(second);
        assertThat(edited.path("outerNameValue").isNull()).isTrue();

        JsonNode list = getOk(url, id);
        assertThat(list).hasSize(2);
        // The list is sorted by generation number, with the edited generation 2 first.
        assertThat(list.get(0).path("nameValue").asText()).isEqualTo("武");
        assertThat(list.get(1).path("generationNo").asInt()).isEqualTo(3);

        deleteOk(url + "/{gid}", id, third);
        assertThat(getOk(url, id)).hasSize(1);
        // Deleting the same row again reports it as not found.
        assertThat(refused(delete(url + "/{gid}", id, third))).isEqualTo("字辈不存在");
    }

    @Test
    void collaboratorsLookupAndAdd() throws Exception {
        long familyId = createFamily(unique("协作"));
        long first = register();
        String account = unique("co");
        long second = postOk("/api/auth/register", body("account", account, "password", "secret1",
                "confirmPassword", "secret1", "nickname", "族友")).path("userId").asLong();

        // The account padded with spaces is still found, so lookup trims its input.
        JsonNode found = getOk("/api/users/lookup?account={a}", " " + account + " ");
        assertThat(found.path("userId").asLong()).isEqualTo(second);
        assertThat(found.path("nickname").asText()).isEqualTo("族友");
        // An unregistered account answers 400 with this message.
        assertThat(refused(get("/api/users/lookup?account={a}", unique("no")))).isEqualTo("该手机号或账号尚未在系统中注册");

        postOk("/api/collaborators", body("userId", first, "familyIds", List.of(familyId), "roleCode", "editor"));
        // Adding answers the whole refreshed list, so the earlier collaborator is still in it.
        JsonNode added = postOk("/api/collaborators", body("userId", second, "familyIds", List.of(familyId),
                "roleCode", " viewer "));
        List<JsonNode> rows = withId(added, "familyId", familyId);
        List<Long> users = new ArrayList<>();
        rows.forEach(r -> users.add(r.path("userId").asLong()));
        // Both the earlier and the new collaborator are in the returned list for this family.
        assertThat(users).containsExactlyInAnyOrder(first, second);
        assertThat(withId(getOk("/api/collaborators"), "familyId", familyId)).isEqualTo(rows);
        // The padded role code is stored trimmed.
        assertThat(withId(added, "userId", second).get(0).path("roleCode").asText()).isEqualTo("viewer");

        // The account looked up here is the caller, so adding it is refused with the
        // self-collaboration message.
        long self = getOk("/api/users/lookup?account=local").path("userId").asLong();
        assertThat(refused(json(post("/api/collaborators"), body("userId", self, "familyIds", List.of(familyId),
                "roleCode", "editor")))).isEqualTo("不能将自己添加为协作者");
    }

    @Test
    void dictionariesByDomainKeys() throws Exception {
        // Spaces and a repeated key are tolerated, and the result is an object keyed by domain.
        JsonNode dicts = getOk("/api/dicts?domainKeys={k}", "GENDER, SPOUSE_MATCH_OF_DAUGHTER,GENDER");
        // GENDER codes come back in exactly this order.
        assertThat(dicts.path("GENDER").findValuesAsText("code")).containsExactly("m", "f");
        assertThat(dicts.path("SPOUSE_MATCH_OF_DAUGHTER").findValuesAsText("code")).contains("ruzhu", "zhaoxu");
        // An empty domainKeys parameter is refused.
        assertThat(refused(get("/api/dicts?domainKeys="))).isEqualTo("domainKeys 不能为空");
    }
}
