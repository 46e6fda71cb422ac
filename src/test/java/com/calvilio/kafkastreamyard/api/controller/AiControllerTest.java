package com.calvilio.kafkastreamyard.api.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import com.calvilio.kafkastreamyard.api.ApiTestSupport;
import com.calvilio.kafkastreamyard.stubs.StandIns;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The AI jobs as a client runs them, for each provider, with every base URL pointed at the AI
 * stand-in through a recorder that keeps what the providers received. The stand-in answers with
 * the text of the last user message, so each reply is the prompt the service built, unless a test
 * writes the reply file, whose text is then the answer.
 */
class AiControllerTest extends ApiTestSupport {

    /**
     * Parses the recorded request bodies on the recorder's thread.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Copy-on-write because the recorder's handler thread adds calls while the test thread reads
     * them.
     */
    private static final List<Received> RECEIVED = new CopyOnWriteArrayList<>();
    /**
     * The process id in the name keeps test JVMs that run at the same time from sharing one reply
     * file.
     */
    private static final Path REPLY_FILE = Path.of(System.getProperty("java.io.tmpdir"),
            "streamyard-ai-reply-" + ProcessHandle.current().pid() + ".txt");
    private static final String STAND_IN = StandIns.aiProviders(Map.of(
            "openai", List.of("gpt-4.1", "whisper-1"),
            "openrouter", List.of("anthropic/claude-opus"),
            "anthropic", List.of("claude-haiku-4"),
            "gemini", List.of("gemini-2.5-pro")), REPLY_FILE);
    /** Knows no provider, so it answers every call with 404. */
    private static final String REFUSING_STAND_IN = StandIns.aiProviders(Map.of(), null);
    private static volatile String upstream = STAND_IN;
    /**
     * Started only after the fields its handler uses have been initialised above.
     */
    private static final String RECORDER = startRecorder();

    /**
     * The path prefix a call must start with, keyed by the provider name the API takes. It is the
     * base-URL prefix set in aiProviders followed by that provider's API version path, so claude
     * maps to /anthropic/v1/.
     */
    private static final Map<String, String> PATHS = Map.of("openai", "/openai/v1/", "openrouter", "/openrouter/api/v1/",
            "claude", "/anthropic/v1/", "gemini", "/gemini/v1beta/");
    /**
     * The display names that the service puts into its error messages.
     */
    private static final Map<String, String> NAMES = Map.of("openai", "OpenAI", "openrouter", "OpenRouter",
            "claude", "Claude", "gemini", "Gemini");

    @DynamicPropertySource
    static void aiProviders(DynamicPropertyRegistry registry) {
        registry.add("streamyard.ai.openai-base-url", () -> RECORDER + "/openai");
        registry.add("streamyard.ai.openrouter-base-url", () -> RECORDER + "/openrouter");
        registry.add("streamyard.ai.anthropic-base-url", () -> RECORDER + "/anthropic");
        registry.add("streamyard.ai.gemini-base-url", () -> RECORDER + "/gemini");
    }

    @BeforeEach
    void forget() {
        // Clearing here makes onlyCall and the size checks count only the calls of this test.
        RECEIVED.clear();
    }

    @AfterEach
    void echoAgain() throws IOException {
        Files.deleteIfExists(REPLY_FILE);
    }

    static Stream<Arguments> slModes() {
        // Four providers times two modes gives eight cases.
        return Stream.of("openai", "claude", "gemini", "openrouter")
                .flatMap(p -> Stream.of(arguments(p, "message_filter"), arguments(p, "computed_field")));
    }

    @ParameterizedTest
    @MethodSource("slModes")
    void slCriteriaAreValidated(String provider, String mode) throws Exception {
        JsonNode out = post("/api/ai/criteria", request(provider, "mode", mode, "input", "status is shipped",
                "sampleMessageJson", "{\"status\":\"shipped\"}"));

        Received call = onlyCall(provider);
        // The model from the request is passed on unchanged, whether it travels in the body or,
        // for Gemini, in the path.
        assertThat(call.model()).isEqualTo("model-" + provider);
        assertThat(call.systemText()).contains("SL reference:");
        assertThat(call.userText()).contains("status is shipped", "{\"status\":\"shipped\"}");
        // The echoed prompt's first line is what the service keeps, and it is not SL.
        assertThat(out.get("criteria").asText()).isEqualTo(call.userText().lines().findFirst().orElseThrow());
        // validationError is filled because the echoed prompt is not valid SL, yet the criteria
        // are still returned.
        assertThat(out.get("validationError").textValue()).isNotBlank();
    }

    @ParameterizedTest
    @ValueSource(strings = {"openai", "claude", "gemini", "openrouter"})
    void repairSendsTheCriteriaAndItsError(String provider) throws Exception {
        JsonNode out = post("/api/ai/criteria", request(provider, "operation", "repair",
                "currentCriteria", "m.status == 'shipped", "validationError", "Unterminated string at 13"));

        // The repair prompt carries the instruction, the reported error and the broken criteria.
        assertThat(onlyCall(provider).userText()).contains("Repair the existing SL criteria",
                "Unterminated string at 13", "m.status == 'shipped");
        assertThat(out.get("criteria").asText()).startsWith("Convert the following into SL.");
        assertThat(out.get("validationError").textValue()).isNotBlank();
    }

    @ParameterizedTest
    @ValueSource(strings = {"openai", "claude", "gemini", "openrouter"})
    void topicFilterIsRetriedUntilValidOrThreeTries(String provider) throws Exception {
        JsonNode out = post("/api/ai/criteria", request(provider, "mode", "topic_filter",
                "input", "orders but no retries", "contextJson", "{\"topics\":[\"orders-retry\"]}"));

        // An echoed prompt never passes topic-filter validation, so the service tries three times
        // and then stops.
        assertThat(RECEIVED).hasSize(3).allSatisfy(call -> assertThat(call.model()).isEqualTo("model-" + provider));
        assertThat(RECEIVED.get(0).userText()).contains("orders but no retries", "orders-retry");
        // The third prompt says that it is the last retry, and it still carries the original
        // request.
        assertThat(RECEIVED.get(2).userText()).contains("This is retry 3 of 3", "orders but no retries");
        // The last echoed prompt is returned as the criteria, together with the validation error
        // from that last try.
        assertThat(out.get("criteria").asText()).startsWith("Retry topic-filter generation.");
        assertThat(out.get("validationError").textValue()).startsWith("Topic filter contains unsupported characters");
    }

    @Test
    void criteriaComeFromTheModelsAnswer() throws Exception {
        // A reply wrapped in a json code fence is still parsed, and its title becomes
        // suggestedTitle.
        Files.writeString(REPLY_FILE, "```json\n{\"criteria\":\"m.total > 100\",\"title\":\"Big orders\"}\n```");
        JsonNode out = post("/api/ai/criteria", request("openai", "mode", "message_filter", "input", "orders over 100"));

        onlyCall("openai");
        assertThat(out.get("criteria").asText()).isEqualTo("m.total > 100");
        assertThat(out.get("suggestedTitle").asText()).isEqualTo("Big orders");
        // A null validationError means the criteria passed validation.
        assertThat(out.get("validationError").isNull()).isTrue();
    }

    @Test
    void validTopicFilterNeedsOneCall() throws Exception {
        // A topic filter that is valid on the first answer means no retry call, so onlyCall finds
        // exactly one call.
        Files.writeString(REPLY_FILE, "{\"criteria\":\"orders and not retry\",\"title\":\"Orders No Retry\"}");
        JsonNode out = post("/api/ai/criteria", request("claude", "mode", "topic_filter", "input", "orders but no retries"));

        onlyCall("claude");
        assertThat(out.get("criteria").asText()).isEqualTo("orders and not retry");
        assertThat(out.get("suggestedTitle").asText()).isEqualTo("Orders No Retry");
        assertThat(out.get("validationError").isNull()).isTrue();
    }

    @Test
    void viewColumnsComeFromTheModelsAnswerWithoutUnknownSources() throws Exception {
        Files.writeString(REPLY_FILE, "{\"columns\":["
                + "{\"id\":\"status\",\"label\":\"Status\",\"source\":\"MESSAGE_JSON\",\"path\":\"m.status\",\"expression\":\"m.x\"},"
                + "{\"id\":\"t\",\"label\":\"Table\",\"source\":\"table\",\"path\":\"m.t\"},"
                + "{\"label\":\"Big\",\"source\":\"calculated\",\"expression\":\"m.total > 100\",\"rationale\":\"size\"}],"
                + "\"summary\":\"Status and size\"}");
        JsonNode out = post("/api/ai/view-columns", request("gemini", "input", "show the status"));

        onlyCall("gemini");
        // The MESSAGE_JSON source is lowercased and that column loses its expression, and the
        // column with the unknown source table is dropped. The calculated column, which has no id,
        // gets calculated:1 as both its id and its path, and missing fields come back as null.
        assertThat(out.get("columns").toString()).isEqualTo("[{\"id\":\"status\",\"label\":\"Status\",\"source\":\"message_json\","
                + "\"path\":\"m.status\",\"expression\":null,\"rationale\":null},{\"id\":\"calculated:1\",\"label\":\"Big\","
                + "\"source\":\"calculated\",\"path\":\"calculated:1\",\"expression\":\"m.total > 100\",\"rationale\":\"size\"}]");
        assertThat(out.get("summary").asText()).isEqualTo("Status and size");
    }

    @Test
    void sampleDataComeFromTheModelsAnswer() throws Exception {
        Files.writeString(REPLY_FILE, "{\"name\":\"order\",\"key\":\"@@s.id\",\"message\":{\"id\":\"@@s.id\"},"
                + "\"headers\":{\" source \":\"web\",\"\":\"x\"},\"sessionVars\":{\"id\":{\"value\":\"@@guid\",\"recalc\":true},\"n\":5},"
                + "\"summary\":\"An order\"}");
        JsonNode out = post("/api/ai/sample-data", request("openrouter", "input", "an order event"));

        onlyCall("openrouter");
        assertThat(out.get("name").asText()).isEqualTo("order");
        assertThat(out.get("key").asText()).isEqualTo("@@s.id");
        // The message object comes back as a JSON string, not as a nested object.
        assertThat(out.get("message").asText()).isEqualTo("{\"id\":\"@@s.id\"}");
        // Header names are trimmed, and the header with an empty name is dropped.
        assertThat(out.get("headers").toString()).isEqualTo("{\"source\":\"web\"}");
        // A session variable given as an object is kept as it is; a bare value such as 5 becomes a
        // string value with recalc false.
        assertThat(out.at("/sessionVars/id").toString()).isEqualTo("{\"value\":\"@@guid\",\"recalc\":true}");
        assertThat(out.at("/sessionVars/n").toString()).isEqualTo("{\"value\":\"5\",\"recalc\":false}");
        assertThat(out.get("summary").asText()).isEqualTo("An order");
    }

    @Test
    void playbookComesFromTheModelsAnswer() throws Exception {
        Files.writeString(REPLY_FILE, "{\"reply\":\"Copies orders\",\"title\":\"Backup orders\","
                + "\"script\":\"copy-topic -from local:orders -to local:orders-backup\",\"usedTools\":[\"list_topics\",\" \"]}");
        JsonNode out = post("/api/ai/playbook/assistant", request("openai", "input", "copy orders to a backup"));

        onlyCall("openai");
        assertThat(out.get("reply").asText()).isEqualTo("Copies orders");
        assertThat(out.get("suggestedTitle").asText()).isEqualTo("Backup orders");
        assertThat(out.get("script").asText()).isEqualTo("copy-topic -from local:orders -to local:orders-backup");
        // Blank tool names are dropped from usedTools.
        assertThat(out.get("usedTools").toString()).isEqualTo("[\"list_topics\"]");
    }

    // Without a reply file the stand-in echoes the prompt, which is not JSON, so these two jobs end
    // at the reply's parsing.
    @ParameterizedTest
    @ValueSource(strings = {"openai", "claude", "gemini", "openrouter"})
    void viewColumnsParseTheReply(String provider) throws Exception {
        // The request's samples and available columns must reach the prompt, even though the job
        // then fails with 400.
        JsonNode out = call(HttpMethod.POST, "/api/ai/view-columns", request(provider, "input", "show the status",
                "samplesJson", "[{\"status\":\"shipped\"}]", "availableColumnsJson", "[\"m.status\"]"), 400);

        assertThat(onlyCall(provider).userText()).contains("show the status", "[{\"status\":\"shipped\"}]", "[\"m.status\"]");
        assertThat(out.get("message").asText()).isEqualTo("AI provider returned invalid view-columns JSON");
    }

    @ParameterizedTest
    @ValueSource(strings = {"openai", "claude", "gemini", "openrouter"})
    void sampleDataParseTheReply(String provider) throws Exception {
        JsonNode out = call(HttpMethod.POST, "/api/ai/sample-data", request(provider, "input", "an order event",
                "currentDraftJson", "{\"name\":\"draft-1\"}", "referenceText", "@@guid"), 400);

        assertThat(onlyCall(provider).userText()).contains("an order event", "draft-1", "@@guid");
        assertThat(out.get("message").asText()).isEqualTo("AI provider returned invalid sample-data JSON");
    }

    @ParameterizedTest
    @ValueSource(strings = {"openai", "claude", "gemini", "openrouter"})
    void modelsListTheProvidersChatModelsAfterTheDefault(String provider) throws Exception {
        JsonNode out = post("/api/ai/models", Map.of("provider", provider, "apiKey", "key-" + provider));

        // The models call goes to the provider's models listing.
        assertThat(onlyCall(provider).path()).contains("/models");
        String expected = Map.of("openai", "[\"gpt-4o-mini\",\"gpt-4.1\"]",
                "claude", "[\"claude-sonnet-5\",\"claude-haiku-4\"]",
                "gemini", "[\"gemini-flash-latest\",\"gemini-2.5-pro\"]",
                "openrouter", "[\"~openai/gpt-latest\",\"anthropic/claude-opus\"]").get(provider);
        assertThat(out.get("models").toString()).isEqualTo(expected);
        // defaultModel is the first entry of the list.
        assertThat(out.get("defaultModel").asText()).isEqualTo(out.get("models").get(0).asText());
    }

    @ParameterizedTest
    @ValueSource(strings = {"openai", "claude", "gemini", "openrouter"})
    void assistantAnswersTheConversation(String provider) throws Exception {
        JsonNode out = post("/api/ai/assistant", request(provider, "context", "Help: Replaying a topic",
                "messages", List.of(Map.of("role", "user", "content", "How do I replay?"),
                        Map.of("role", "assistant", "content", "Which topic?"),
                        Map.of("role", "user", "content", "orders"))));

        Received call = onlyCall(provider);
        assertThat(call.model()).isEqualTo("model-" + provider);
        assertThat(call.systemText()).contains("Help: Replaying a topic");
        // Earlier turns are sent along in the body, not only the last user message.
        assertThat(call.body().toString()).contains("How do I replay?", "Which topic?");
        assertThat(out.get("reply").asText()).isEqualTo("orders");
    }

    @ParameterizedTest
    @ValueSource(strings = {"openai", "claude", "gemini", "openrouter"})
    void playbookAssistantSeesTheBroker(String provider) throws Exception {
        String topic = "ai-playbook-" + provider;
        // openConnection comes from the support class, and a topic is created on the connection so
        // the assistant's tools have a real topic to report.
        String connectionId = openConnection("ai-conn-" + provider);
        post("/api/connections/" + connectionId + "/topics", Map.of("name", topic, "partitions", 1, "replicationFactor", 1));

        JsonNode out = post("/api/ai/playbook/assistant", request(provider, "input", "copy it to a backup",
                "connectionId", connectionId, "topicNames", List.of(topic)));

        // The prompt holds the tools' pretty-printed JSON output, including the connection name
        // and the new topic.
        assertThat(onlyCall(provider).userText()).contains("copy it to a backup", "\"currentConnectionName\" : \"ai-conn-" + provider, topic);
        assertThat(out.get("reply").asText()).contains("copy it to a backup", "\"name\" : \"" + topic);
        // All five tools are listed, in this order, and their output is already in the prompt of
        // the single model call.
        assertThat(out.get("usedTools").toString()).isEqualTo("[\"playbook_capabilities\",\"list_topics\","
                + "\"describe_topics\",\"latest_schemas\",\"sample_topic_messages\"]");
    }

    @ParameterizedTest
    @ValueSource(strings = {"openai", "claude", "gemini", "openrouter"})
    void missingKeyIsRefusedBeforeAnyCall(String provider) throws Exception {
        for (String path : List.of("/api/ai/criteria", "/api/ai/models", "/api/ai/assistant")) {
            // A key of a single space counts as missing. The messages field lets the same body
            // serve the assistant path.
            Map<String, Object> body = request(provider, "apiKey", " ", "input", "status is shipped",
                    "messages", List.of(Map.of("role", "user", "content", "hi")));
            assertThat(call(HttpMethod.POST, path, body, 400).get("message").asText())
                    .isEqualTo("Missing " + NAMES.get(provider) + " API key");
        }
        // No call reached the recorder, so the key check happens before any provider is contacted.
        assertThat(RECEIVED).isEmpty();
    }

    @Test
    void unsupportedProviderIsRefused() throws Exception {
        for (String job : List.of("criteria", "view-columns", "sample-data", "models", "assistant", "playbook/assistant")) {
            // Every job answers 400 with the same message for a provider it does not support.
            assertThat(call(HttpMethod.POST, "/api/ai/" + job, request("mistral", "input", "hi"), 400).get("message").asText())
                    .isEqualTo("Unsupported AI provider: mistral");
        }
        assertThat(RECEIVED).isEmpty();
    }

    @ParameterizedTest
    @ValueSource(strings = {"openai", "claude", "gemini", "openrouter"})
    void providerErrorsComeBackWithTheirText(String provider) throws Exception {
        upstream = REFUSING_STAND_IN;
        try {
            for (String path : List.of("/api/ai/assistant", "/api/ai/models")) {
                Map<String, Object> body = request(provider, "messages", List.of(Map.of("role", "user", "content", "hi")));
                // Both the provider's HTTP status and its response text, which names the path it
                // was asked for, are carried into the 400 message.
                assertThat(call(HttpMethod.POST, path, body, 400).get("message").asText())
                        .startsWith(NAMES.get(provider) + " returned HTTP 404: ").contains("No AI provider at " + PATHS.get(provider));
            }
        } finally {
            upstream = STAND_IN;
        }
    }

    /** A request body with the provider, its key and model, and the given fields. */
    private static Map<String, Object> request(String provider, Object... fields) {
        // The defaults key-<provider> and model-<provider> are what onlyCall and the model checks
        // expect. A HashMap is used so that fields can add to or replace them.
        Map<String, Object> body = new HashMap<>(Map.of("provider", provider, "apiKey", "key-" + provider, "model", "model-" + provider));
        // Fields come as name/value pairs and must be paired; for example, request(p, "mode", "x")
        // puts mode=x into the body.
        for (int i = 0; i < fields.length; i += 2) {
            body.put((String) fields[i], fields[i + 1]);
        }
        return body;
    }

    /** The one call made: on the provider's path, with its key in the provider's header. */
    private static Received onlyCall(String provider) {
        // Fails unless exactly one call was recorded in this test.
        assertThat(RECEIVED).hasSize(1);
        Received call = RECEIVED.getFirst();
        assertThat(call.path()).startsWith(PATHS.get(provider));
        assertThat(call.key()).isEqualTo("key-" + provider);
        return call;
    }

    /** What a provider received, read the same way whichever wire format it speaks. */
    record Received(String path, Headers headers, JsonNode body) {
        /**
         * OpenAI and OpenRouter send a Bearer token, Anthropic uses x-api-key and Gemini uses
         * X-goog-api-key; the first of these headers found decides the key.
         */
        String key() {
            String bearer = headers.getFirst("Authorization");
            return bearer != null ? bearer.replaceFirst("^Bearer ", "")
                    : headers.containsKey("x-api-key") ? headers.getFirst("x-api-key") : headers.getFirst("X-goog-api-key");
        }

        String model() {
            // Gemini carries the model in the path:
            // /gemini/v1beta/models/model-gemini:generateContent gives model-gemini once both
            // parts matched by the regex are removed.
            return body.has("model") ? body.get("model").asText() : path.replaceAll(".*/models/|:generateContent$", "");
        }

        String systemText() {
            // Anthropic puts the system text in a top-level system field, while the OpenAI-style
            // formats use the content of the first message. path() yields a missing node rather
            // than null when neither is there.
            JsonNode system = body.has("system") ? body.get("system") : body.path("messages").path(0).path("content");
            // Gemini's systemInstruction takes precedence over the value worked out above.
            return body.has("systemInstruction") ? body.at("/systemInstruction/parts/0/text").asText() : system.asText();
        }

        String userText() {
            // Gemini sends contents with the text in parts, and the others send messages with
            // content; the last turn is the user's prompt.
            JsonNode turns = body.has("contents") ? body.get("contents") : body.get("messages");
            JsonNode last = turns.get(turns.size() - 1);
            return last.has("parts") ? last.at("/parts/0/text").asText() : last.get("content").asText();
        }
    }

    /** Hands each call on to the stand-in of the moment and keeps what it carried. */
    private static String startRecorder() {
        try {
            HttpClient client = HttpClient.newHttpClient();
            // Port 0 lets the system pick a free port, which is read back below to build the base
            // URL.
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/", exchange -> {
                // try-with-resources closes the exchange, which ends the response even when
                // forwarding fails.
                try (exchange) {
                    // The body is read once and used both for the record and for the forwarded
                    // request. An empty body is recorded as a missing node instead of being
                    // parsed.
                    byte[] body = exchange.getRequestBody().readAllBytes();
                    RECEIVED.add(new Received(exchange.getRequestURI().toString(), exchange.getRequestHeaders(),
                            body.length == 0 ? MAPPER.missingNode() : MAPPER.readTree(body)));
                    HttpRequest.Builder forward = HttpRequest.newBuilder(URI.create(upstream + exchange.getRequestURI()))
                            .method(exchange.getRequestMethod(), HttpRequest.BodyPublishers.ofByteArray(body));
                    // Only these auth and version headers are passed on.
                    for (String name : List.of("Authorization", "x-api-key", "anthropic-version", "X-goog-api-key")) {
                        exchange.getRequestHeaders().getOrDefault(name, List.of()).forEach(value -> forward.header(name, value));
                    }
                    HttpResponse<byte[]> answer = client.send(forward.build(), HttpResponse.BodyHandlers.ofByteArray());
                    exchange.sendResponseHeaders(answer.statusCode(), answer.body().length);
                    exchange.getResponseBody().write(answer.body());
                } catch (InterruptedException e) {
                    // The handler may only throw IOException, so an interrupted forward is wrapped
                    // in one.
                    throw new IOException(e);
                }
            });
            server.start();
            return "http://localhost:" + server.getAddress().getPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
