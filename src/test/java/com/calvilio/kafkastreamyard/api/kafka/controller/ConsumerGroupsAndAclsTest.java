/*
 * Drives the consumer-group and ACL endpoints of one shared connection against the embedded
 * broker. Each group test first uses committedGroup to build a topic with three produced records
 * and a committed offset of 2. It then reads, alters or deletes the group through the REST paths
 * that path builds. Topic and group names differ per test because the broker and the connection
 * live on across tests.
 */
package com.calvilio.kafkastreamyard.api.kafka.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.calvilio.kafkastreamyard.api.ApiTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** Consumer-group offsets and deletion, and ACLs, on the embedded broker. */
class ConsumerGroupsAndAclsTest extends ApiTestSupport {

    /**
     * Static because JUnit makes a new instance for every test. The first path call opens it,
     * every later test in the class reuses it, and no test here closes it.
     */
    private static String connectionId;

    /**
     * Opens the connection lazily, so no setup hook is needed. For example, path("/acls") gives
     * /api/connections/<id>/acls.
     */
    private String path(String rest) throws Exception {
        if (connectionId == null) {
            connectionId = openConnection("cg-admin");
        }
        return "/api/connections/" + connectionId + rest;
    }

    /**
     * Auto commit is off, so offsets change only through explicit commits. Earliest reset makes a
     * fresh member start at offset 0. Each call builds a new client that the caller must close.
     */
    private KafkaConsumer<String, String> consumer(String group) {
        return new KafkaConsumer<>(Map.of("bootstrap.servers", brokers, "group.id", group,
                "auto.offset.reset", "earliest", "enable.auto.commit", "false"),
                new StringDeserializer(), new StringDeserializer());
    }

    /** Creates the topic with three records and has the group commit offset 2 on it. */
    private void committedGroup(String topic, String group) throws Exception {
        post(path("/topics"), Map.of("name", topic));
        // Produces v0, v1 and v2 at offsets 0 to 2, so the partition's end offset is 3.
        for (int i = 0; i < 3; i++) {
            post(path("/topics/" + topic + "/produce"), Map.of("value", "v" + i));
        }
        try (KafkaConsumer<String, String> consumer = consumer(group)) {
            // Commits offset 2 without ever subscribing, and the try closes the client. The group
            // therefore holds an offset but has no live member, which the alter and delete calls
            // later need.
            consumer.commitSync(Map.of(new TopicPartition(topic, 0), new OffsetAndMetadata(2)));
        }
    }

    @Test
    void offsetsListAfterCommitThenAlterOffset() throws Exception {
        committedGroup("cg-orders", "cg-group");
        JsonNode rows = get(path("/consumer-offsets?filter=cg-group"));
        assertThat(rows).hasSize(1);
        // Lag is end offset minus committed offset: 3 - 2 = 1.
        assertThat(rows.get(0).get("committedOffset").asLong()).isEqualTo(2);
        assertThat(rows.get(0).get("lag").asLong()).isEqualTo(1);

        // Rewinds the group to 0. This succeeds only because no member holds the partition; the
        // busy-group test shows the refusal.
        post(path("/consumer-groups/cg-group/offsets"), Map.of("topic", "cg-orders", "partition", 0, "offset", 0));
        assertThat(get(path("/consumer-offsets?filter=cg-group")).get(0).get("committedOffset").asLong()).isZero();
        // The same request without an offset is refused with 400 instead of being given a default.
        call(HttpMethod.POST, path("/consumer-groups/cg-group/offsets"), Map.of("topic", "cg-orders", "partition", 0), 400);
    }

    @Test
    void groupFilterKeepsOnlyMatchingGroups() throws Exception {
        committedGroup("cg-filtered", "cg-filter-keep");
        committedGroup("cg-filtered-2", "cg-filter-drop");
        // Both groups match the cg-filter* term, so it is the !drop term that leaves out
        // cg-filter-drop.
        JsonNode rows = get(path("/consumer-offsets?filter=cg-filter* !drop"));
        assertThat(rows).extracting(r -> r.get("groupId").asText()).containsOnly("cg-filter-keep");
    }

    @Test
    void deleteGroupIsRefusedWhileMembersExistAndAlterWhileThePartitionIsAssigned() throws Exception {
        committedGroup("cg-busy", "cg-busy-group");
        try (KafkaConsumer<String, String> member = consumer("cg-busy-group")) {
            member.subscribe(List.of("cg-busy"));
            // Polls until the group gives the member its partition. The 30 s bound means a slow
            // rebalance cannot hang the test.
            long deadline = System.currentTimeMillis() + 30_000;
            while (member.assignment().isEmpty() && System.currentTimeMillis() < deadline) {
                member.poll(Duration.ofMillis(200));
            }
            // While a member is in the group, both deleting the group and moving its offset are
            // refused with 400.
            call(HttpMethod.DELETE, path("/consumer-groups/cg-busy-group"), null, 400);
            call(HttpMethod.POST, path("/consumer-groups/cg-busy-group/offsets"),
                    Map.of("topic", "cg-busy", "partition", 0, "offset", 0), 400);
        }
        // Once the try has closed the member, the same delete succeeds and the group's rows
        // disappear from the offsets listing.
        call(HttpMethod.DELETE, path("/consumer-groups/cg-busy-group"), null, 200);
        assertThat(get(path("/consumer-offsets?filter=cg-busy-group"))).isEmpty();
    }

    @Test
    void createAclThenListIt() throws Exception {
        JsonNode created = post(path("/acls"), Map.of("principal", "User:cg-alice", "resourceType", "topic",
                "resourceName", "cg-acl-topic", "operation", "read"));
        // No permission was sent, so the answer shows the ALLOW default.
        assertThat(created.get("permission").asText()).isEqualTo("ALLOW");
        // The broker applies a new ACL a moment after accepting it.
        await().atMost(Duration.ofSeconds(10)).untilAsserted(() -> assertThat(get(path("/acls"))).anySatisfy(acl -> {
            // The operation was sent as read and is listed as READ. Pattern type and host were
            // never sent, so they come back as LITERAL and *.
            assertThat(acl.get("principal").asText()).isEqualTo("User:cg-alice");
            assertThat(acl.get("resourceName").asText()).isEqualTo("cg-acl-topic");
            assertThat(acl.get("operation").asText()).isEqualTo("READ");
            assertThat(acl.get("patternType").asText()).isEqualTo("LITERAL");
            assertThat(acl.get("host").asText()).isEqualTo("*");
        }));
        // An ACL whose operation is any is refused with 400.
        call(HttpMethod.POST, path("/acls"), Map.of("principal", "User:cg-bob", "resourceType", "topic",
                "resourceName", "cg-acl-topic", "operation", "any"), 400);
    }
}
