/*
 * Tests cluster and topic administration through the connection endpoints on the embedded broker:
 * the cluster overview, broker and topic config changes, topic create, copy, delete and empty, and
 * offset, record and disk usage counts. All tests share one lazily opened connection. Config
 * changes take effect asynchronously, so those checks retry through eventually(). The helpers read
 * back topic state by scanning the topic list and partition offsets.
 */
package com.calvilio.kafkastreamyard.api.kafka.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.calvilio.kafkastreamyard.api.ApiTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.awaitility.core.ThrowingRunnable;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** Cluster overview, broker configs and topic administration on the embedded broker. */
class ClusterAdminTest extends ApiTestSupport {

    /**
     * Static so that every test instance reuses the one connection that path() opens on its first
     * call.
     */
    private static String connectionId;

    private String path(String rest) throws Exception {
        if (connectionId == null) {
            connectionId = openConnection("ca-admin");
        }
        return "/api/connections/" + connectionId + rest;
    }

    private JsonNode topic(String name) throws Exception {
        // Scans the whole topic list and returns null when no topic of that name exists. The
        // delete test relies on that null.
        for (JsonNode t : get(path("/topics"))) {
            if (t.get("name").asText().equals(name)) {
                return t;
            }
        }
        return null;
    }

    /** The broker applies a change a moment after accepting it. */
    private static void eventually(ThrowingRunnable check) {
        await().atMost(Duration.ofSeconds(10)).untilAsserted(check);
    }

    /** The topic's explicitly set configs (name to value). */
    private Map<String, String> overrides(String name) throws Exception {
        Map<String, String> out = new TreeMap<>();
        topic(name).get("configs").forEach(c -> {
            // Only DYNAMIC_TOPIC_CONFIG entries are set on the topic itself. Broker or default
            // values are left out, so two topics can be compared by their explicit settings alone.
            // The TreeMap gives a stable order.
            if ("DYNAMIC_TOPIC_CONFIG".equals(c.get("source").asText())) {
                out.put(c.get("name").asText(), c.get("value").asText());
            }
        });
        return out;
    }

    /** Produces count keyed records, spread over the given number of partitions. */
    private void produce(String topic, int count, int partitions) throws Exception {
        for (int i = 0; i < count; i++) {
            // Keys alternate k0 and k1, and partitions take turns by i % partitions. Five records
            // over two partitions land 3 in partition 0 and 2 in partition 1.
            post(path("/topics/" + topic + "/produce"), Map.of("key", "k" + (i % 2), "value", "v" + i, "partition", i % partitions));
        }
    }

    private List<Long> offsets(String topic) throws Exception {
        List<Long> out = new ArrayList<>();
        get(path("/topics/" + topic + "/partition-offsets"))
                .forEach(p -> out.add(p.get("latestOffset").asLong() - p.get("earliestOffset").asLong()));
        return out;
    }

    @Test
    void clusterOverviewAndBrokerConfigChange() throws Exception {
        JsonNode cluster = get(path("/cluster"));
        assertThat(cluster.get("mode").asText()).isEqualTo("KRAFT");
        JsonNode node = cluster.get("nodes").get(0);
        assertThat(node.get("reachable").asBoolean()).isTrue();
        int brokerId = node.get("id").asInt();

        // Sets a dynamic broker override. The new value appears in the cluster overview only after
        // the broker applies it.
        post(path("/brokers/" + brokerId + "/configs"), Map.of("configs", Map.of("log.cleaner.backoff.ms", "16000")));
        eventually(() -> assertThat(brokerConfig("log.cleaner.backoff.ms")).isEqualTo("16000"));
        // A null value removes the override again.
        Map<String, String> reset = new HashMap<>();
        // A HashMap is needed because Map.of rejects null values.
        reset.put("log.cleaner.backoff.ms", null);
        post(path("/brokers/" + brokerId + "/configs"), Map.of("configs", reset));
        // After the override is removed, the reported value falls back to 15000.
        eventually(() -> assertThat(brokerConfig("log.cleaner.backoff.ms")).isEqualTo("15000"));
    }

    private String brokerConfig(String key) throws Exception {
        // JSON pointer into the first node's configs, keyed by config name.
        return get(path("/cluster")).at("/nodes/0/configs/" + key + "/value").asText();
    }

    @Test
    void createListChangeConfigAndDeleteTopic() throws Exception {
        post(path("/topics"), Map.of("name", "ca-topic", "partitions", 2, "configs", Map.of("retention.ms", "600000")));
        eventually(() -> assertThat(topic("ca-topic").get("partitionCount").asInt()).isEqualTo(2));
        assertThat(overrides("ca-topic")).containsEntry("retention.ms", "600000");

        post(path("/topics/ca-topic/configs"), Map.of("configs", Map.of("retention.ms", "700000")));
        eventually(() -> assertThat(overrides("ca-topic")).containsEntry("retention.ms", "700000"));

        post(path("/topics/delete"), Map.of("topic", "ca-topic"));
        eventually(() -> assertThat(topic("ca-topic")).isNull());
        // A name made only of a space is rejected with 400.
        call(HttpMethod.POST, path("/topics"), Map.of("name", " "), 400);
    }

    @Test
    void basedOnCopiesPartitionsAndOnlyExplicitConfigs() throws Exception {
        post(path("/topics"), Map.of("name", "ca-source", "partitions", 3,
                "configs", Map.of("retention.ms", "900000", "cleanup.policy", "compact")));
        eventually(() -> assertThat(topic("ca-source")).isNotNull());
        post(path("/topics/based-on"), Map.of("sourceTopic", "ca-source", "name", "ca-copy"));

        eventually(() -> assertThat(topic("ca-copy").get("partitionCount").asInt()).isEqualTo(3));
        // The copy gets the source's three partitions and exactly its two explicit configs.
        // Defaults inherited from the broker are not turned into overrides.
        assertThat(overrides("ca-copy")).isEqualTo(overrides("ca-source"))
                .containsOnlyKeys("retention.ms", "cleanup.policy");
    }

    @Test
    void partitionOffsetsCountRecordsAndDiskUsage() throws Exception {
        post(path("/topics"), Map.of("name", "ca-counted", "partitions", 2));
        produce("ca-counted", 5, 2);

        assertThat(offsets("ca-counted").stream().mapToLong(Long::longValue).sum()).isEqualTo(5);
        // The count is made by reading the topic, and it reports one entry per partition. The
        // total of 5 matches the offset difference above.
        JsonNode counted = post(path("/topics/ca-counted/count-records"), null);
        assertThat(counted.get("total").asLong()).isEqualTo(5);
        assertThat(counted.get("partitions")).hasSize(2);

        JsonNode usage = null;
        // The disk usage list covers every topic, and the one for this test is picked out by name.
        for (JsonNode t : get(path("/topic-disk-usage"))) {
            if (t.get("topic").asText().equals("ca-counted")) {
                usage = t;
            }
        }
        assertThat(usage).isNotNull();
        assertThat(usage.get("totalBytes").asLong()).isPositive();
    }

    @Test
    void emptyClearsPlainAndCompactedTopicsAndKeepsThePolicy() throws Exception {
        post(path("/topics"), Map.of("name", "ca-plain", "partitions", 2));
        post(path("/topics"), Map.of("name", "ca-compacted", "configs", Map.of("cleanup.policy", "compact")));
        produce("ca-plain", 4, 2);
        produce("ca-compacted", 4, 1);

        // Only the partitions named are emptied.
        post(path("/topics/empty"), Map.of("topic", "ca-plain", "partitions", List.of(1)));
        assertThat(offsets("ca-plain")).containsExactly(2L, 0L);
        // Without a partitions list, every partition is emptied.
        post(path("/topics/empty"), Map.of("topic", "ca-plain"));
        post(path("/topics/empty"), Map.of("topic", "ca-compacted"));

        assertThat(offsets("ca-plain")).containsOnly(0L);
        assertThat(offsets("ca-compacted")).containsOnly(0L);
        // Emptying a compacted topic keeps its cleanup policy as compact.
        assertThat(topic("ca-compacted").get("cleanupPolicy").asText()).isEqualTo("compact");
    }
}
