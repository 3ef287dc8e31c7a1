/*
 * Base for HTTP tests that start the whole application once and drive its endpoints through
 * MockMvc, with the application's filters in the chain. The data folder property points at one
 * temporary directory made when the class loads. call checks the HTTP status and parses the body,
 * ok also requires envelope code 0 and unwraps data, and the verb helpers build on ok. The create
 * helpers chain these calls to build families, lineages, children and spouses, looking up
 * dictionary ids and root members through the API.
 */
package com.selrebex.genealogy;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Shared base of the HTTP tests: one started program (profile offline) on one temporary data folder,
 * driven through MockMvc with the program's own filters. Each test makes its own family, so tests
 * do not depend on each other.
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class ApiTestSupport {

    /**
     * Created once in the static initializer and shared by every subclass; this class never
     * deletes it.
     */
    protected static final Path DATA_DIR = tempDir();

    @DynamicPropertySource
    static void dataDir(DynamicPropertyRegistry registry) {
        // Registered before the context starts; the supplier hands over the folder made above as
        // app.offline.data-dir.
        registry.add("app.offline.data-dir", DATA_DIR::toString);
    }

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected ObjectMapper mapper;

    private static Path tempDir() {
        try {
            return Files.createTempDirectory("genealogy-test-");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Performs the request and returns the whole JSON envelope, checking the HTTP status. */
    protected JsonNode call(MockHttpServletRequestBuilder request, int status) throws Exception {
        MvcResult result = mvc.perform(request).andReturn();
        String body = result.getResponse().getContentAsString(java.nio.charset.StandardCharsets.UTF_8);
        // The response body is the assertion description, so a wrong status shows what the server
        // answered.
        assertThat(result.getResponse().getStatus()).as(body).isEqualTo(status);
        // An empty body yields a JSON null node rather than a parse error.
        return body.isEmpty() ? mapper.nullNode() : mapper.readTree(body);
    }

    /** Performs the request, expects HTTP 200 with code 0, and returns {@code data}. */
    protected JsonNode ok(MockHttpServletRequestBuilder request) throws Exception {
        JsonNode envelope = call(request, 200);
        // A missing code reads as -1, so it fails the check instead of passing as 0.
        assertThat(envelope.path("code").asInt(-1)).as(envelope.toString()).isZero();
        return envelope.path("data");
    }

    protected MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder request, Object body) throws Exception {
        return request.contentType(MediaType.APPLICATION_JSON).content(mapper.writeValueAsString(body));
    }

    protected JsonNode getOk(String url, Object... vars) throws Exception {
        return ok(get(url, vars));
    }

    protected JsonNode postOk(String url, Object body, Object... vars) throws Exception {
        return ok(json(post(url, vars), body));
    }

    protected JsonNode putOk(String url, Object body, Object... vars) throws Exception {
        return ok(json(put(url, vars), body));
    }

    protected JsonNode deleteOk(String url, Object... vars) throws Exception {
        return ok(delete(url, vars));
    }

    /** Small map literal for request bodies; null values are kept. */
    protected static Map<String, Object> body(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Keys sit at even positions and values at odd ones; for example, body("a", 1, "b", null)
        // gives {a=1, b=null} in that order. An odd count fails on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    protected static String unique(String prefix) {
        // Appends the first 8 characters of a random UUID, so repeated runs against the shared
        // folder do not clash on names.
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Creates a family owned by the local user and returns its id. */
    protected long createFamily(String name) throws Exception {
        // The family gets a fixed surname and ancestor; the new id is read from data.id.
        return postOk("/api/families", body("familyName", name, "familySurname", "张", "ancestor", "张始祖"))
                .path("id").asLong();
    }

    /** Creates a lineage (with its root ancestor) and returns the lineage id. */
    protected long createLineage(long familyId, String name) throws Exception {
        return postOk("/api/lineages", body("familyId", familyId, "lineageName", name, "surname", "张",
                "progenitor", "张始祖", "location", "北京")).path("id").asLong();
    }

    /** The root ancestor of a lineage, from the whole tree. */
    protected long rootMemberId(long lineageId) throws Exception {
        // The root is the first node whose parentMemberId and attachedToMemberId are both explicit
        // JSON nulls. path() on a missing field is not isNull(), so a node lacking these fields
        // never matches.
        for (JsonNode node : getOk("/api/tree?lineageId={id}", lineageId)) {
            if (node.path("parentMemberId").isNull() && node.path("attachedToMemberId").isNull()) {
                return node.path("id").asLong();
            }
        }
        throw new AssertionError("lineage " + lineageId + " has no root");
    }

    /** Dictionary code id, e.g. {@code codeId("GENDER", "m")}. */
    protected long codeId(String domainKey, String code) throws Exception {
        // The dictionary response is an object keyed by domain key, each holding a list of items
        // with code and id.
        for (JsonNode item : getOk("/api/dicts?domainKeys={k}", domainKey).path(domainKey)) {
            if (code.equals(item.path("code").asText())) {
                return item.path("id").asLong();
            }
        }
        throw new AssertionError("no code " + domainKey + "/" + code);
    }

    /**
     * Creates a son or daughter under a parent; nodeKind MALE_DING or FEMALE_BIO. Like the client, it sends
     * the generation (the parent's plus one): the server stores generationNo as given and never derives it.
     */
    protected long createChild(long familyId, long lineageId, long parentId, String nodeKind, String given, int sort)
            throws Exception {
        // The gender code follows the node kind: m for MALE_DING, f otherwise.
        String gender = "MALE_DING".equals(nodeKind) ? "m" : "f";
        // For example, a parent at generation 3 gives a child at generation 4.
        int generation = getOk("/api/member/{id}", parentId).path("member").path("generationNo").asInt() + 1;
        return postOk("/api/member", body("familyId", familyId, "lineageId", lineageId, "nodeKind", nodeKind,
                "parentMemberId", parentId, "siblingSort", sort, "generationNo", generation, "isLiving", 1, "displaySurname", "张",
                "displayGiven", given, "displayFullName", "张" + given, "genderCodeId", codeId("GENDER", gender),
                "profile", body("surname", "张", "givenName", given))).path("id").asLong();
    }

    /** Attaches a wife (FEMALE_SPOUSE_OF_MALE) or son-in-law (SON_IN_LAW) to a member. */
    protected long createSpouse(long familyId, long lineageId, long attachedTo, String nodeKind, String surname,
                                String given) throws Exception {
        // The attachment role and gender follow the kind: a son-in-law is SPOUSE_OF_DAUGHTER and
        // m, any other kind SPOUSE_OF_MALE and f.
        boolean sonInLaw = "SON_IN_LAW".equals(nodeKind);
        return postOk("/api/member", body("familyId", familyId, "lineageId", lineageId, "nodeKind", nodeKind,
                "attachedToMemberId", attachedTo, "attachmentRole", sonInLaw ? "SPOUSE_OF_DAUGHTER" : "SPOUSE_OF_MALE",
                "siblingSort", 1, "isLiving", 1,
                "displaySurname", surname, "displayGiven", given, "displayFullName", surname + given, "genderCodeId", codeId("GENDER", sonInLaw ? "m" : "f"),
                "profile", body("surname", surname, "givenName", given)))
                .path("id").asLong();
    }
}
