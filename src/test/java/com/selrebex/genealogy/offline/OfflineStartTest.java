/*
 * Starts the real application on a temporary data folder and checks what the first start creates
 * and what a restart keeps. On restart, the seeded reference codes and the single local user must
 * not be added a second time. The refusal test also opens the database directly, through JPA or a
 * bare H2 connection, to produce a file that is too new or that belongs to another program. Each
 * context is closed before the next start on the same folder.
 */
package com.selrebex.genealogy.offline;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.selrebex.genealogy.GenealogyApplication;
import com.selrebex.genealogy.entity.OfflineSchemaVersion;
import com.selrebex.genealogy.repository.IamUserRepository;
import com.selrebex.genealogy.repository.MdmRefCodeRepository;

import jakarta.persistence.EntityManagerFactory;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/** Start on a new data folder, restart on it, and the two refusals of a foreign or newer file. */
class OfflineStartTest {

    @TempDir
    Path dataDir;

    /**
     * Puts the data folder and port 0 first and appends the extra arguments after them. For
     * example, two extras give an array of length 4. The returned context is owned by the caller,
     * who must close it; EncryptedStartTest uses this method too.
     */
    static ConfigurableApplicationContext start(Path dataDir, String... extra) {
        String[] args = new String[extra.length + 2];
        args[0] = "--app.offline.data-dir=" + dataDir;
        args[1] = "--server.port=0";
        System.arraycopy(extra, 0, args, 2, extra.length);
        return new SpringApplicationBuilder(GenealogyApplication.class).run(args);
    }

    @Test
    void startsOnNewFolderAndReopensIt() {
        long codes;
        Long localId;
        try (ConfigurableApplicationContext app = start(dataDir)) {
            assertThat(dataDir.resolve("genealogy.mv.db")).exists();
            // A new file starts at schema version 1.
            assertThat(version(app).getSchemaVersion()).isEqualTo(1);
            codes = app.getBean(MdmRefCodeRepository.class).count();
            assertThat(codes).isPositive();
            localId = app.getBean(OfflineLocalUser.class).userId();
            assertThat(app.getBean(IamUserRepository.class).findFirstByAccount(OfflineLocalUser.ACCOUNT)).isPresent();
        }
        // The restart must keep the same code count, exactly one user and the same local user id,
        // so seeding runs only on a new file.
        try (ConfigurableApplicationContext app = start(dataDir)) {
            assertThat(app.getBean(MdmRefCodeRepository.class).count()).isEqualTo(codes);
            assertThat(app.getBean(IamUserRepository.class).count()).isEqualTo(1);
            assertThat(app.getBean(OfflineLocalUser.class).userId()).isEqualTo(localId);
        }
    }

    @Test
    void refusesForeignOrNewerFile() throws Exception {
        try (ConfigurableApplicationContext app = start(dataDir)) {
            var em = app.getBean(EntityManagerFactory.class).createEntityManager();
            em.getTransaction().begin();
            // Raises the stored version above what the client knows, so the next start treats the
            // file as newer and refuses it.
            em.createQuery("update OfflineSchemaVersion v set v.schemaVersion = 99").executeUpdate();
            em.getTransaction().commit();
            em.close();
        }
        assertThatThrownBy(() -> start(dataDir)).hasStackTraceContaining("比当前客户端");

        // A bare H2 file in a subfolder with an unrelated table has no version table, which the
        // start must refuse.
        Path foreign = dataDir.resolve("foreign");
        try (Connection c = DriverManager.getConnection("jdbc:h2:file:" + foreign.resolve("genealogy"), "sa", "")) {
            c.createStatement().execute("create table other_app(id int)");
        }
        assertThatThrownBy(() -> start(foreign)).hasStackTraceContaining("找不到版本表");
    }

    /**
     * Reads the version row with id 1 and closes the EntityManager even if find throws.
     */
    private static OfflineSchemaVersion version(ConfigurableApplicationContext app) {
        var em = app.getBean(EntityManagerFactory.class).createEntityManager();
        try {
            return em.find(OfflineSchemaVersion.class, 1L);
        } finally {
            em.close();
        }
    }
}
