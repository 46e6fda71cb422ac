package com.calvilio.kafkastreamyard.api.kafka.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.calvilio.kafkastreamyard.api.ApiTestSupport;
import com.calvilio.kafkastreamyard.stubs.StandIns;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.junit.jupiter.api.Test;
import org.springframework.kafka.test.utils.KafkaTestUtils;

/**
 * Produces with each schema format and streams the records back, against the Schema Registry
 * stand-in of stubs/.
 */
class SchemaFormatsApiTest extends ApiTestSupport {

    /**
     * JSON value produced in every format; results are compared as parsed trees, so spacing and
     * field order do not matter.
     */
    private static final String ORDER = "{\"id\":\"o-1\",\"qty\":2}";
    /**
     * Bodies for the registry's register call, keyed by the format suffix used in "Schema-" +
     * format: the schema text, plus "schemaType" for JSON and Protobuf, while the Avro entry
     * leaves it out.
     */
    private static final Map<String, Map<String, String>> SCHEMAS = Map.of(
            "Avro", Map.of("schema", "{\"type\":\"record\",\"name\":\"Order\",\"fields\":[{\"name\":\"id\",\"type\":\"string\"},"
                    + "{\"name\":\"qty\",\"type\":\"int\"}]}"),
            "Json", Map.of("schemaType", "JSON", "schema", "{\"type\":\"object\",\"required\":[\"id\"],"
                    + "\"properties\":{\"id\":{\"type\":\"string\"},\"qty\":{\"type\":\"integer\"}}}"),
            "Protobuf", Map.of("schemaType", "PROTOBUF", "schema", "syntax = \"proto3\";\nmessage Order {\n  string id = 1;\n  int32 qty = 2;\n}\n"));

    private static final String REGISTRY = StandIns.schemaRegistry();

    @Test
    void producesAndStreamsBackEachSchemaFormat() throws Exception {
        // Each format gets its own topic, so each scan and raw read sees only the one record
        // produced for that format.
        String id = openWithRegistry("schema-formats");
        for (String format : List.of("Avro", "Json", "Protobuf")) {
            String topic = "schema-" + format.toLowerCase();
            // Subject "<topic>-value" follows topic-name subject naming; the returned id is
            // checked later against the id embedded in the record bytes.
            int schemaId = register(topic + "-value", SCHEMAS.get(format));
            post("/api/connections/" + id + "/topics/" + topic + "/produce",
                    Map.of("key", "o-1", "value", ORDER, "messageFormat", "Schema-" + format));

            byte[] bytes = readValueBytes(topic);
            // The size that the validate endpoint reports for the same value must equal the
            // produced record's length, so validate and produce encode alike.
            int validated = post("/api/connections/" + id + "/topics/" + topic + "/validate",
                    Map.of("value", ORDER, "messageFormat", "Schema-" + format)).get("valueBytes").asInt();
            assertThat(validated).as(format).isEqualTo(bytes.length);
            // Registry wire format: a zero magic byte, then the schema id as a big-endian 4-byte
            // int (ByteBuffer's default order), so id 1 would show as bytes 00 00 00 01 at
            // positions 1 to 4.
            assertThat(bytes[0]).as(format).isZero();
            assertThat(ByteBuffer.wrap(bytes, 1, 4).getInt()).as(format).isEqualTo(schemaId);
            // Scanning with the same messageFormat decodes the bytes back to JSON text; get(0) is
            // the single record on this topic.
            JsonNode streamed = scan(id, topic, Map.of("messageFormat", "Schema-" + format)).get(0);
            assertThat(json.readTree(streamed.get("value").asText())).as(format).isEqualTo(json.readTree(ORDER));
            assertThat(streamed.get("key").asText()).isEqualTo("o-1");
        }
    }

    @Test
    void aPlainAvroKeyAndARepeatedProtobufFieldRoundTrip() throws Exception {
        String id = openWithRegistry("schema-plain");
        // The key subject holds a bare Avro "string" schema, so the key is given as JSON text with
        // quotes and is expected back with its quotes.
        register("schema-plain-key", Map.of("schema", "\"string\""));
        // This Protobuf schema also has a nested enum, a nested message and a second top-level
        // message, and the value still has to round-trip equal, including the repeated tags array.
        register("schema-plain-value", Map.of("schemaType", "PROTOBUF", "schema",
                "syntax = \"proto3\";\nmessage Order {\n  enum Kind {\n    A = 0;\n  }\n  message Line {\n    string sku = 1;\n  }\n"
                        + "  string id = 1;\n  repeated string tags = 2;\n}\nmessage Refund {\n  int64 amount = 1;\n}\n"));
        String value = "{\"id\":\"o-1\",\"tags\":[\"new\",\"paid\"]}";
        Map<String, Object> formats = Map.of("keyFormat", "Schema-Avro", "messageFormat", "Schema-Protobuf");
        // The produce body is the format map plus key and value, copied into a HashMap because
        // Map.of is immutable; the same formats map is reused for the scan.
        Map<String, Object> message = new HashMap<>(formats);
        message.putAll(Map.of("key", "\"o-1\"", "value", value));
        post("/api/connections/" + id + "/topics/schema-plain/produce", message);

        JsonNode streamed = scan(id, "schema-plain", formats).get(0);
        assertThat(streamed.get("key").asText()).isEqualTo("\"o-1\"");
        assertThat(json.readTree(streamed.get("value").asText())).isEqualTo(json.readTree(value));
    }

    @Test
    void detectsSchemaTypesOnAvroTopic() throws Exception {
        String id = openWithRegistry("schema-detect");
        // Registered under "orders-value", which does not match the topic, so the produce call
        // passes messageSchemaId explicitly.
        int schemaId = register("orders-value", SCHEMAS.get("Avro"));
        post("/api/connections/" + id + "/topics/schema-detect/produce",
                Map.of("key", "plain", "value", ORDER, "messageFormat", "Schema-Avro", "messageSchemaId", "" + schemaId));

        JsonNode detected = post("/api/streams/detect-schema-types",
                Map.of("connectionId", id, "bootstrapServers", brokers, "topic", "schema-detect"));
        assertThat(detected.get("messageFormat").asText()).isEqualTo("Schema-Avro");
        // The key "plain" was produced without a keyFormat, so detection is expected to report a
        // JSON null keyFormat.
        assertThat(detected.get("keyFormat").isNull()).isTrue();
    }

    private String openWithRegistry(String name) throws Exception {
        return post("/api/connections/open", Map.of("connection", Map.of("name", name, "servers", brokers,
                "schemaRegistryType", "Confluent", "schemaUrl", REGISTRY)))
                .get("connectionId").asText();
    }

    /**
     * POSTs the schema body to /subjects/{subject}/versions and returns the "id" field of the JSON
     * response.
     */
    private int register(String subject, Map<String, String> schema) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(REGISTRY + "/subjects/" + subject + "/versions"))
                .POST(HttpRequest.BodyPublishers.ofString(json.writeValueAsString(schema))).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        return json.readTree(response.body()).get("id").asInt();
    }

    /**
     * A group named "read-<topic>" uses KafkaTestUtils consumer properties, which read from the
     * earliest offset; getRecords waits up to 10 s for at least one record, and the first record's
     * value is returned as raw bytes.
     */
    private byte[] readValueBytes(String topic) {
        try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(
                KafkaTestUtils.consumerProps(brokers, "read-" + topic), new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
            consumer.subscribe(List.of(topic));
            return KafkaTestUtils.getRecords(consumer, Duration.ofSeconds(10), 1).iterator().next().value();
        }
    }

    /**
     * Base options read from the beginning with a 100 ms poll time; entries in options are applied
     * afterwards, so they override keys of the same name.
     */
    private JsonNode scan(String id, String topic, Map<String, Object> options) throws Exception {
        Map<String, Object> request = new HashMap<>(Map.of("connectionId", id, "bootstrapServers", brokers, "topic", topic,
                "fromBeginning", true, "kafkaConsumerPollTime", 100));
        request.putAll(options);
        post("/api/streams/start", request);
        // Waits up to 20 s for the stream's status to report running false; the buffer is read
        // only after that, so it holds everything the stream consumed.
        await().atMost(Duration.ofSeconds(20))
                .until(() -> !get("/api/streams/" + id + "/" + topic + "/status").get("running").asBoolean());
        return get("/api/streams/" + id + "/" + topic + "/buffer");
    }
}
