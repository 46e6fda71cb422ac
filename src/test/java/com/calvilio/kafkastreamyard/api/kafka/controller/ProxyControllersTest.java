/*
 * Checks that the Kafka Connect, Schema Registry and ksqlDB proxies forward calls to the host URL
 * stored on a connection and pass its answers back. startHosts runs once before all tests: it
 * starts an in-process recorder that echoes each request as JSON and takes the registry and ksqlDB
 * URLs from StandIns. Each test opens a connection on the embedded broker with one URL field set.
 * It then calls /api/kafka-connect, /api/schema-registry or /api/ksqldb, followed by the
 * connection id and the host's own path. An error answer from a host must surface as 502 carrying
 * its status and text, and a connection without the URL as 400.
 */
package com.calvilio.kafkastreamyard.api.kafka.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.calvilio.kafkastreamyard.api.ApiTestSupport;
import com.calvilio.kafkastreamyard.stubs.StandIns;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.http.HttpMethod;

/**
 * The Kafka Connect, Schema Registry and ksqlDB proxies, each reached through an open connection
 * whose URL points at the host. Connect is a local recorder (the real worker needs a Jetty the
 * build's dependency management clashes with); the registry and ksqlDB are the stubs' stand-ins.
 */
class ProxyControllersTest extends ApiTestSupport {

    /**
     * An Avro record with a single string field id. The compatibility test later appends a qty
     * field by rewriting its closing "}]}".
     */
    private static final String AVRO_V1 = "{\"type\":\"record\",\"name\":\"Order\",\"fields\":[{\"name\":\"id\",\"type\":\"string\"}]}";

    private static String connectHost;
    private static String registryHost;
    private static String ksqlHost;
    /**
     * Opened by the first parameterized row and reused by the rest, so every Connect row goes
     * through one connection. The recorder keeps no state, so row order does not affect the
     * answers.
     */
    private static String connectSession;

    /**
     * Answers every call with {"seen": "METHOD /path?query body"}, or with status 409 and Connect's
     * error shape for a connector named "rebalancing".
     */
    @BeforeAll
    static void startHosts() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 means the system default.
        HttpServer recorder = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        recorder.createContext("/", exchange -> {
            // try-with-resources closes the exchange after each answer, which ends the response.
            try (exchange) {
                URI uri = exchange.getRequestURI();
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // Uses the raw path and query so percent-encoding is kept. That is why the file
                // src row expects file%20src: the proxy must encode the space before forwarding.
                String seen = exchange.getRequestMethod() + " " + uri.getRawPath()
                        + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()) + (body.isEmpty() ? "" : " " + body);
                // Any path containing /rebalancing gets Connect's 409 error body, which the 502
                // test relies on.
                boolean refuse = uri.getRawPath().contains("/rebalancing");
                byte[] answer = (refuse ? "{\"error_code\":409,\"message\":\"Cannot complete request momentarily due to stale configuration\"}"
                        : "{\"seen\":\"" + seen.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                // The length is the byte count of the encoded answer, not the character count.
                exchange.sendResponseHeaders(refuse ? 409 : 200, answer.length);
                exchange.getResponseBody().write(answer);
            }
        });
        recorder.start();
        connectHost = "http://localhost:" + recorder.getAddress().getPort();
        registryHost = StandIns.schemaRegistry();
        ksqlHost = StandIns.ksqlDb("streamyard-test-cluster");
    }

    /** Opens a session on the embedded broker whose connection has urlField set to url. */
    private String open(String name, String urlField, String url) throws Exception {
        // urlField is the connection's key for the host URL: kafkaConnectUrl, schemaUrl or
        // ksqlDbUrl. A connection without it is the 400 case.
        return post("/api/connections/open", Map.of("connection", Map.of("name", name, "servers", brokers, urlField, url)))
                .get("connectionId").asText();
    }

    @ParameterizedTest(name = "{0} {1}")
    @CsvSource(delimiter = '|', textBlock = """
            GET    |                                                         |      | GET /
            GET    | /connector-plugins?connectorsOnly=true                  |      | GET /connector-plugins?connectorsOnly=true
            PUT    | /connector-plugins/FileStreamSourceConnector/config/validate | {"connector.class":"FileStreamSource","topic":"lines"} | PUT /connector-plugins/FileStreamSourceConnector/config/validate
            POST   | /connectors | {"name":"file-src","config":{"connector.class":"FileStreamSource","file":"/tmp/in.txt","topic":"lines"}} | POST /connectors
            GET    | /connectors?expand=status&expand=info                   |      | GET /connectors?expand=status&expand=info
            GET    | /connectors/file-src                                    |      | GET /connectors/file-src
            GET    | /connectors/file-src/config                             |      | GET /connectors/file-src/config
            GET    | /connectors/file-src/status                             |      | GET /connectors/file-src/status
            GET    | /connectors/file src/status                             |      | GET /connectors/file%20src/status
            GET    | /connectors/file-src/tasks                              |      | GET /connectors/file-src/tasks
            GET    | /connectors/file-src/tasks/0/status                     |      | GET /connectors/file-src/tasks/0/status
            GET    | /connectors/file-src/topics                             |      | GET /connectors/file-src/topics
            PUT    | /connectors/file-src/pause                              |      | PUT /connectors/file-src/pause null
            PUT    | /connectors/file-src/resume                             |      | PUT /connectors/file-src/resume null
            PUT    | /connectors/file-src/stop                               |      | PUT /connectors/file-src/stop null
            POST   | /connectors/file-src/restart?includeTasks=true&onlyFailed=false | | POST /connectors/file-src/restart?includeTasks=true&onlyFailed=false null
            POST   | /connectors/file-src/tasks/0/restart                    |      | POST /connectors/file-src/tasks/0/restart null
            PUT    | /connectors/file-src/topics/reset                       |      | PUT /connectors/file-src/topics/reset null
            PUT    | /connectors/file-src/config | {"connector.class":"FileStreamSource","file":"/tmp/other.txt","topic":"lines"} | PUT /connectors/file-src/config
            DELETE | /connectors/file-src                                    |      | DELETE /connectors/file-src
            """)
    void kafkaConnectCallsPassThroughAndTheirAnswersBack(String method, String path, String body, String sent) throws Exception {
        if (connectSession == null) {
            connectSession = open("proxy-connect", "kafkaConnectUrl", connectHost);
        }
        // An empty CSV column arrives as null. A null path becomes "", so the first row hits the
        // host's root and expects GET /. The body is parsed to JSON so it is forwarded as JSON,
        // not as a quoted string.
        JsonNode answer = call(HttpMethod.valueOf(method), "/api/kafka-connect/" + connectSession + Objects.toString(path, ""),
                body == null ? null : json.readTree(body), 200);
        // With a body, the expected echo is the row's sent text plus a space and the body. For
        // example, POST /connectors followed by the compact JSON, so the proxy must forward the
        // body text unchanged. Rows with neither a body nor a trailing null in the sent column
        // prove nothing extra is forwarded. PUT and POST rows without a body expect a literal
        // null, which is the body the recorder receives.
        assertThat(answer.get("seen").asText()).isEqualTo(body == null ? sent : sent + " " + body);
    }

    @Test
    void schemaRegistryRegistersListsReadsAndChecksSchemas() throws Exception {
        String base = "/api/schema-registry/" + open("proxy-registry-schemas", "schemaUrl", registryHost);
        // Registers the first version of orders-value and keeps the id that the later reads must
        // echo.
        int id = post(base + "/subjects/orders-value/versions", Map.of("schema", AVRO_V1)).get("id").asInt();

        assertThat(get(base + "/subjects").toString()).contains("\"orders-value\"");
        // A freshly registered subject has exactly one version, numbered 1.
        assertThat(get(base + "/subjects/orders-value/versions").toString()).isEqualTo("[1]");
        assertThat(get(base + "/subjects/orders-value/versions/1").get("id").asInt()).isEqualTo(id);
        // Adds an int field qty without a default, so the registry judges it incompatible with the
        // latest version.
        String withoutDefault = AVRO_V1.replace("}]}", "},{\"name\":\"qty\",\"type\":\"int\"}]}");
        assertThat(post(base + "/compatibility/subjects/orders-value/versions/latest", Map.of("schema", withoutDefault))
                .get("is_compatible").asBoolean()).isFalse();
        // The same schema with "default":0 on qty must be judged compatible.
        assertThat(post(base + "/compatibility/subjects/orders-value/versions/latest",
                Map.of("schema", withoutDefault.replace("\"int\"}", "\"int\",\"default\":0}"))).get("is_compatible").asBoolean()).isTrue();
        // No orders-key subject was registered, so key is null while value resolves to the
        // orders-value subject with the registered id.
        JsonNode latest = get(base + "/topics/orders/latest");
        assertThat(latest.get("key").isNull()).isTrue();
        assertThat(latest.get("value").get("subject").asText()).isEqualTo("orders-value");
        assertThat(latest.get("value").get("schemaType").asText()).isEqualTo("AVRO");
        assertThat(latest.get("value").get("id").asInt()).isEqualTo(id);
    }

    @Test
    void schemaRegistryGlobalAndSubjectConfigAreReadAndSet() throws Exception {
        String base = "/api/schema-registry/" + open("proxy-registry-config", "schemaUrl", registryHost);
        // Setting the level answers with a compatibility field, while reading it answers with
        // compatibilityLevel. Both are checked so neither name drifts.
        assertThat(call(HttpMethod.PUT, base + "/config", Map.of("compatibility", "FULL"), 200).get("compatibility").asText()).isEqualTo("FULL");
        assertThat(get(base + "/config").get("compatibilityLevel").asText()).isEqualTo("FULL");
        // Sets a subject-level override, which reads back independently of the global FULL.
        call(HttpMethod.PUT, base + "/config/payments-value", Map.of("compatibility", "NONE"), 200);
        assertThat(get(base + "/config/payments-value").get("compatibilityLevel").asText()).isEqualTo("NONE");
    }

    @Test
    void ksqlDbAnswersInfoAndRunsStatements() throws Exception {
        String base = "/api/ksqldb/" + open("proxy-ksqldb", "ksqlDbUrl", ksqlHost);
        // The cluster id here is the one passed to StandIns.ksqlDb in startHosts.
        assertThat(get(base + "/info").get("KsqlServerInfo").get("kafkaClusterId").asText()).isEqualTo("streamyard-test-cluster");
        // execute takes the statement plus optional streamsProperties and answers with a JSON
        // array, one element per result.
        JsonNode created = post(base + "/execute", Map.of("sql", "CREATE STREAM clicks (id VARCHAR) WITH (KAFKA_TOPIC='clicks');",
                "streamsProperties", Map.of("ksql.streams.auto.offset.reset", "earliest")));
        assertThat(created.get(0).get("commandStatus").get("status").asText()).isEqualTo("SUCCESS");
        // The stream declared as clicks is listed under the upper-case name CLICKS.
        assertThat(post(base + "/execute", Map.of("sql", "SHOW STREAMS;")).get(0).get("streams").findValuesAsText("name")).contains("CLICKS");
    }

    @Test
    void aHostAnsweringAnErrorIsA502CarryingItsMessage() throws Exception {
        String connect = "/api/kafka-connect/" + open("proxy-errors-connect", "kafkaConnectUrl", connectHost);
        // The recorder's 409 for /rebalancing must come back as 502, with both the status and the
        // host's message in message.
        assertThat(call(HttpMethod.GET, connect + "/connectors/rebalancing/status", null, 502).get("message").asText())
                .contains("409", "stale configuration");
        String registry = "/api/schema-registry/" + open("proxy-errors-registry", "schemaUrl", registryHost);
        // An unknown subject gives the registry's 404, which is likewise wrapped as a 502.
        assertThat(call(HttpMethod.GET, registry + "/subjects/absent-value/versions", null, 502).get("message").asText())
                .contains("404", "Subject 'absent-value' not found.");
        String ksql = "/api/ksqldb/" + open("proxy-errors-ksqldb", "ksqlDbUrl", ksqlHost);
        // A SELECT is answered with 400 by the ksqlDB host and surfaces as a 502 naming that
        // status.
        assertThat(call(HttpMethod.POST, ksql + "/execute", Map.of("sql", "SELECT * FROM nowhere;"), 502).get("message").asText())
                .contains("400", "only runs CREATE");
    }

    @Test
    void aConnectionWithoutTheHostUrlIsA400() throws Exception {
        // openConnection sets no host URLs, so every proxy must refuse this connection before
        // making any outbound call.
        String id = openConnection("proxy-no-urls");
        assertThat(call(HttpMethod.GET, "/api/kafka-connect/" + id + "/connectors", null, 400).get("message").asText())
                .isEqualTo("Kafka Connect URL is not configured for this connection");
        assertThat(call(HttpMethod.GET, "/api/schema-registry/" + id + "/subjects", null, 400).get("message").asText())
                .isEqualTo("Schema Registry URL is not configured for this connection");
        assertThat(call(HttpMethod.GET, "/api/ksqldb/" + id + "/info", null, 400).get("message").asText())
                .isEqualTo("ksqlDB URL is not configured for this connection");
    }
}
