/*
 * Runs OfflineSetupCli in process: each call writes one JSON request to an input stream, reads one
 * JSON reply from the output stream and records the exit code. call always adds dataDir to the
 * request, and ok also asserts that the reply is ok and the exit code is 0. The steps in the first
 * test depend on each other, because every setup, change or recover rewrites the keystore in
 * dataDir. After a change or recover, only the newest password still verifies.
 */
package com.selrebex.genealogy.offline.setup;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The launcher's walk through OfflineSetupCli: status, password checks, setup, verify, change, recover. */
class OfflineSetupCliTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The recovery file goes into a separate temporary folder, so setup reports it as not
     * colocated with the data.
     */
    @TempDir
    Path dataDir;
    @TempDir
    Path keyDir;

    /**
     * Every run overwrites this field, so it must be read right after the call whose result it
     * reflects.
     */
    private int exitCode;

    @Test
    void walksSetupVerifyChangeAndRecover() throws Exception {
        assertThat(ok("action", "status").path("initialized").asBoolean()).isFalse();
        // check-password replies ok with an accepted flag rather than an error, so ok serves for
        // both the short and the strong password.
        assertThat(ok("action", "check-password", "password", "1234").path("accepted").asBoolean()).isFalse();
        assertThat(ok("action", "check-password", "password", "Tree-of-Zhang-7").path("accepted").asBoolean()).isTrue();

        Path keyFile = keyDir.resolve("zhang.zykey");
        JsonNode setup = ok("action", "setup", "password", "Tree-of-Zhang-7", "recoveryPath", keyFile.toString(),
                "familyName", "张氏");
        String recoveryKey = setup.path("recoveryKey").asText();
        // The returned recovery key is 44 characters long and ends with the lastFour value.
        assertThat(recoveryKey).hasSize(44).endsWith(setup.path("lastFour").asText());
        assertThat(setup.path("colocated").asBoolean()).isFalse();
        assertThat(keyFile).content(StandardCharsets.UTF_8).contains(recoveryKey, "张氏");
        assertThat(ok("action", "status").path("initialized").asBoolean()).isTrue();

        assertThat(ok("action", "verify-password", "password", "Tree-of-Zhang-7").path("unlocked").asBoolean()).isTrue();
        // call is used instead of ok because this reply is a failure and exits with 1.
        JsonNode wrong = call("action", "verify-password", "password", "Tree-of-Wang-7");
        assertThat(wrong.path("reason").asText()).isEqualTo("WRONG_PASSWORD");
        assertThat(exitCode).isEqualTo(1);

        ok("action", "change-password", "currentPassword", "Tree-of-Zhang-7", "newPassword", "Second-pass-42");
        ok("action", "verify-password", "password", "Second-pass-42");

        // The lower-cased key still recovers, so key matching ignores letter case.
        ok("action", "recover", "recoveryKey", recoveryKey.toLowerCase(), "newPassword", "Third-pass-99");
        ok("action", "verify-password", "password", "Third-pass-99");
        // Recovery also works from the key file instead of the typed key.
        ok("action", "recover", "recoveryFile", keyFile.toString(), "newPassword", "Fourth-pass-55");
        ok("action", "verify-password", "password", "Fourth-pass-55");
        // The password set by the earlier recover no longer unlocks.
        assertThat(call("action", "verify-password", "password", "Third-pass-99").path("ok").asBoolean()).isFalse();
    }

    @Test
    void refusesSecondSetupAndInvalidRequests() throws Exception {
        ok("action", "setup", "password", "Tree-of-Zhang-7", "recoveryPath", dataDir.resolve("k.zykey").toString());
        // A second setup on an initialized folder fails and must not write its recovery file.
        JsonNode again = call("action", "setup", "password", "Tree-of-Zhang-7", "recoveryPath", keyDir.resolve("k2.zykey").toString());
        assertThat(again.path("ok").asBoolean()).isFalse();
        assertThat(exitCode).isEqualTo(1);
        assertThat(keyDir.resolve("k2.zykey")).doesNotExist();

        // Truncated JSON is answered with a JSON error reply and exit code 1, not with an
        // exception.
        JsonNode invalid = run("{\"action\":\"status\",");
        assertThat(invalid.path("ok").asBoolean()).isFalse();
        assertThat(invalid.path("error").asText()).contains("JSON");
        assertThat(exitCode).isEqualTo(1);
    }

    private JsonNode ok(String... pairs) throws Exception {
        JsonNode response = call(pairs);
        assertThat(response.path("ok").asBoolean()).as(response.toString()).isTrue();
        assertThat(exitCode).isZero();
        return response;
    }

    /**
     * Reads pairs two at a time into an insertion-ordered map. An odd count throws
     * ArrayIndexOutOfBoundsException, and a repeated key, dataDir included, is overwritten by the
     * later value.
     */
    private JsonNode call(String... pairs) throws Exception {
        Map<String, String> request = new LinkedHashMap<>();
        request.put("dataDir", dataDir.toString());
        for (int i = 0; i < pairs.length; i += 2) {
            request.put(pairs[i], pairs[i + 1]);
        }
        return run(MAPPER.writeValueAsString(request));
    }

    private JsonNode run(String input) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exitCode = OfflineSetupCli.run(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)), out);
        return MAPPER.readTree(out.toString(StandardCharsets.UTF_8));
    }
}
