/*
 * Runs with no sign-in and no mail server. Any request is treated as the local admin, and feedback
 * fails with a gateway error.
 */
package com.calvilio.kafkastreamyard.api.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.calvilio.kafkastreamyard.api.ApiTestSupport;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** The default settings: desktop mode without sign-in, no mail server. */
class LocalModeTest extends ApiTestSupport {

    @Test
    void withoutAuthEveryRequestIsTheLocalAdmin() throws Exception {
        assertThat(get("/api/auth/me").get("role").asText()).isEqualTo("ADMIN");
    }

    @Test
    void feedbackWithoutAMailServerAnswers502() throws Exception {
        // With no SMTP settings the feedback call answers 502, and the message says SMTP is not
        // configured.
        assertThat(call(HttpMethod.POST, "/api/feedback", Map.of("message", "hello"), 502).get("message").asText())
                .contains("SMTP not configured");
    }
}
