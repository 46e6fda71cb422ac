/*
 * Verifies the filter-language reference bundled as ai/sl_reference_v1.json. The text
 * AiCriteriaSupport builds from it must appear in the prompt that each criteria service sends, and
 * every example criterion in it must pass MessageFilterEngine validation. Each service is built
 * through a small Spring context with its base-URL setting aimed at a local server, so the request
 * body is captured without contacting any outside service.
 */
package com.calvilio.kafkastreamyard.api.service;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvilio.kafkastreamyard.api.filter.MessageFilterEngine;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

class SlReferenceTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    void openAiPromptCarriesReference() throws IOException {
        // The OpenAI-style request is expected to carry the reference inside the first message's
        // content, addressed with a JSON pointer.
        JsonNode request = captureRequest("/v1/chat/completions", base -> bean(OpenAiCriteriaService.class,
                "streamyard.ai.openai-base-url", base).generateCriteria("key", "pending orders", "{}", "Orders"));
        assertTrue(request.at("/messages/0/content").asText().contains(referenceText()));
    }

    @Test
    void anthropicPromptCarriesReference() throws IOException {
        JsonNode request = captureRequest("/v1/messages", base -> bean(AnthropicCriteriaService.class,
                "streamyard.ai.anthropic-base-url", base).generateCriteria("key", "pending orders", "{}", "Orders"));
        // The Anthropic-style request carries it in the top-level system field instead.
        assertTrue(request.path("system").asText().contains(referenceText()));
    }

    @Test
    void everyExampleValidates() throws IOException {
        MessageFilterEngine engine = new MessageFilterEngine(MAPPER);
        JsonNode examples = reference().path("examples");
        // Guards against the loop passing vacuously; path() yields an empty node when examples is
        // absent.
        assertFalse(examples.isEmpty());
        for (JsonNode example : examples) {
            // Each example's criteria string must validate, and the example itself is the failure
            // message, so a bad entry is easy to find.
            assertDoesNotThrow(() -> engine.validate(example.path("criteria").asText(), null), example.toString());
        }
    }

    /** Builds the service the way Spring does, with the base-URL setting pointing at the stand-in. */
    private static <T> T bean(Class<T> type, String setting, String value) {
        try (var ctx = new AnnotationConfigApplicationContext()) {
            ctx.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", Map.of(setting, value)));
            ctx.registerBean(ObjectMapper.class);
            ctx.registerBean(type);
            ctx.refresh();
            return ctx.getBean(type);
        }
    }

    /** Runs the call against a local server that records the request body and answers HTTP 500. */
    private static JsonNode captureRequest(String path, Consumer<String> call) throws IOException {
        // The handler runs on the server's own thread, so the body is handed back through an
        // AtomicReference.
        AtomicReference<String> body = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext(path, exchange -> {
            body.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 500 with no response body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        try {
            // The 500 must surface as IllegalArgumentException from generateCriteria; by then the
            // handler has stored the body that is parsed below.
            assertThrows(IllegalArgumentException.class, () -> call.accept("http://localhost:" + server.getAddress().getPort()));
        } finally {
            server.stop(0);
        }
        return MAPPER.readTree(body.get());
    }

    private static JsonNode reference() throws IOException {
        try (InputStream in = SlReferenceTest.class.getClassLoader().getResourceAsStream("ai/sl_reference_v1.json")) {
            return MAPPER.readTree(in);
        }
    }

    private static String referenceText() throws IOException {
        String text = AiCriteriaSupport.buildSlReferenceText(reference());
        // A blank reference would make the contains checks pass trivially, so it is rejected here.
        assertFalse(text.isBlank());
        return text;
    }
}
