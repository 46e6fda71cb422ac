/*
 * Walks the licence flow for one admin session while every remote sign-in call fails. The status
 * starts signed out and carries a device id. Code requests and verification are refused, and each
 * refusal names the remote path it called. Logout still succeeds, and the device id is the same
 * before and after, so it does not depend on sign-in.
 */
package com.calvilio.kafkastreamyard.api.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.calvilio.kafkastreamyard.api.AuthModeTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** Against the licence server stand-in, which refuses every call. */
class LicenseControllerTest extends AuthModeTestSupport {

    @Test
    void refusedSignInLeavesTheLicenceSignedOutOnTheSameDevice() throws Exception {
        String token = adminCookie();
        JsonNode before = as(token, HttpMethod.GET, "/api/license/status", null, 200);
        assertThat(before.get("authenticated").asBoolean()).isFalse();
        String deviceId = before.get("deviceId").asText();
        assertThat(deviceId).isNotBlank();

        // The mixed-case email is accepted far enough to reach the remote call. The 400 here comes
        // from the refusal whose text is checked, not from input validation.
        JsonNode requested = as(token, HttpMethod.POST, "/api/license/request-code", Map.of("email", "Me@Example.com"), 400);
        assertThat(requested.get("message").asText()).contains("Refused by the local licence server stand-in", "/api/auth/request-code");
        JsonNode verified = as(token, HttpMethod.POST, "/api/license/verify-code", Map.of("email", "me@example.com", "code", "123456"), 400);
        assertThat(verified.get("message").asText()).contains("Refused by the local licence server stand-in", "/api/auth/verify-code");
        // A blank code and an email without an at sign also get 400.
        as(token, HttpMethod.POST, "/api/license/verify-code", Map.of("email", "me@example.com", "code", " "), 400);
        as(token, HttpMethod.POST, "/api/license/request-code", Map.of("email", "no-at-sign"), 400);

        // Logout answers signed_out even though no sign-in ever succeeded.
        assertThat(as(token, HttpMethod.POST, "/api/license/logout", null, 200).get("status").asText()).isEqualTo("signed_out");
        JsonNode after = as(token, HttpMethod.GET, "/api/license/status", null, 200);
        assertThat(after.get("authenticated").asBoolean()).isFalse();
        assertThat(after.get("deviceId").asText()).isEqualTo(deviceId);
    }
}
