/*
 * Drives each task type through the HTTP API and checks the results directly on the embedded
 * broker with plain consumers. Two saved connection names, A and B, both point at the same broker,
 * so copies between them land on that broker. A single session connection is opened once and
 * shared by all tests for topic creation, produce and cluster lookups. Helpers wait for each task
 * to reach COMPLETED or ERROR, and the later tests cover 400 rejections, failing tasks, deleting
 * an endless loader and an unreadable tasks.json.
 */
package com.calvilio.kafkastreamyard.api.task;

import static org.assertj.core.api.Assertions.assertThat;

import com.calvilio.kafkastreamyard.api.ApiTestSupport;
import com.calvilio.kafkastreamyard.api.task.dto.TaskType;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * Each task type created over HTTP, picked up by the runner's tick and polled through GET
 * /api/tasks until it ends, then checked against the embedded broker; then the rules they rest on.
 */
class TasksApiTest extends ApiTestSupport {

    /**
     * Saved-connection names that the task requests refer to; both are saved with the same
     * brokers.
     */
    static final String A = "tasks-a";
    static final String B = "tasks-b";
    /**
     * Static, so it outlives the per-method test instances JUnit creates by default; it is set
     * only on the first setup.
     */
    static String connectionId;

    @BeforeEach
    void saveConnections() throws Exception {
        // Both names are saved again before every test, so repeated saves of the same name must
        // succeed.
        post("/api/connections/saved", Map.of("name", A, "servers", brokers));
        post("/api/connections/saved", Map.of("name", B, "servers", brokers));
        if (connectionId == null) {
            connectionId = openConnection("tasks-session");
        }
    }

    @Test
    void copyTakesKeysHeadersAndFilterToSecondConnectionAndClearsDestination() throws Exception {
        // Two partitions, so the copy progress is expected to list two partition entries.
        createTopic("task-copy-src", 2);
        produce("task-copy-src", List.of(
                Map.of("key", "a", "value", "{\"n\":1}", "headers", Map.of("h", "1")),
                Map.of("key", "b", "value", "{\"n\":2}", "headers", Map.of("h", "2")),
                Map.of("key", "c", "value", "{\"n\":3}", "headers", Map.of("h", "3"))));

        // The filter "m.n >= 2" drops the record with n=1, leaving b and c, and their headers must
        // travel with them.
        JsonNode filtered = awaitEnd(post("/api/tasks/copy", Map.of("fromConnectionName", A, "fromTopic", "task-copy-src",
                "toConnectionName", B, "toTopic", "task-copy-dst", "options", Map.of("filter", "m.n >= 2"))), "COMPLETED");
        // Each record is flattened to "key=value/header h"; order is not checked because the
        // records are spread over two partitions.
        assertThat(records("task-copy-dst")).extracting(r -> r.key() + "=" + r.value() + "/" + header(r, "h"))
                .containsExactlyInAnyOrder("b={\"n\":2}/2", "c={\"n\":3}/3");
        JsonNode progress = filtered.at("/copy/partitions");
        assertThat(progress).hasSize(2);
        // The endOffset values sum to 3, all source records, while the copiedCount values sum to 2
        // because the filter dropped one record.
        assertThat(progress.findValues("endOffset").stream().mapToLong(JsonNode::asLong).sum()).isEqualTo(3);
        assertThat(progress.findValues("copiedCount").stream().mapToLong(JsonNode::asLong).sum()).isEqualTo(2);

        // Copying again from A to A into the same destination with clearDestinationTopic must
        // leave exactly a, b and c, not the earlier b and c plus all three.
        awaitEnd(post("/api/tasks/copy", Map.of("fromConnectionName", A, "fromTopic", "task-copy-src",
                "toConnectionName", A, "toTopic", "task-copy-dst", "options", Map.of("clearDestinationTopic", true))), "COMPLETED");
        assertThat(records("task-copy-dst")).extracting(ConsumerRecord::key).containsExactlyInAnyOrder("a", "b", "c");
    }

    @Test
    void exportWritesJsonNdjsonAndCsv() throws Exception {
        createTopic("task-export-src", 1);
        produce("task-export-src", List.of(Map.of("key", "k1", "value", "{\"v\":1}"), Map.of("key", "k2", "value", "{\"v\":2}")));
        for (String format : List.of("json", "ndjson", "csv")) {
            // Each format writes its own file under the shared working directory.
            Path out = WORKING_DIR.resolve("exports/out." + format);
            JsonNode task = awaitEnd(post("/api/tasks/export", Map.of("connectionName", A, "topic", "task-export-src",
                    "outputPath", out.toString(), "format", format, "offsetFunction", "Beginning",
                    "fromBeginning", true, "includeKey", true)), "COMPLETED");
            assertThat(task.at("/export/writtenCount").asLong()).isEqualTo(2);
            String text = Files.readString(out);
            switch (format) {
                case "json" -> assertThat(json.readTree(text).findValuesAsText("key")).containsExactly("k1", "k2");
                // Each NDJSON line is one JSON object, and its messageValue holds the raw value
                // text.
                case "ndjson" -> assertThat(text.lines().map(l -> readTree(l).get("messageValue").asText()))
                        .containsExactly("{\"v\":1}", "{\"v\":2}");
                // Everything up to the first comma of each line is dropped, so the first column is
                // not compared; the values are quoted with doubled inner quotes as CSV escaping,
                // and headers show as an empty list.
                default -> assertThat(text.lines().map(l -> l.substring(l.indexOf(',') + 1))).containsExactly(
                        "partition,offset,key,messageValue,headers", "0,0,k1,\"{\"\"v\"\":1}\",[]", "0,1,k2,\"{\"\"v\"\":2}\",[]");
            }
        }
    }

    @Test
    void repartitionGrowsTopicFromOneToThree() throws Exception {
        createTopic("task-repartition", 1);
        // The broker id comes from the cluster view, so the new partitions 1 and 2 can each be
        // assigned to it with replication factor 1.
        int broker = get("/api/connections/" + connectionId + "/cluster").at("/nodes/0/id").asInt();
        awaitEnd(post("/api/tasks/repartition", Map.of("connectionName", A, "topic", "task-repartition",
                "fromPartitionCount", 1, "toPartitionCount", 3, "replicationFactor", 1,
                "assignments", Map.of("1", List.of(broker), "2", List.of(broker)))), "COMPLETED");
        assertThat(partitionCount("task-repartition")).isEqualTo(3);
    }

    @Test
    void playbookCreatesSendsCopiesAndEchoes() throws Exception {
        // Validation reports a line-numbered error for an unknown command.
        assertThat(post("/api/tasks/playbook/validate", Map.of("script", "frobnicate x")).get("errors"))
                .extracting(JsonNode::asText).containsExactly("Line 1: Unknown command: frobnicate");

        String script = String.join("\n",
                "create-topic " + A + ":task-playbook-topic -partitions=2 -replication-factor=1",
                "send-sample greeting " + A + ":task-playbook-topic",
                "copy-data " + A + ":task-playbook-topic " + B,
                "echo \"all done\"");
        // The key template joins variables id and low, filled from @@guidUpper and @@guidLower
        // respectively.
        JsonNode task = awaitEnd(post("/api/tasks/playbook", Map.of("name", "smoke", "script", script,
                "sampleMessages", List.of(Map.of("id", "s1", "name", "greeting", "key", "@@s.id|@@s.low", "value", "hello",
                        "variables", Map.of("id", "@@guidUpper", "low", "@@guidLower"))))), "COMPLETED");
        assertThat(task.at("/playbook/log")).extracting(JsonNode::asText).contains("all done", "Playbook complete");
        // copy-data writes to the same topic name on tasks-b, which is this broker again.
        List<ConsumerRecord<String, String>> sent = records("task-playbook-topic");
        // One "hello" comes from send-sample and the second from copy-data writing back to the
        // same topic.
        assertThat(sent).extracting(ConsumerRecord::value).containsExactly("hello", "hello");
        assertThat(sent).extracting(ConsumerRecord::key)
                .allMatch(key -> key.matches("[0-9A-F-]{36}\\|[0-9a-f-]{36}"));
        // Two partitions, as given by -partitions=2 in the script.
        assertThat(partitionCount("task-playbook-topic")).isEqualTo(2);
    }

    @Test
    void sampleLoaderWritesQuantityFromTemplateSessionVariablesAndPartitioner() throws Exception {
        createTopic("task-loader-fixed", 3);
        // "@@autoInc(1,1,1)" in sessionVars is expected to give 1 to 5 across the five records, so
        // the keys are k-1 to k-5; @@guid must expand to 36 characters.
        JsonNode task = awaitEnd(post("/api/tasks/sample-loader", Map.of("connectionName", A, "topic", "task-loader-fixed",
                "sampleName", "orders", "quantity", 5, "key", "k-@@s.id", "value", "{\"id\":@@s.id,\"g\":\"@@guid\"}",
                "sessionVars", Map.of("id", Map.of("value", "@@autoInc(1,1,1)")),
                "producerPartitioner", "com.calvilio.kafkastreamyard.api.kafka.partitioner.JavaHashPartitioner")), "COMPLETED");
        assertThat(task.at("/sampleLoader/writtenCount").asLong()).isEqualTo(5);
        List<ConsumerRecord<String, String>> written = records("task-loader-fixed");
        assertThat(written).extracting(ConsumerRecord::key).containsExactlyInAnyOrder("k-1", "k-2", "k-3", "k-4", "k-5");
        for (ConsumerRecord<String, String> record : written) {
            assertThat(readTree(record.value()).get("g").asText()).hasSize(36);
            // Each record's partition must match what /api/partition/calculate gives for its key
            // with JavaHash over 3 partitions, so the loader's partitioner and the calculator
            // agree.
            assertThat(record.partition()).isEqualTo(post("/api/partition/calculate", Map.of("key", record.key(),
                    "partitionCount", 3, "partitionCalculator", "JavaHash")).get("partition").asInt());
        }
    }

    @Test
    void sampleLoaderWithoutQuantityRunsUntilDeleted() throws Exception {
        createTopic("task-loader-forever", 1);
        // Quantity -1 means run until stopped, writing "tick" every 20 ms.
        String id = post("/api/tasks/sample-loader", Map.of("connectionName", A, "topic", "task-loader-forever",
                "quantity", -1, "fixedDelayMs", 20, "value", "tick")).get("id").asText();
        // Waits until at least one record is written, then checks the task is still RUNNING.
        JsonNode running = await(id, t -> t.at("/sampleLoader/writtenCount").asLong() > 0);
        assertThat(running.get("state").asText()).isEqualTo("RUNNING");

        call(HttpMethod.DELETE, "/api/tasks/" + id, null, 200);
        assertThat(find(id)).isNull();
        // The first pause lets writes already under way land; two counts taken 500 ms apart must
        // then match, showing the deleted task stopped producing.
        Thread.sleep(500);
        long after = records("task-loader-forever").size();
        Thread.sleep(500);
        assertThat(records("task-loader-forever")).hasSize((int) after);
    }

    @Test
    void messageStatsCountsSizesAndQuintiles() throws Exception {
        createTopic("task-stats", 1);
        // Values are 1 to 5 bytes long and two records have a key, so the expected stats are min
        // 1, max 5, average (1+2+3+4+5)/5 = 3.0 and keyedRecordCount 2.
        produce("task-stats", List.of(Map.of("key", "kk", "value", "a"), Map.of("value", "bb"), Map.of("value", "ccc"),
                Map.of("value", "dddd"), Map.of("key", "kk", "value", "eeeee")));
        JsonNode stats = awaitEnd(post("/api/tasks/message-stats", Map.of("connectionName", A, "topic", "task-stats")),
                "COMPLETED").get("messageStats");
        assertThat(stats.get("scannedCount").asLong()).isEqualTo(5);
        assertThat(stats.get("keyedRecordCount").asLong()).isEqualTo(2);
        assertThat(List.of(stats.get("minValueBytes").asInt(), stats.get("maxValueBytes").asInt())).containsExactly(1, 5);
        assertThat(stats.get("averageValueBytes").asDouble()).isEqualTo(3.0);
        assertThat(stats.get("quintiles")).hasSize(5);
    }

    @Test
    void importMessagesWritesAllAndCountsPerPartition() throws Exception {
        createTopic("task-import", 3);
        List<Map<String, Object>> messages = new ArrayList<>();
        // Keys are k0 to k4 because messages.size() is read before each add; explicit partitions
        // 0, 1, 2, 2, 2 give per-partition counts of 1, 1 and 3.
        for (int p : new int[] {0, 1, 2, 2, 2}) {
            messages.add(Map.of("key", "k" + messages.size(), "value", "v", "partition", p));
        }
        JsonNode task = awaitEnd(post("/api/tasks/import-messages", Map.of("connectionName", A, "topic", "task-import",
                "batchSize", 2, "messages", messages)), "COMPLETED").get("importMessages");
        assertThat(task.get("writtenCount").asLong()).isEqualTo(5);
        // The listing reports the messages array as empty even though five messages were sent.
        assertThat(task.get("messages")).as("dropped from listings").isEmpty();
        assertThat(task.get("partitions").toString())
                .isEqualTo("[{\"partition\":0,\"writtenCount\":1},{\"partition\":1,\"writtenCount\":1},{\"partition\":2,\"writtenCount\":3}]");
        assertThat(records("task-import")).hasSize(5);
    }

    @Test
    void listTypesAndDelete() throws Exception {
        // The types endpoint must return exactly the TaskType enum values as Jackson serializes
        // them.
        assertThat(get("/api/tasks/types")).isEqualTo(json.valueToTree(TaskType.values()));
        // Topic "task-listed" is never created; the task is deleted right after creation, whatever
        // state it has reached.
        String id = post("/api/tasks/message-stats", Map.of("connectionName", A, "topic", "task-listed")).get("id").asText();
        assertThat(find(id).get("type").asText()).isEqualTo("MESSAGE_STATS_TASK");
        call(HttpMethod.DELETE, "/api/tasks/" + id, null, 200);
        assertThat(find(id)).isNull();
    }

    @Test
    void invalidRequestsAnswer400WithTheReason() throws Exception {
        // Keys are "endpoint|expected message", split on the bar; LinkedHashMap keeps the requests
        // in insertion order.
        Map<String, Map<String, Object>> requests = new LinkedHashMap<>();
        requests.put("copy|Cannot copy a topic to itself", Map.of("fromConnectionName", A, "fromTopic", "t",
                "toConnectionName", A, "toTopic", "t"));
        requests.put("export|Unsupported export format: xml", Map.of("connectionName", A, "topic", "t",
                "outputPath", "x", "format", "xml", "offsetFunction", "Beginning"));
        requests.put("repartition|toPartitionCount must be > fromPartitionCount", Map.of("connectionName", A,
                "topic", "t", "fromPartitionCount", 2, "toPartitionCount", 2, "replicationFactor", 1));
        requests.put("sample-loader|quantity must be > 0 or -1 for until stopped", Map.of("connectionName", A,
                "topic", "t", "quantity", 0));
        requests.put("import-messages|messages must not be empty", Map.of("connectionName", A, "topic", "t",
                "messages", List.of()));
        requests.put("message-stats|Unknown connection: nope", Map.of("connectionName", "nope", "topic", "t"));
        requests.put("playbook|Line 2: Unknown command: frobnicate", Map.of("name", "bad", "script", "echo hi\nfrobnicate"));
        // The listing size must be the same after the loop, so no rejected request leaves a task
        // behind.
        int before = get("/api/tasks").size();
        for (var request : requests.entrySet()) {
            String[] pathAndMessage = request.getKey().split("\\|");
            assertThat(call(HttpMethod.POST, "/api/tasks/" + pathAndMessage[0], request.getValue(), 400).get("message").asText())
                    .isEqualTo(pathAndMessage[1]);
        }
        assertThat(get("/api/tasks")).hasSize(before);
    }

    @Test
    void failingTasksEndInErrorWithTheirErrorText() throws Exception {
        createTopic("task-manual-one-partition", 1);
        // Manual partition 7 on a one-partition topic is rejected at run time, so the task ends in
        // ERROR with the valid range 0 to 0.
        JsonNode loader = awaitEnd(post("/api/tasks/sample-loader", Map.of("connectionName", A, "topic", "task-manual-one-partition",
                "quantity", 1, "value", "v", "partitionCalculator", "Manual", "partition", 7)), "ERROR");
        assertThat(loader.get("error").asText()).isEqualTo("IllegalArgumentException: partition must be between 0 and 0");

        // send-sample targets a topic that does not exist; the failure is logged with an "ERROR: "
        // prefix, and the echo after it must never run.
        JsonNode playbook = awaitEnd(post("/api/tasks/playbook", Map.of("name", "fails", "script",
                "send-sample s1 " + A + ":task-no-such-topic partition:0\necho never",
                "sampleMessages", List.of(Map.of("id", "s1", "value", "v")))), "ERROR");
        assertThat(playbook.get("error").asText()).startsWith("IllegalStateException: Target topic does not exist");
        assertThat(playbook.at("/playbook/log")).extracting(JsonNode::asText)
                .anyMatch(line -> line.startsWith("ERROR: IllegalStateException: Target topic does not exist"))
                .doesNotContain("never");
    }

    @Test
    void anUnreadableTasksFileIsKeptAndTheRunnerGoesOnWhenItIsReadableAgain() throws Exception {
        get("/api/tasks");
        Path file = WORKING_DIR.resolve("tasks.json");
        String saved = Files.readString(file);
        // Keeps only just over half of the saved text, for example 51 of 100 characters, so the
        // file no longer holds the whole saved JSON.
        String truncated = saved.substring(0, saved.length() / 2 + 1);
        Files.writeString(file, truncated);
        try {
            // While the file is unreadable, creating a task must answer 502.
            call(HttpMethod.POST, "/api/tasks/message-stats", Map.of("connectionName", A, "topic", "task-unread"), 502);
            // The runner's tick, every 2 s, meets the unreadable file too.
            Thread.sleep(2_500);
            // Neither the failed create nor the runner's tick may rewrite the file.
            assertThat(Files.readString(file)).isEqualTo(truncated);
        } finally {
            // Restored in finally, so later tests and the final check see the saved tasks again.
            Files.writeString(file, saved);
        }
        createTopic("task-after-unread", 1);
        // Once the file is readable again, a new task must run to COMPLETED.
        awaitEnd(post("/api/tasks/message-stats", Map.of("connectionName", A, "topic", "task-after-unread")), "COMPLETED");
    }

    // --- helpers

    void createTopic(String name, int partitions) throws Exception {
        // Creates topics through the shared session connection, always with replication factor 1.
        post("/api/connections/" + connectionId + "/topics", Map.of("name", name, "partitions", partitions, "replicationFactor", 1));
    }

    void produce(String topic, List<Map<String, Object>> messages) throws Exception {
        // Sends every message map in one produce-batch request.
        post("/api/connections/" + connectionId + "/topics/" + topic + "/produce-batch", messages);
    }

    /**
     * Linear search of the task listing; returns null when the id is absent, which the tests use
     * to confirm deletion.
     */
    JsonNode find(String id) throws Exception {
        for (JsonNode task : get("/api/tasks")) {
            if (task.get("id").asText().equals(id)) {
                return task;
            }
        }
        return null;
    }

    /**
     * Polls every 200 ms for up to 30 s, stopping early if the task disappears; a vanished task
     * fails on the not-null check, and a late one fails with its last state in the message.
     */
    JsonNode await(String id, Predicate<JsonNode> done) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        JsonNode task = find(id);
        while (task != null && !done.test(task) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            task = find(id);
        }
        assertThat(task).as("task %s", id).isNotNull();
        assertThat(done.test(task)).as("task %s did not get there in time: %s", id, task).isTrue();
        return task;
    }

    /** Waits until the task leaves WAITING and RUNNING and checks it ended in state. */
    JsonNode awaitEnd(JsonNode created, String state) throws Exception {
        // A new task must start as WAITING, because the runner picks it up on a later tick.
        assertThat(created.get("state").asText()).isEqualTo("WAITING");
        JsonNode task = await(created.get("id").asText(), t -> t.get("state").asText().matches("COMPLETED|ERROR"));
        assertThat(task.get("state").asText()).as("error: %s", task.get("error")).isEqualTo(state);
        // finishedAt must be at least startedAt, and finishedAt itself must be positive.
        assertThat(task.get("finishedAt").asLong()).isGreaterThanOrEqualTo(task.get("startedAt").asLong()).isPositive();
        return task;
    }

    int partitionCount(String topic) {
        // Reads partition metadata only; auto topic creation is off in consumer(), so this lookup
        // does not create the topic.
        try (KafkaConsumer<String, String> consumer = consumer()) {
            return consumer.partitionsFor(topic).size();
        }
    }

    /**
     * Assigns every partition, seeks to the start and takes the end offsets once, then polls until
     * each position reaches its end. An empty topic returns an empty list at once, and records
     * written after the end offsets are taken are not waited for.
     */
    List<ConsumerRecord<String, String>> records(String topic) {
        try (KafkaConsumer<String, String> consumer = consumer()) {
            List<TopicPartition> partitions = consumer.partitionsFor(topic).stream()
                    .map(p -> new TopicPartition(topic, p.partition())).toList();
            consumer.assign(partitions);
            consumer.seekToBeginning(partitions);
            Map<TopicPartition, Long> end = consumer.endOffsets(partitions);
            List<ConsumerRecord<String, String>> out = new ArrayList<>();
            while (partitions.stream().anyMatch(tp -> consumer.position(tp) < end.get(tp))) {
                consumer.poll(Duration.ofMillis(200)).forEach(out::add);
            }
            return out;
        }
    }

    KafkaConsumer<String, String> consumer() {
        // No group.id is set, which works here because callers use assign and partitionsFor rather
        // than subscribe.
        return new KafkaConsumer<>(Map.of("bootstrap.servers", brokers, "allow.auto.create.topics", false),
                new StringDeserializer(), new StringDeserializer());
    }

    static String header(ConsumerRecord<String, String> record, String key) {
        // Takes the last header with that key and decodes it with the platform default charset;
        // returns null when the header is absent.
        var header = record.headers().lastHeader(key);
        return header == null ? null : new String(header.value());
    }

    /**
     * Wraps Jackson's checked exception so the method can be used inside stream lambdas.
     */
    JsonNode readTree(String text) {
        try {
            return json.readTree(text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
