/*
 * Reads the public app-info endpoints under the offline profile and checks that admin-only actions
 * are refused for the local user. Each test then reads the public endpoint again to confirm that
 * the refused calls stored nothing. The maintenance refusals arrive as status 500, while the
 * version refusal is status 400.
 */
package com.selrebex.genealogy.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.selrebex.genealogy.ApiTestSupport;

import org.junit.jupiter.api.Test;

/** Environment flags, maintenance notice, system version. */
class AppInfoApiTest extends ApiTestSupport {

    @Test
    void envReportsOfflineProfileWithoutDevTools() throws Exception {
        JsonNode env = getOk("/api/app/env");
        // The offline profile reports no dev mode and hides the dev tools.
        assertThat(env.path("profile").asText()).isEqualTo("offline");
        assertThat(env.path("dev").asBoolean()).isFalse();
        assertThat(env.path("showDevTools").asBoolean()).isFalse();
    }

    @Test
    void maintenanceIsPublicToReadAndAdminOnlyToManage() throws Exception {
        JsonNode notice = getOk("/api/app/maintenance");
        // With nothing configured, the notice is disabled, idle and set to a 5-minute lead.
        assertThat(notice.path("enabled").asBoolean()).isFalse();
        assertThat(notice.path("phase").asText()).isEqualTo("IDLE");
        assertThat(notice.path("noticeMinutesBefore").asInt()).isEqualTo(5);
        // The local user is no platform admin; the service refuses with IllegalStateException (500).
        for (JsonNode refused : new JsonNode[] {
                call(get("/api/app/maintenance/admin"), 500),
                call(json(put("/api/app/maintenance"), body("enabled", true, "startAt", "2030-01-01T10:00")), 500),
                call(post("/api/app/maintenance/clear"), 500)}) {
            assertThat(refused.path("message").asText()).isEqualTo("无权限管理维护公告");
        }
        // The refused PUT left no start time behind.
        assertThat(getOk("/api/app/maintenance").path("startAt").isNull()).isTrue();
    }

    @Test
    void systemVersionIsReadableAndAdminOnlyToUpdate() throws Exception {
        // With no stored setting the default comes back in the display form, with its V.
        assertThat(getOk("/api/app/system-version").path("version").asText()).isEqualTo("V1.0.0");
        // Unlike the maintenance calls, this refusal is a 400 with its own message.
        JsonNode refused = call(json(put("/api/app/system-version"), body("version", "1.2.3")), 400);
        assertThat(refused.path("message").asText()).isEqualTo("无权限修改系统版本号");
        // A null updatedAt shows that no version was stored.
        assertThat(getOk("/api/app/system-version").path("updatedAt").isNull()).isTrue();
    }
}
