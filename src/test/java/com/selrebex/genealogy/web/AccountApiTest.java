/*
 * Drives the account endpoints through the ApiTestSupport helpers in one ordered test: checking an
 * account, registration refusals, registration, login, then me, change-password and logout. The
 * web layer runs offline, so every request acts as the local user whatever token it carries. Login
 * still creates real sessions, which the test inspects directly through AuthSessionService, and
 * logout revokes them. Refusals come back as status 400, and refused extracts their message.
 */
package com.selrebex.genealogy.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.selrebex.genealogy.ApiTestSupport;
import com.selrebex.genealogy.service.AuthSessionService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Register, check account, login, me, change password, logout. */
class AccountApiTest extends ApiTestSupport {

    /**
     * Used to check the session table behind a token directly, beside what the endpoints report.
     */
    @Autowired
    AuthSessionService authSessionService;

    private String refused(MockHttpServletRequestBuilder request) throws Exception {
        return call(request, 400).path("message").asText();
    }

    @Test
    void registerCheckLoginMeChangePasswordLogout() throws Exception {
        // A unique account avoids clashes with accounts registered by other tests.
        String account = unique("zu");
        assertThat(getOk("/api/auth/check-account?account={a}", account).path("available").asBoolean()).isTrue();
        // A phone-number account is reported as invalid rather than as unavailable.
        JsonNode mobile = getOk("/api/auth/check-account?account=13800000000");
        assertThat(mobile.path("valid").asBoolean()).isFalse();
        assertThat(mobile.path("message").asText()).startsWith("暂不支持手机号注册");

        // Password rules and the confirm check.
        assertThat(refused(json(post("/api/auth/register"), body("account", account, "password", "12345",
                "confirmPassword", "12345")))).isEqualTo("password: 密码长度为6-32位");
        // Matching length but a different confirm value gets its own message.
        assertThat(refused(json(post("/api/auth/register"), body("account", account, "password", "secret1",
                "confirmPassword", "secret2")))).isEqualTo("两次输入的密码不一致");
        // An account that starts with a digit breaks the account pattern.
        assertThat(refused(json(post("/api/auth/register"), body("account", "1" + account, "password", "secret1",
                "confirmPassword", "secret1")))).isEqualTo("账号须以字母开头，长度4-32位，仅含字母/数字/下划线");

        JsonNode registered = postOk("/api/auth/register",
                body("account", account, "password", "secret1", "confirmPassword", "secret1"));
        // The nickname is derived from the account when none is given.
        assertThat(registered.path("nickname").asText()).isEqualTo("用户" + account);
        assertThat(registered.path("token").asText()).isNotBlank();
        assertThat(refused(json(post("/api/auth/register"), body("account", account, "password", "secret1",
                "confirmPassword", "secret1")))).isEqualTo("该账号已被注册");
        // After registration the account is still valid but no longer available.
        JsonNode taken = getOk("/api/auth/check-account?account={a}", account);
        assertThat(taken.path("valid").asBoolean()).isTrue();
        assertThat(taken.path("available").asBoolean()).isFalse();

        assertThat(refused(json(post("/api/auth/login"), body("account", account, "password", "wrong1"))))
                .isEqualTo("账号或密码错误");
        // Spaces around the account are tolerated, and the login resolves to the same user id as
        // the registration.
        JsonNode login = postOk("/api/auth/login", body("account", " " + account + " ", "password", "secret1"));
        assertThat(login.path("userId").asLong()).isEqualTo(registered.path("userId").asLong());
        String token = login.path("token").asText();
        // The login token maps to an active session of that user.
        assertThat(authSessionService.resolveActive(token)).get()
                .extracting(AuthSessionService.ResolvedSession::userId).isEqualTo(login.path("userId").asLong());

        // Offline, every request acts as the local user, whatever token it carries.
        String bearer = "Bearer " + token;
        JsonNode me = ok(get("/api/auth/me").header("Authorization", bearer));
        // The session belongs to the registered account, yet me reports the local account.
        assertThat(me.path("account").asText()).isEqualTo("local");
        // So change-password reaches the local user, who has no password and cannot log in with one.
        assertThat(refused(json(post("/api/auth/change-password").header("Authorization", bearer),
                body("oldPassword", "secret1", "newPassword", "secret2", "confirmPassword", "secret2"))))
                .isEqualTo("该账号尚未设置密码");
        // Without any token, a mismatched confirm is refused with its own message.
        assertThat(refused(json(post("/api/auth/change-password"),
                body("oldPassword", "secret1", "newPassword", "secret2", "confirmPassword", "secret3"))))
                .isEqualTo("两次输入的新密码不一致");
        // The local account cannot log in with a password.
        assertThat(refused(json(post("/api/auth/login"), body("account", "local", "password", "secret1"))))
                .isEqualTo("该账号尚未设置密码，请联系管理员");

        ok(post("/api/auth/logout").header("Authorization", bearer));
        // Logout revokes the session, and a second logout without a header is still answered ok.
        assertThat(authSessionService.resolveActive(token)).isEmpty();
        ok(post("/api/auth/logout"));
    }
}
