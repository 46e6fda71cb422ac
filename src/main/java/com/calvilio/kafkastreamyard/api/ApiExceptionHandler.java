/*
 * Turns exceptions from request handlers into error responses. When the Accept header asks for an
 * event stream it sends a server-sent error event; otherwise it sends a JSON map. The
 * IllegalStateException and KafkaException handlers walk the cause chain with rootCause and take
 * the deepest usable message through messageFromThrowable. They answer 400 when that root is a
 * ConfigException and 502 for anything else. Stream clients always get 200, with the event text
 * from sseError as the body.
 */
package com.calvilio.kafkastreamyard.api;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.config.ConfigException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class ApiExceptionHandler {

    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<?> handleIllegalArgument(IllegalArgumentException e, HttpServletRequest request) {
        // Only null falls back here. An empty message is passed through unchanged, unlike in
        // messageFromThrowable, which also replaces blank messages.
        String message = e.getMessage() == null ? "Invalid request" : e.getMessage();
        if (acceptsEventStream(request)) {
            return ResponseEntity.ok()
                    .contentType(MediaType.TEXT_EVENT_STREAM)
                    .body(sseError(message));
        }
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(Map.of("error", "Bad Request", "message", message));
    }

    @ExceptionHandler(IllegalStateException.class)
    public ResponseEntity<?> handleIllegalState(IllegalStateException e, HttpServletRequest request) {
        Throwable root = rootCause(e);
        String base = e.getMessage() == null ? "Operation failed" : e.getMessage();
        // The root cause's message wins and the outer message is only the fallback. A wrapper
        // saying "Load failed" around a cause saying "timeout" yields "timeout"; if that cause's
        // message is blank, it yields "Load failed".
        String message = messageFromThrowable(root, base);

        // Only a ConfigException at the very end of the cause chain gives 400. One further up the
        // chain, with a deeper cause, gives 502.
        HttpStatus status = (root instanceof ConfigException)
                ? HttpStatus.BAD_REQUEST
                : HttpStatus.BAD_GATEWAY;

        if (acceptsEventStream(request)) {
            return ResponseEntity.ok()
                    .contentType(MediaType.TEXT_EVENT_STREAM)
                    .body(sseError(message));
        }
        return ResponseEntity.status(status)
                .body(Map.of("error", (status == HttpStatus.BAD_REQUEST) ? "Bad Request" : "Bad Gateway", "message", message));
    }

    @ExceptionHandler(KafkaException.class)
    public ResponseEntity<?> handleKafkaException(KafkaException e, HttpServletRequest request) {
        Throwable root = rootCause(e);
        // The KafkaException's own message is used only when it has no cause, because it is then
        // its own root.
        String message = messageFromThrowable(root, "Kafka operation failed");

        HttpStatus status = (root instanceof ConfigException)
                ? HttpStatus.BAD_REQUEST
                : HttpStatus.BAD_GATEWAY;

        if (acceptsEventStream(request)) {
            return ResponseEntity.ok()
                    .contentType(MediaType.TEXT_EVENT_STREAM)
                    .body(sseError(message));
        }
        return ResponseEntity.status(status)
                .body(Map.of("error", (status == HttpStatus.BAD_REQUEST) ? "Bad Request" : "Bad Gateway", "message", message));
    }

    private static boolean acceptsEventStream(HttpServletRequest request) {
        if (request == null) {
            return false;
        }
        String accept = request.getHeader(HttpHeaders.ACCEPT);
        return accept != null && accept.contains(MediaType.TEXT_EVENT_STREAM_VALUE);
    }

    // Follows the cause chain at most 20 levels deep, stopping at self-referencing causes.
    private static Throwable rootCause(Throwable t) {
        Throwable cur = t;
        Throwable prev;
        int limit = 20;
        // prev always holds the last non-null cause, so A caused by B caused by C returns C. The
        // counter also stops cycles such as A to B to A, which the cur != prev test alone cannot
        // catch. A null input returns null.
        do {
            prev = cur;
            cur = (cur == null) ? null : cur.getCause();
        } while (cur != null && cur != prev && limit-- > 0);
        return prev == null ? t : prev;
    }

    private static String messageFromThrowable(Throwable t, String fallback) {
        if (t == null) {
            return fallback;
        }
        String m = t.getMessage();
        if (m == null || m.isBlank()) {
            return fallback;
        }
        return m;
    }

    private static String sseError(String message) {
        // A line break would end the data field early, so "a\nb" is sent as "data: a b" followed
        // by the blank line that closes the event.
        String safe = message == null ? "" : message.replace("\r", " ").replace("\n", " ");
        return "event: error\n" +
               "data: " + safe + "\n\n";
    }
}
