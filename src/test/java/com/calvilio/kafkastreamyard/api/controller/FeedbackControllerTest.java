/*
 * Exercises the feedback endpoint end to end under sign-in: an admin session cookie authorises the
 * POST, and the mail it triggers is read back from the test SMTP server. One test checks the
 * subject and that the body carries the message, the given email and the request's User-Agent. The
 * other checks that a blank message gets 400.
 */
package com.calvilio.kafkastreamyard.api.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvilio.kafkastreamyard.api.AuthModeTestSupport;
import com.calvilio.kafkastreamyard.api.auth.SessionManager;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.internet.MimeMessage;
import jakarta.servlet.http.Cookie;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/** Feedback sent through the GreenMail SMTP server of the auth-mode context. */
class FeedbackControllerTest extends AuthModeTestSupport {

    @Test
    void feedbackIsMailedWithMessageEmailAndUserAgent() throws Exception {
        // The admin session cookie is what gets the request past sign-in. The User-Agent header is
        // set to a known value so the body check can match it.
        mvc.perform(request(HttpMethod.POST, "/api/feedback").cookie(new Cookie(SessionManager.COOKIE_NAME, adminCookie()))
                        .header("User-Agent", "FeedbackTest/1.0")
                        .contentType(MediaType.APPLICATION_JSON)
                        .content(json.writeValueAsString(Map.of("message", "  Love the stream view  ", "email", "fan@example.com"))))
                .andExpect(status().isOk());

        // Waits up to 5000 ms for exactly one message, because delivery may finish after the HTTP
        // response. The received array is only indexed once this returns true.
        assertThat(MAIL.waitForIncomingEmail(5000, 1)).isTrue();
        MimeMessage mail = MAIL.getReceivedMessages()[0];
        assertThat(mail.getSubject()).isEqualTo("Kafka Streamyard Feedback");
        assertThat(GreenMailUtil.getBody(mail))
                .contains("Love the stream view", "Email: fan@example.com", "User-Agent: FeedbackTest/1.0");
    }

    @Test
    void feedbackWithoutAMessageIsRefused() throws Exception {
        // A message of a single space counts as missing, so blank input is refused just like an
        // absent message.
        as(adminCookie(), HttpMethod.POST, "/api/feedback", Map.of("message", " ", "email", "fan@example.com"), 400);
    }
}
