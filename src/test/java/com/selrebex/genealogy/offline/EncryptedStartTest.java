/*
 * Starts the whole application with encryption switched on, against a temporary data folder that
 * already holds a keystore. It checks that a family written in one run is read back after a
 * restart, while the database file on disk never shows it as plain text. createKeystore runs
 * before each test, so every start finds a keystore. startEncrypted reuses OfflineStartTest.start
 * and adds the encryption flag and the unlock password as command-line arguments. The refusal test
 * runs its cases in a set order: first an unencrypted start, then a wrong password, then a
 * keystore edited to carry another machine fingerprint.
 */
package com.selrebex.genealogy.offline;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.catchThrowable;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.selrebex.genealogy.offline.crypto.KeyUnlockException;
import com.selrebex.genealogy.offline.crypto.OfflineKeystore;
import com.selrebex.genealogy.offline.crypto.RecoveryKey;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

/** Encrypted start on a keystore folder, its reopen, and the refusals. */
class EncryptedStartTest {

    /**
     * The keystore is created with this password, and only this password unlocks the folder in
     * these tests.
     */
    private static final String PASSWORD = "Tree-of-Zhang-7";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @TempDir
    Path dataDir;

    /**
     * Runs before each test so that a start always meets an existing keystore while no database
     * file exists yet.
     */
    @BeforeEach
    void createKeystore() {
        // Few iterations keep the test fast; they are stored in the file, so the program opens it as usual.
        OfflineKeystore.forTesting(dataDir.resolve("keystore.json"), 1000).create(PASSWORD.toCharArray(), RecoveryKey.generate());
    }

    /**
     * The password travels as a plain command-line property, so each call can try a different one
     * against the same keystore.
     */
    private ConfigurableApplicationContext startEncrypted(String password) {
        return OfflineStartTest.start(dataDir, "--app.offline.encryption.enabled=true",
                "--app.offline.unlock-password=" + password);
    }

    @Test
    void startsEncryptedAndReopens() throws Exception {
        // The nanoTime suffix makes the name unlikely to occur in the file by chance, which gives
        // the final doesNotContain check its meaning.
        String name = "CipherFamily" + System.nanoTime();
        try (ConfigurableApplicationContext app = startEncrypted(PASSWORD)) {
            assertThat(dataDir.resolve("genealogy.mv.db")).exists();
            // http asserts status 200 and code 0, so a failed write fails here and not later at
            // the reopen.
            http(app, "POST", "{\"familyName\":\"" + name + "\",\"familySurname\":\"张\",\"ancestor\":\"张始祖\"}");
        }
        // A second context on the same folder must unlock with the same password and find the row
        // written by the first.
        try (ConfigurableApplicationContext app = startEncrypted(PASSWORD)) {
            assertThat(http(app, "GET", null)).contains(name);
        }
        // Both contexts are closed by now. ISO_8859_1 maps each byte to one char, so decoding
        // arbitrary bytes cannot fail and the header compares byte for byte.
        assertThat(new String(Files.readAllBytes(dataDir.resolve("genealogy.mv.db")), StandardCharsets.ISO_8859_1))
                .startsWith("H2encrypt").doesNotContain(name);
    }

    @Test
    void refusesWrongPasswordUnencryptedStartAndOtherMachine() throws Exception {
        // A plain start on a folder that has a keystore must fail. The text is searched through
        // the whole stack trace because the startup wraps the original exception.
        assertThatThrownBy(() -> OfflineStartTest.start(dataDir)).hasStackTraceContaining("设过数据口令");
        // The guard runs before the data source, so no plain data file was created.
        assertThat(dataDir.resolve("genealogy.mv.db")).doesNotExist();

        // A wrong password must fail with WRONG_PASSWORD.
        assertThat(reason(catchThrowable(() -> startEncrypted("Wrong-pass-55")))).isEqualTo(KeyUnlockException.Reason.WRONG_PASSWORD);

        Path keystore = dataDir.resolve("keystore.json");
        // The keystore is read as a JSON tree, and only the fingerprint field is replaced before
        // the tree is written back.
        ObjectNode doc = (ObjectNode) MAPPER.readTree(keystore.toFile());
        doc.put("machineFingerprint", "c29tZSBvdGhlciBjb21wdXRlcg==");
        MAPPER.writeValue(keystore.toFile(), doc);
        // The password is still wrong here, yet the reason is DIFFERENT_MACHINE, so the machine
        // check runs before the password check.
        assertThat(reason(catchThrowable(() -> startEncrypted("Wrong-pass-55")))).isEqualTo(KeyUnlockException.Reason.DIFFERENT_MACHINE);
    }

    /**
     * Walks the cause chain to the first KeyUnlockException. If there is none, the assertion fails
     * and names the outer throwable instead of failing with a NullPointerException.
     */
    private static KeyUnlockException.Reason reason(Throwable thrown) {
        Throwable t = thrown;
        while (t != null && !(t instanceof KeyUnlockException)) {
            t = t.getCause();
        }
        assertThat(t).as("KeyUnlockException in %s", thrown).isNotNull();
        return ((KeyUnlockException) t).getReason();
    }

    /**
     * With json null the builder keeps its default GET and sends no body; otherwise the given
     * method is sent with a JSON body.
     */
    private static String http(ConfigurableApplicationContext app, String method, String json) throws Exception {
        // Because server.port is 0, the real port is known only after startup and is read from
        // this property.
        String port = app.getEnvironment().getProperty("local.server.port");
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/families"));
        if (json != null) {
            request.header("Content-Type", "application/json").method(method, HttpRequest.BodyPublishers.ofString(json));
        }
        HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
        assertThat(response.body()).contains("\"code\":0");
        return response.body();
    }
}
