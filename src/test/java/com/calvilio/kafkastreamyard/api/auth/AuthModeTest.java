/*
 * Exercises local sign-in over HTTP: bootstrapping the first admin, password login, admin-only
 * user management, password changes, logout, session expiry and per-user playbook visibility. Each
 * test creates its own users under distinct names, so the tests can share one application and one
 * working dir in any order. Sessions travel as a cookie token. The expiry test goes past the API
 * and edits the sessions file through the same file store the application uses, then checks that
 * the refused session was also removed from that file.
 */
package com.calvilio.kafkastreamyard.api.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.options;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvilio.kafkastreamyard.api.AuthModeTestSupport;
import com.calvilio.kafkastreamyard.api.store.AtomicJsonFileStore;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import jakarta.servlet.http.Cookie;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

class AuthModeTest extends AuthModeTestSupport {

    @Autowired
    AtomicJsonFileStore fileStore;

    @Test
    void bootstrapSignsInTheFirstAdminAndIsThenRefused() throws Exception {
        // The admin cookie comes from the support class, and /me confirms that it belongs to the
        // bootstrapped admin with the ADMIN role.
        JsonNode me = as(adminCookie(), HttpMethod.GET, "/api/auth/me", null, 200);
        assertThat(me.get("username").asText()).isEqualTo(ADMIN);
        assertThat(me.get("role").asText()).isEqualTo("ADMIN");
        assertThat(get("/api/auth/status").get("usersExist").asBoolean()).isTrue();
        // Once any user exists, bootstrap is closed, so a second attempt is refused with 403
        // instead of creating another admin.
        call(HttpMethod.POST, "/api/auth/bootstrap", Map.of("username", "second", "password", PASSWORD), 403);
    }

    @Test
    void loginNeedsTheRightPassword() throws Exception {
        newUser("login-user");
        // A wrong password and an unknown username both fail with the same 401, so the response
        // does not tell which one was wrong.
        call(HttpMethod.POST, "/api/auth/login", Map.of("username", "login-user", "password", "wrong-pass"), 401);
        call(HttpMethod.POST, "/api/auth/login", Map.of("username", "nobody", "password", PASSWORD), 401);
        // The padded, mixed-case name still signs in and /me reports login-user, so usernames are
        // matched after trimming and ignoring case.
        String token = signIn("/api/auth/login", " Login-User ", PASSWORD);
        JsonNode me = as(token, HttpMethod.GET, "/api/auth/me", null, 200);
        assertThat(me.get("username").asText()).isEqualTo("login-user");
        assertThat(me.get("role").asText()).isEqualTo("USER");
    }

    @Test
    void onlyAdminsManageUsers() throws Exception {
        String user = newUser("managed-user");
        String userId = as(user, HttpMethod.GET, "/api/auth/me", null, 200).get("id").asText();
        // A plain USER gets 403 on listing, creating and deleting users, even when the created
        // user would be an ADMIN.
        as(user, HttpMethod.GET, "/api/auth/users", null, 403);
        as(user, HttpMethod.POST, "/api/auth/users", Map.of("username", "x-user", "password", PASSWORD, "role", "ADMIN"), 403);
        as(user, HttpMethod.DELETE, "/api/auth/users/" + userId, null, 403);

        String admin = adminCookie();
        JsonNode users = as(admin, HttpMethod.GET, "/api/auth/users", null, 200);
        assertThat(users.findValuesAsText("username")).contains(ADMIN, "managed-user");
        // The user list never carries password hashes.
        assertThat(users.findValues("passwordHash")).isEmpty();
        String adminId = as(admin, HttpMethod.GET, "/api/auth/me", null, 200).get("id").asText();
        // An admin cannot delete their own account, and this is refused with 400 rather than 403.
        as(admin, HttpMethod.DELETE, "/api/auth/users/" + adminId, null, 400);

        as(admin, HttpMethod.DELETE, "/api/auth/users/" + userId, null, 204);
        // Deleting a user also ends that user's live sessions, so the user's earlier cookie now
        // gets 401.
        as(user, HttpMethod.GET, "/api/auth/me", null, 401);
        assertThat(as(admin, HttpMethod.GET, "/api/auth/users", null, 200).findValuesAsText("username"))
                .doesNotContain("managed-user");
    }

    @Test
    void passwordChangeEndsEverySessionOfTheUser() throws Exception {
        String first = newUser("pw-user");
        // The user has two sessions, so the test can show that a password change ends both of them
        // and not only the one that made the change.
        String second = signIn("/api/auth/login", "pw-user", PASSWORD);
        // The current password is checked first; a wrong one is refused with 401 and leaves the
        // password unchanged.
        as(first, HttpMethod.POST, "/api/auth/password", Map.of("currentPassword", "wrong-pass", "newPassword", "secret-2"), 401);
        as(first, HttpMethod.POST, "/api/auth/password", Map.of("currentPassword", PASSWORD, "newPassword", "secret-2"), 204);
        as(first, HttpMethod.GET, "/api/auth/me", null, 401);
        as(second, HttpMethod.GET, "/api/auth/me", null, 401);
        // After the change the old password no longer signs in, while the new one does.
        call(HttpMethod.POST, "/api/auth/login", Map.of("username", "pw-user", "password", PASSWORD), 401);
        as(signIn("/api/auth/login", "pw-user", "secret-2"), HttpMethod.GET, "/api/auth/me", null, 200);
    }

    @Test
    void logoutEndsTheSessionAndClearsTheCookie() throws Exception {
        String token = newUser("logout-user");
        // The session cookie is sent by hand because the test also checks the response header:
        // Max-Age=0 tells the browser to drop the cookie.
        mvc.perform(request(HttpMethod.POST, "/api/auth/logout").cookie(new Cookie(SessionManager.COOKIE_NAME, token)))
                .andExpect(status().isNoContent())
                .andExpect(header().string("Set-Cookie", containsString("Max-Age=0")));
        as(token, HttpMethod.GET, "/api/auth/me", null, 401);
    }

    @Test
    void apiAnswers401WithoutASessionExceptToSignIn() throws Exception {
        // Every API path here needs a session and answers 401 without one.
        for (String path : List.of("/api/auth/me", "/api/kafka-playbooks", "/api/cloud-sync/status", "/api/license/status")) {
            call(HttpMethod.GET, path, null, 401);
        }
        // A token that no session holds is refused the same way as no token at all.
        as("0".repeat(64), HttpMethod.GET, "/api/auth/me", null, 401);
        // The calls below must work without a session, because a client makes them before it can
        // sign in; the mode reports local auth.
        assertThat(get("/api/mode").get("authMode").asText()).isEqualTo("local");
        get("/api/auth/status");
        adminCookie();
        signIn("/api/auth/login", ADMIN, PASSWORD);
        // Bootstrap can be reached without a session, but it is refused with 403 because users
        // already exist.
        call(HttpMethod.POST, "/api/auth/bootstrap", Map.of("username", "late", "password", PASSWORD), 403);
        // A CORS preflight carries no cookie, so it must pass without a session for a browser dev
        // origin to reach the API.
        mvc.perform(options("/api/kafka-playbooks").header("Origin", "http://localhost:5173")
                .header("Access-Control-Request-Method", "GET")).andExpect(status().isOk());
    }

    @Test
    void expiredSessionsAreRefusedAndDropped() throws Exception {
        String userId = as(newUser("expiry-user"), HttpMethod.GET, "/api/auth/me", null, 200).get("id").asText();
        // A fixed token whose record is written straight into the sessions file, skipping login.
        String expired = "e".repeat(64);
        long now = System.currentTimeMillis();
        // The read falls back to an empty list when the file is absent, and copying into a new
        // ArrayList keeps the list mutable for the add below.
        List<SessionRecord> sessions = new ArrayList<>(fileStore.read("sessions.json", new TypeReference<List<SessionRecord>>() {}, ArrayList::new));
        // The session was created 90,000,000 ms (25 hours) ago and expired 1 ms before now, so it
        // is already past its expiry when it is used.
        sessions.add(new SessionRecord(expired, userId, now - 90_000_000L, now - 1));
        fileStore.write("sessions.json", sessions);

        as(expired, HttpMethod.GET, "/api/auth/me", null, 401);
        // Refusing the expired token also deletes its record from the file, not only from the
        // response.
        assertThat(fileStore.read("sessions.json", new TypeReference<List<SessionRecord>>() {}, ArrayList::new))
                .extracting(SessionRecord::token).doesNotContain(expired);
    }

    @Test
    void eachUserSeesOwnPlaybooksAndTheSharedOnes() throws Exception {
        String owner = newUser("playbook-owner");
        String other = newUser("playbook-other");
        String privateId = "0b000000-0000-0000-0000-000000000001";
        String sharedId = "0b000000-0000-0000-0000-000000000002";
        // The second playbook asks for SHARED visibility; the first gives no visibility at all.
        as(owner, HttpMethod.PUT, "/api/kafka-playbooks", List.of(
                Map.of("id", privateId, "name", "Mine", "script", "a", "updatedAt", 1),
                Map.of("id", sharedId, "name", "Team", "script", "b", "updatedAt", 2, "visibility", "SHARED")), 200);

        JsonNode seenByOther = as(other, HttpMethod.GET, "/api/kafka-playbooks", null, 200);
        // Another user sees only the shared playbook and not the owner's private one.
        assertThat(seenByOther.findValuesAsText("id")).containsExactly(sharedId);
        assertThat(seenByOther.get(0).get("visibility").asText()).isEqualTo("SHARED");
        JsonNode seenByOwner = as(owner, HttpMethod.GET, "/api/kafka-playbooks", null, 200);
        // The owner sees both playbooks, with the shared one listed first, and the playbook sent
        // without a visibility comes back as PRIVATE.
        assertThat(seenByOwner.findValuesAsText("id")).containsExactly(sharedId, privateId);
        assertThat(seenByOwner.findValuesAsText("visibility")).containsExactly("SHARED", "PRIVATE");
    }
}
