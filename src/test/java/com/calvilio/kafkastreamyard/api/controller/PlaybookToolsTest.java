/*
 * Runs each tool of the playbook assistant through the HTTP tool-call endpoint and checks the
 * shape of its JSON result. A one-time setup creates a two-partition topic holding one record per
 * partition. It opens a connection that carries a schema registry address and registers a JSON
 * value schema for the topic. Every test then calls tools that are scoped to that single topic
 * through the shared connection id, except the catalog and capabilities calls, which need no
 * connection.
 */
package com.calvilio.kafkastreamyard.api.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.calvilio.kafkastreamyard.api.ApiTestSupport;
import com.calvilio.kafkastreamyard.stubs.StandIns;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The playbook assistant's tools, called one by one on the embedded broker. */
class PlaybookToolsTest extends ApiTestSupport {

    private static final String TOPIC = "playbook-tools-orders";
    /**
     * Static because JUnit builds a new test instance for every test method. A non-null value
     * marks the broker setup and the session as already done, so later tests reuse the same
     * connection.
     */
    private static String connectionId;

    /** Once: a two-partition topic with two messages, and a session whose registry knows its value schema. */
    @BeforeEach
    void topicAndSession() throws Exception {
        // @BeforeEach runs before every test, and this early return turns it into a once-per-class
        // setup. Without it, the second run would fail in createTopics because the topic already
        // exists.
        if (connectionId != null) {
            return;
        }
        try (Admin admin = Admin.create(Map.of("bootstrap.servers", brokers));
                KafkaProducer<String, String> producer = new KafkaProducer<>(Map.of("bootstrap.servers", brokers),
                        new StringSerializer(), new StringSerializer())) {
            // Two partitions with replication factor 1 (the embedded broker has one node).
            // describe_topics expects partitions "0" and "1", and list_topics expects
            // partitionCount 2.
            admin.createTopics(List.of(new NewTopic(TOPIC, 2, (short) 1))).all().get();
            // One record is sent explicitly to each partition, and get() blocks until the broker
            // acknowledges it. The records are therefore readable before any test runs, and an
            // unlimited sample sees both keys, k1 and k2.
            producer.send(new ProducerRecord<>(TOPIC, 0, "k1", "{\"id\":1}")).get();
            producer.send(new ProducerRecord<>(TOPIC, 1, "k2", "{\"id\":2}")).get();
        }
        connectionId = post("/api/connections/open", Map.of("connection", Map.of(
                "name", "playbook-tools", "servers", brokers, "schemaUrl", StandIns.schemaRegistry()))).get("connectionId").asText();
        // Only the "<topic>-value" subject is registered, so latest_schemas finds a JSON value
        // schema and reports the key as JSON null.
        post("/api/schema-registry/" + connectionId + "/subjects/" + TOPIC + "-value/versions",
                Map.of("schemaType", "JSON", "schema", "{\"type\":\"object\"}"));
    }

    private JsonNode callTool(String tool, Integer limit) throws Exception {
        // A mutable copy of the immutable Map.of result, so the optional limit can be added. A
        // null limit leaves the key out entirely, so the server applies its own default.
        Map<String, Object> request = new HashMap<>(Map.of("tool", tool, "connectionId", connectionId, "topicNames", List.of(TOPIC)));
        if (limit != null) {
            request.put("limit", limit);
        }
        JsonNode answer = post("/api/ai/playbook/tool-call", request);
        // The response echoes the tool name next to its result, so a mismatch shows a call routed
        // to the wrong tool.
        assertThat(answer.get("tool").asText()).isEqualTo(tool);
        return answer.get("result");
    }

    @Test
    void theCatalogListsTheFiveTools() throws Exception {
        JsonNode catalog = get("/api/ai/playbook/tools");
        assertThat(catalog.get("tools").findValuesAsText("name"))
                .containsExactly("playbook_capabilities", "list_topics", "describe_topics", "latest_schemas", "sample_topic_messages");
        // The first tool in the catalog (playbook_capabilities) is flagged as not needing a
        // connection, which is why the next test calls it without a connectionId.
        assertThat(catalog.get("tools").get(0).get("requiresConnection").asBoolean()).isFalse();
    }

    @Test
    void capabilitiesDescribeThePlaybookCommands() throws Exception {
        JsonNode result = post("/api/ai/playbook/tool-call", Map.of("tool", "playbook_capabilities")).get("result");
        assertThat(result.get("commands").findValuesAsText("name")).contains("echo", "copy-data", "send-sample");
    }

    @Test
    void listTopicsSummarisesTheBrokersTopics() throws Exception {
        JsonNode result = callTool("list_topics", null);
        // Other tests may create topics on the same broker, so a count of exactly 1 shows that
        // topicNames restricts the listing to the one topic.
        assertThat(result.get("count").asInt()).isEqualTo(1);
        assertThat(result.get("topics").get(0).get("partitionCount").asInt()).isEqualTo(2);
    }

    @Test
    void describeTopicsGivesConfigsAndPartitions() throws Exception {
        JsonNode topic = callTool("describe_topics", null).get("topics").get(0);
        assertThat(topic.get("configs").get("cleanup.policy").asText()).isEqualTo("delete");
        assertThat(topic.get("partitions").findValuesAsText("partition")).containsExactly("0", "1");
    }

    @Test
    void latestSchemasReadsTheTopicsSubjects() throws Exception {
        JsonNode topic = callTool("latest_schemas", null).get("topics").get(0);
        assertThat(topic.get("key").isNull()).isTrue();
        assertThat(topic.get("value").get("schemaType").asText()).isEqualTo("JSON");
        assertThat(topic.get("value").get("subject").asText()).isEqualTo(TOPIC + "-value");
    }

    @Test
    void sampleTopicMessagesReadsTheNewestRecords() throws Exception {
        JsonNode result = callTool("sample_topic_messages", 1);
        // With limit 1, the result reports limitPerTopic 1 and returns a single message even
        // though two were produced. The unlimited call below then returns both keys, in no fixed
        // order, because they sit in different partitions.
        assertThat(result.get("limitPerTopic").asInt()).isEqualTo(1);
        assertThat(result.get("topics").get(0).get("messages").findValuesAsText("value")).hasSize(1);
        assertThat(callTool("sample_topic_messages", null).get("topics").get(0).get("messages").findValuesAsText("key"))
                .containsExactlyInAnyOrder("k1", "k2");
    }
}
