/*
 * Accepts a user feedback message over HTTP and forwards it as a plain-text email. send validates
 * the body and gathers the client address through resolveClientIp along with the User-Agent
 * header. It then builds a text body with a timestamp and optional metadata lines, and addresses
 * the mail to the list from resolveFeedbackRecipients, which reads the environment through the
 * overridable env(). The mail sender is looked up lazily on each request, so the application can
 * start without SMTP configured and only the send call fails.
 */
package com.calvilio.kafkastreamyard.api.controller;

import com.calvilio.kafkastreamyard.api.dto.FeedbackRequest;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Instant;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/feedback")
@CrossOrigin(origins = "*")
public class FeedbackController {
    private final ObjectProvider<JavaMailSender> mailSender;

    /**
     * Splits STREAMYARD_FEEDBACK_TO on commas or semicolons and drops blank entries, so " a; b,,c
     * " yields [a, b, c]. A null map or an unset or blank value gives the single built-in
     * recipient, while a value made only of separators gives an empty array.
     */
    static String[] resolveFeedbackRecipients(Map<String, String> env) {
        String raw = Objects.toString(env == null ? null : env.get("STREAMYARD_FEEDBACK_TO"), "").trim();
        if (raw.isBlank()) return new String[] { "feedback@contact.example" };
        String[] parts = raw.split("[;,]");
        return Arrays.stream(parts)
                .map(String::trim)
                .filter(s -> !s.isBlank())
                .toArray(String[]::new);
    }

    public FeedbackController(ObjectProvider<JavaMailSender> mailSender) {
        this.mailSender = mailSender;
    }

    protected Map<String, String> env() {
        return System.getenv();
    }

    /**
     * Prefers the first X-Forwarded-For entry ("client, proxy" gives "client"), then X-Real-IP,
     * then the socket's remote address. A null request gives an empty string, which send treats as
     * no address.
     */
    static String resolveClientIp(HttpServletRequest request) {
        if (request == null) return "";
        String forwardedFor = Objects.toString(request.getHeader("X-Forwarded-For"), "").trim();
        if (!forwardedFor.isBlank()) {
            String[] forwardedParts = forwardedFor.split(",");
            if (forwardedParts.length > 0) {
                String candidate = forwardedParts[0].trim();
                if (!candidate.isBlank()) return candidate;
            }
        }
        String realIp = Objects.toString(request.getHeader("X-Real-IP"), "").trim();
        if (!realIp.isBlank()) return realIp;
        return Objects.toString(request.getRemoteAddr(), "").trim();
    }

    @PostMapping
    public void send(@RequestBody FeedbackRequest request, HttpServletRequest httpRequest) {
        if (request == null) throw new IllegalArgumentException("Missing request body");

        String message = Objects.toString(request.message(), "").trim();
        if (message.isBlank()) throw new IllegalArgumentException("Missing required field: message");

        String email = Objects.toString(request.email(), "").trim();

        String ipAddress = resolveClientIp(httpRequest);
        String ua = httpRequest == null ? "" : Objects.toString(httpRequest.getHeader("User-Agent"), "");

        // Metadata lines appear only when non-blank, and a blank line always separates them from
        // the message text, which is trimmed and guaranteed non-empty by the check above.
        String body = "Timestamp: " + Instant.now() + "\n"
                + (ipAddress.isBlank() ? "" : ("IP address: " + ipAddress + "\n"))
                + (ua.isBlank() ? "" : ("User-Agent: " + ua + "\n"))
                + (email.isBlank() ? "" : ("Email: " + email + "\n"))
                + "\n"
                + message
                + "\n";

        SimpleMailMessage mail = new SimpleMailMessage();
        // Read straight from the process environment, not through env(). When it is unset or
        // blank, no From address is set on the message.
        String from = Objects.toString(System.getenv("STREAMYARD_SMTP_FROM"), "").trim();
        if (!from.isBlank()) {
            mail.setFrom(from);
        }
        mail.setTo(resolveFeedbackRecipients(env()));
        mail.setSubject("Kafka Streamyard Feedback");
        mail.setText(body);

        // Any failure, including the missing-sender exception thrown inside this block, surfaces
        // as an IllegalStateException with the original exception attached as its cause.
        try {
            JavaMailSender sender = mailSender.getIfAvailable();
            if (sender == null) {
                throw new IllegalStateException("Failed to send feedback email (SMTP not configured?)");
            }
            sender.send(mail);
        } catch (Exception ex) {
            throw new IllegalStateException("Failed to send feedback email (SMTP not configured?)", ex);
        }
    }
}
