package com.calvilio.kafkastreamyard.stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the AI providers (remote services): one server speaking each provider's wire
 * format under its own path prefix, which takes the place of the provider's host, so
 * streamyard.ai.*-base-url points at {this}/openai, /openrouter, /anthropic or /gemini. It answers
 * chat completions and models (OpenAI, OpenRouter), messages and models (Anthropic), and
 * generateContent and models (Gemini). The reply text is the text of the reply file when one is
 * set and exists, read afresh on each call (e.g. {"criteria":"m.total > 100","title":"Big orders"}
 * for /api/ai/criteria), else the text of the last user message received; the model lists are the
 * ones given at start. A call without the provider's API key header is refused.
 */
final class AiProvidersStandIn extends StandIn {
    private final Map<String, List<String>> models;
    private final Path replyFile;
    private final AtomicLong ids = new AtomicLong();

    /** replyFile may be null, meaning always echo. */
    AiProvidersStandIn(Map<String, List<String>> models, Path replyFile) {
        this.models = models;
        this.replyFile = replyFile;
    }

    @Override
    Reply answer(Call c) throws Exception {
        String provider = c.path().isEmpty() ? "" : c.path().get(0);
        List<String> known = models.get(provider);
        String path = c.rawPath();
        boolean post = c.method().equals("POST");
        if (known == null) return reply(404, Map.of("error", Map.of("message", "No AI provider at " + path)));
        switch (provider) {
            case "openai", "openrouter" -> {
                if (c.header("Authorization").replaceFirst("^Bearer", "").isBlank()) return openAiError(401, "Missing API key");
                if (post && path.endsWith("/chat/completions")) {
                    JsonNode body = c.json();
                    String text = replyTo(lastUserText(body.path("messages"), "content"));
                    if (text == null) return openAiError(400, "messages must contain a user message");
                    return reply(200, Map.of("id", "chatcmpl-" + ids.incrementAndGet(), "object", "chat.completion",
                            "created", Instant.now().getEpochSecond(), "model", body.path("model").asText(""),
                            "choices", List.of(Map.of("index", 0, "finish_reason", "stop",
                                    "message", Map.of("role", "assistant", "content", text)))));
                }
                if (!post && path.endsWith("/models")) {
                    return reply(200, Map.of("object", "list", "data", known.stream().map(id -> provider.equals("openai")
                            ? Map.of("id", id, "object", "model", "created", 0, "owned_by", "stand-in")
                            : Map.of("id", id, "name", id, "architecture", Map.of("modality", "text->text",
                                    "output_modalities", List.of("text")))).toList()));
                }
            }
            case "anthropic" -> {
                if (c.header("x-api-key").isEmpty()) return anthropicError(401, "authentication_error", "x-api-key header is required");
                if (c.header("anthropic-version").isEmpty()) {
                    return anthropicError(400, "invalid_request_error", "anthropic-version: header is required");
                }
                if (post && path.endsWith("/messages")) {
                    JsonNode body = c.json();
                    String text = replyTo(lastUserText(body.path("messages"), "content"));
                    if (text == null) return anthropicError(400, "invalid_request_error", "messages: a user message is required");
                    Map<String, Object> out = new LinkedHashMap<>();
                    out.put("id", "msg_" + ids.incrementAndGet());
                    out.put("type", "message");
                    out.put("role", "assistant");
                    out.put("model", body.path("model").asText(""));
                    out.put("content", List.of(Map.of("type", "text", "text", text)));
                    out.put("stop_reason", "end_turn");
                    out.put("stop_sequence", null);
                    return reply(200, out);
                }
                if (!post && path.endsWith("/models")) {
                    // Every model gets the same fixed created_at, whereas Anthropic reports each
                    // model's own creation time.
                    return reply(200, Map.of("data", known.stream().map(id -> Map.of("type", "model", "id", id,
                            "display_name", id, "created_at", "2025-01-01T00:00:00Z")).toList(), "has_more", false,
                            "first_id", known.isEmpty() ? "" : known.getFirst(), "last_id", known.isEmpty() ? "" : known.getLast()));
                }
            }
            default -> {
                if (c.header("X-goog-api-key").isEmpty() && !c.query().containsKey("key")) {
                    return geminiError(403, "PERMISSION_DENIED", "Method doesn't allow unregistered callers. Please use an API key.");
                }
                if (post && path.endsWith(":generateContent")) {
                    JsonNode body = c.json();
                    String text = replyTo(lastUserText(body.path("contents"), "parts"));
                    if (text == null) return geminiError(400, "INVALID_ARGUMENT", "contents must contain a user turn");
                    String model = c.path().getLast().replaceFirst(":generateContent$", "");
                    return reply(200, Map.of("candidates", List.of(Map.of("index", 0, "finishReason", "STOP",
                                    "content", Map.of("role", "model", "parts", List.of(Map.of("text", text))))),
                            "modelVersion", model));
                }
                if (!post && path.endsWith("/models")) {
                    int size = Integer.parseInt(c.query().getOrDefault("pageSize", "50"));
                    String token = c.query().getOrDefault("pageToken", "");
                    // The page token here is the plain start index, whereas Gemini's page tokens
                    // are opaque strings.
                    int from = token.isEmpty() ? 0 : Integer.parseInt(token);
                    int to = Math.min(known.size(), from + Math.max(1, size));
                    Map<String, Object> out = new LinkedHashMap<>();
                    out.put("models", known.subList(Math.min(from, to), to).stream().map(id -> Map.of("name", "models/" + id,
                            "displayName", id, "supportedGenerationMethods", List.of("generateContent", "countTokens"))).toList());
                    if (to < known.size()) out.put("nextPageToken", String.valueOf(to));
                    return reply(200, out);
                }
            }
        }
        return reply(404, Map.of("error", Map.of("message", "Not found: " + c.method() + " " + path)));
    }

    /** The reply file's text when it is set and exists, else the echo; null when there is no user message. */
    private String replyTo(String userText) throws Exception {
        return userText != null && replyFile != null && Files.exists(replyFile) ? Files.readString(replyFile) : userText;
    }

    /**
     * Text of the last message whose role is user (Gemini's may have no role). Its content is a
     * string or a list of parts with "text".
     */
    private static String lastUserText(JsonNode messages, String contentField) {
        List<JsonNode> list = new ArrayList<>();
        messages.forEach(list::add);
        for (JsonNode message : list.reversed()) {
            if (!message.path("role").asText("user").equals("user")) continue;
            JsonNode content = message.path(contentField);
            if (content.isTextual()) return content.asText();
            List<String> parts = new ArrayList<>();
            content.forEach(part -> {
                if (part.path("text").isTextual()) parts.add(part.path("text").asText());
            });
            return String.join("\n", parts);
        }
        return null;
    }

    private static Reply openAiError(int status, String message) {
        return reply(status, Map.of("error", Map.of("message", message, "type", "invalid_request_error")));
    }

    private static Reply anthropicError(int status, String type, String message) {
        return reply(status, Map.of("type", "error", "error", Map.of("type", type, "message", message)));
    }

    private static Reply geminiError(int status, String code, String message) {
        return reply(status, Map.of("error", Map.of("code", status, "message", message, "status", code)));
    }
}
