/*
 * Exercises how requests are bound at the web layer. First, audit rows written while handling a
 * member create carry the local user, a display name, the client IP and the User-Agent, and a
 * failed request leaves no audit user behind on the calling thread. Second, a member search sent
 * as a POST body returns the same items as the GET query form. Third, document page elements keep
 * their camelCase keys (zIndex, xMm and the rest) across a read and a save.
 */
package com.selrebex.genealogy.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.selrebex.genealogy.ApiTestSupport;
import com.selrebex.genealogy.audit.AuditRequestContext;
import com.selrebex.genealogy.entity.OpsAuditLog;
import com.selrebex.genealogy.offline.OfflineLocalUser;
import com.selrebex.genealogy.repository.OpsAuditLogRepository;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Request binding: audit request context, POST member search body, page element keys. */
class RequestBindingApiTest extends ApiTestSupport {

    @Autowired
    OpsAuditLogRepository auditLogRepository;

    /**
     * Supplies the user id that every audit row is expected to carry.
     */
    @Autowired
    OfflineLocalUser localUser;

    @Test
    void auditRowsCarryRequestContext() throws Exception {
        long familyId = createFamily(unique("审计"));
        long lineageId = createLineage(familyId, "长房");
        // Only this request sets a custom User-Agent; the family and lineage were created without
        // one.
        ok(json(post("/api/member").header("User-Agent", "RequestBindingTest/1.0"), body("familyId", familyId,
                "lineageId", lineageId, "nodeKind", "MALE_DING", "parentMemberId", rootMemberId(lineageId),
                "siblingSort", 1, "isLiving", 1, "genderCodeId", codeId("GENDER", "m"),
                "profile", body("surname", "张", "givenName", "审"))));

        // The audit table is shared with other tests, so rows are narrowed to this test's unique
        // family.
        List<OpsAuditLog> rows = auditLogRepository.findAll().stream()
                .filter(r -> r.getFamilyId() == familyId).toList();
        // At least three rows are expected, one each for the family, lineage and member writes of
        // this test.
        assertThat(rows).hasSizeGreaterThanOrEqualTo(3);
        assertThat(rows).allSatisfy(r -> {
            assertThat(r.getUserId()).isEqualTo(localUser.userId());
            assertThat(r.getOperatorDisplayName()).isNotBlank();
            assertThat(r.getClientIp()).isEqualTo("127.0.0.1");
        });
        // anySatisfy rather than allSatisfy, because the earlier creates sent no User-Agent
        // header.
        assertThat(rows).anySatisfy(r -> assertThat(r.getUserAgent()).isEqualTo("RequestBindingTest/1.0"));

        // A failing request on this (MockMvc) thread leaves no context behind.
        call(json(post("/api/member"), body("familyId", familyId)), 400);
        // MockMvc handles the request on the test thread, so reading the context here shows what
        // the failed request left on that thread.
        assertThat(AuditRequestContext.getUserId()).isNull();
    }

    @Test
    void postSearchReadsBodyLikeGet() throws Exception {
        long familyId = createFamily(unique("检索"));
        long lineageId = createLineage(familyId, "长房");
        long root = rootMemberId(lineageId);
        createChild(familyId, lineageId, root, "MALE_DING", "检甲", 1);
        createChild(familyId, lineageId, root, "MALE_DING", "乙", 2);

        // 检甲 matches one member only; 乙 does not contain the keyword.
        JsonNode viaGet = getOk("/api/lineages/{id}/members/search?nameKeyword=检甲", lineageId);
        JsonNode viaPost = postOk("/api/lineages/{id}/members/search",
                body("nameKeyword", "检甲", "page", 0, "size", 20), lineageId);
        assertThat(viaGet.path("items")).hasSize(1);
        // The page and size in the POST body are 0 and 20, so the POST result matches the GET,
        // which gives neither.
        assertThat(viaPost.path("items")).isEqualTo(viaGet.path("items"));
    }

    @Test
    void pageElementKeysSurviveReadAndSave() throws Exception {
        long familyId = createFamily(unique("谱文"));
        long directoryId = getOk("/api/families/{id}/documents/catalog", familyId)
                .path("directories").get(0).path("id").asLong();
        long documentId = postOk("/api/families/{id}/documents",
                body("familyId", familyId, "directoryId", directoryId, "documentName", "序言"), familyId)
                .path("id").asLong();
        // Mixed number forms (12.5 and integers) check that decimal positions are stored and
        // returned as given.
        putOk("/api/documents/{id}/content", body("pages", List.of(body("pageIndex", 0, "elements", List.of(
                body("elementType", "text", "zIndex", 3, "xMm", 12.5, "yMm", 20, "wMm", 80, "hMm", 40,
                        "contentJson", "{\"text\":\"序\"}"))))), documentId);

        JsonNode content = getOk("/api/documents/{id}/content", documentId);
        JsonNode element = content.path("pages").get(0).path("elements").get(0);
        assertThat(element.path("zIndex").asInt()).isEqualTo(3);
        assertThat(element.path("xMm").decimalValue()).isEqualByComparingTo("12.5");
        // Only the camelCase key is present; a lower-cased xmm key would not be read back by
        // clients that send xMm.
        assertThat(element.has("xmm")).isFalse();

        // Sending back what was read keeps every element where it was.
        putOk("/api/documents/{id}/content", content, documentId);
        // Re-reads after saving the document exactly as it was read.
        JsonNode again = getOk("/api/documents/{id}/content", documentId).path("pages").get(0).path("elements").get(0);
        for (String key : List.of("zIndex", "xMm", "yMm", "wMm", "hMm")) {
            // isEqualByComparingTo ignores BigDecimal scale, so 20 and 20.0 count as the same
            // position.
            assertThat(again.path(key).decimalValue()).as(key).isEqualByComparingTo(element.path(key).decimalValue());
        }
    }
}
