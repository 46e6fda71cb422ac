/*
 * Drives the stream endpoints over MockMvc: start a consumer for a topic, poll its status until a
 * bounded scan finishes, then read the buffered records. The tests also subscribe to the stream's
 * server-sent events. Most tests seed their own topic through a connection named after it, so the
 * tests share no data. scan() is the common path: it posts a start request built by request(),
 * waits until status reports running false, then returns the buffer. Live streams never finish by
 * themselves, so those tests stop them explicitly.
 */
package com.calvilio.kafkastreamyard.api.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.calvilio.kafkastreamyard.api.ApiTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.kafka.test.utils.KafkaTestUtils;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.result.MockMvcResultMatchers;

/**
 * Streams over REST (start, status, buffer, stop) and server-sent events, against the embedded
 * broker.
 */
class StreamApiTest extends ApiTestSupport {

    @Test
    void scansFromBeginningThenStops() throws Exception {
        String id = seed("stream-begin", Map.of("key", "a", "value", "1"), Map.of("key", "b", "value", "2"));

        assertThat(values(scan(id, "stream-begin", Map.of("fromBeginning", true)))).containsExactly("1", "2");
        // Starting the finished scan again with the same request scans afresh rather than appending.
        assertThat(values(scan(id, "stream-begin", Map.of("fromBeginning", true)))).containsExactly("1", "2");
        // Stopping both reports running false and empties the buffer, as the next assertion shows.
        JsonNode stopped = post("/api/streams/stop", Map.of("connectionId", id, "topic", "stream-begin"));
        assertThat(stopped.get("running").asBoolean()).isFalse();
        assertThat(get("/api/streams/" + id + "/stream-begin/buffer")).isEmpty();
    }

    @Test
    void scansByOffsetsAndByTimestamps() throws Exception {
        String id = openConnection("stream-bounds");
        // Three partitions, so the offset and timestamp bounds can be checked per partition. Four
        // records go to partition 0 (offsets 0 to 3). Then "4" goes to partition 1 at offset 0,
        // "5" to partition 0 at offset 4, and "6" to partition 2 at offset 0.
        post("/api/connections/" + id + "/topics", Map.of("name", "stream-bounds", "partitions", 3));
        call(HttpMethod.POST, "/api/connections/" + id + "/topics/stream-bounds/produce-batch",
                List.of(Map.of("value", "0", "partition", 0), Map.of("value", "1", "partition", 0),
                        Map.of("value", "2", "partition", 0), Map.of("value", "3", "partition", 0)), 200);
        // t1 and t3 are the broker timestamps returned by the produce call. They are kept for the
        // timestamp bounds below.
        long t1 = produceOne(id, "stream-bounds", "4", 1);
        produceOne(id, "stream-bounds", "5", 0);
        long t3 = produceOne(id, "stream-bounds", "6", 2);

        // The offset bounds are inclusive. Only partition 0 holds offsets 1 and 2, giving "1" and
        // "2". Partitions 1 and 2 hold only offset 0, so they add nothing.
        assertThat(values(scan(id, "stream-bounds", Map.of("startOffset", 1, "endOffset", 2)))).containsExactly("1", "2");
        // The end bound holds per partition: records past it in partitions 0 and 2 don't end the scan of partition 1.
        assertThat(values(scan(id, "stream-bounds", Map.of("startTimestampMs", t1, "endTimestampMs", t1)))).containsExactly("4");
        // t3 is the timestamp of the last record produced, so a start one millisecond later
        // matches nothing.
        assertThat(values(scan(id, "stream-bounds", Map.of("startTimestampMs", t3 + 1)))).isEmpty();
        // A start offset past the end of every partition yields an empty buffer rather than an
        // error.
        assertThat(values(scan(id, "stream-bounds", Map.of("startOffset", 99)))).isEmpty();
    }

    @Test
    void liveStreamSeesMessageProducedAfterStart() throws Exception {
        String id = seed("stream-live", Map.of("value", "old"));
        // A live stream starts at the current end of the topic, so the earlier record "old" must
        // never appear.
        post("/api/streams/start", request(id, "stream-live", Map.of("live", true)));

        // A record is produced on every poll, not just once, because the consumer may not have its
        // assignment yet when the first record lands. The loop stops as soon as anything reaches
        // the buffer.
        await().atMost(Duration.ofSeconds(20)).until(() -> {
            produceOne(id, "stream-live", "new", 0);
            return !get("/api/streams/" + id + "/stream-live/buffer").isEmpty();
        });
        assertThat(values(get("/api/streams/" + id + "/stream-live/buffer"))).doesNotContain("old").contains("new");
        assertThat(get("/api/streams/" + id + "/stream-live/status").get("running").asBoolean()).isTrue();
        post("/api/streams/stop", Map.of("connectionId", id, "topic", "stream-live"));
    }

    @Test
    void filterKeepsOnlyMatchingRecords() throws Exception {
        String id = seed("stream-filter", Map.of("value", "{\"status\":\"OPEN\",\"n\":1}"),
                Map.of("value", "{\"status\":\"CLOSED\",\"n\":2}"), Map.of("value", "{\"status\":\"OPEN\",\"n\":3}"));

        // Of the three JSON values, only offsets 0 and 2 have status OPEN. "messageFormat" Json
        // lets the filter read fields through m.
        JsonNode found = scan(id, "stream-filter",
                Map.of("fromBeginning", true, "filter", "m.status == 'OPEN'", "messageFormat", "Json"));
        assertThat(found.findValuesAsText("offset")).containsExactly("0", "2");
    }

    @Test
    void keepLatestOnlyKeepsLastRecordPerKeyAndDropsTombstones() throws Exception {
        // k1 ends with "c". k2's last record has no value, which makes it a tombstone, so k2 drops
        // out entirely. k3 keeps "d". The result is k1 and k3 only.
        String id = seed("stream-latest", Map.of("key", "k1", "value", "a"), Map.of("key", "k2", "value", "b"),
                Map.of("key", "k1", "value", "c"), Map.of("key", "k2"), Map.of("key", "k3", "value", "d"));

        JsonNode latest = scan(id, "stream-latest", Map.of("fromBeginning", true, "keepLatestOnly", true));
        assertThat(latest.findValuesAsText("key")).containsExactly("k1", "k3");
        assertThat(values(latest)).containsExactly("c", "d");
    }

    @Test
    void sseSendsRecordEventsThenDone() throws Exception {
        String id = seed("stream-sse", Map.of("value", "1"), Map.of("value", "2"));
        // The subscription comes first, and then the bounded start below replaces the idle live
        // stream. The emitter is therefore already listening when the first record event is sent.
        MvcResult events = subscribeToLiveStream(id, "stream-sse");

        post("/api/streams/start", request(id, "stream-sse", Map.of("fromBeginning", true)));

        await().atMost(Duration.ofSeconds(20)).until(() -> events.getResponse().getContentAsString().contains("event:done"));
        String body = events.getResponse().getContentAsString();
        // Splitting on "event:" and keeping each piece up to its first newline yields the event
        // names in order. Two record events must come before done, and no error event may appear.
        assertThat(body.split("event:")).extracting(e -> e.substring(0, e.indexOf('\n')))
                .containsSubsequence("record", "record", "done").doesNotContain("error");
        post("/api/streams/stop", Map.of("connectionId", id, "topic", "stream-sse"));
    }

    @Test
    void invalidBoundsReportAnErrorEvent() throws Exception {
        String id = seed("stream-invalid", Map.of("value", "1"));
        MvcResult events = subscribeToLiveStream(id, "stream-invalid");

        // A start offset greater than the end offset is accepted by the start call. The problem is
        // reported on the event stream as an error, not as an HTTP failure.
        post("/api/streams/start", request(id, "stream-invalid", Map.of("startOffset", 2, "endOffset", 1)));
        await().atMost(Duration.ofSeconds(20)).until(() -> events.getResponse().getContentAsString().contains("event:error"));
        post("/api/streams/start", request(id, "stream-invalid", Map.of("startTimestampMs", 2, "endTimestampMs", 1)));

        // Both starts go to the same topic, so one subscription receives both error messages. The
        // second await covers the timestamp case and the final assertion covers the offset case.
        // No record was ever sent.
        await().atMost(Duration.ofSeconds(20)).until(() -> events.getResponse().getContentAsString().contains("Invalid timestamp range"));
        assertThat(events.getResponse().getContentAsString()).contains("Invalid offset range").doesNotContain("event:record");
    }

    @Test
    void maxResultsStopsTheScanAndSamplesEveryPartition() throws Exception {
        String id = openConnection("stream-max");
        post("/api/connections/" + id + "/topics", Map.of("name", "stream-max", "partitions", 3));
        // Three records in each of three partitions, with values "<partition>-<index>".
        for (int p = 0; p < 3; p++) {
            for (int i = 0; i < 3; i++) {
                post("/api/connections/" + id + "/topics/stream-max/produce", Map.of("value", p + "-" + i, "partition", p));
            }
        }

        // A cap of 3 across three partitions returns one record from each partition rather than
        // three from the first. This is the sampling that the test name refers to.
        assertThat(scan(id, "stream-max", Map.of("fromBeginning", true, "maxResults", 3)).findValuesAsText("partition"))
                .containsExactlyInAnyOrder("0", "1", "2");
        // Restricting the scan to partition 1 with a cap of 2 returns that partition's first two
        // records, in order.
        assertThat(scan(id, "stream-max", Map.of("fromBeginning", true, "maxResults", 2, "partitions", List.of(1))))
                .extracting(m -> m.get("value").asText()).containsExactly("1-0", "1-1");
    }

    @Test
    void consumerOffsetsTopicDecodesToJson() throws Exception {
        String id = seed("stream-committed", Map.of("value", "1"), Map.of("value", "2"));
        Map<String, Object> props = KafkaTestUtils.consumerProps(brokers, "i7-committer");
        // These client settings are written into the group metadata on __consumer_offsets. The
        // member assertions below read them back: client id, 10000 ms session timeout, and 20000
        // ms as the rebalance timeout.
        props.putAll(Map.of("client.id", "i7-client", "session.timeout.ms", 10000, "max.poll.interval.ms", 20000));
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(List.of("stream-committed"));
            // Polling until both records arrive makes the consumer join the group, so a member
            // record exists before the commit.
            KafkaTestUtils.getRecords(consumer, Duration.ofSeconds(20), 2);
            // Commits offset 2 with metadata "meta" for partition 0 only. This produces the
            // offset_commit record that the scan looks for.
            consumer.commitSync(Map.of(new TopicPartition("stream-committed", 0), new OffsetAndMetadata(2, "meta")));
        }

        List<JsonNode> values = new ArrayList<>();
        // Keys and values of the internal topic are decoded as JSON, so the filter can match the
        // key's group field. This keeps only the records of this test's group.
        for (JsonNode record : scan(id, "__consumer_offsets", Map.of("fromBeginning", true, "keyFormat", "Json",
                "messageFormat", "Json", "filter", "k.group == 'i7-committer'"))) {
            // Each buffered record carries its decoded value as JSON text, so it is parsed again
            // to read fields.
            values.add(json.readTree(record.get("value").asText()));
        }
        JsonNode commit = values.stream().filter(v -> v.get("type").asText().equals("offset_commit")).findFirst().orElseThrow();
        // The group metadata record with exactly one member belongs to the consumer above, whose
        // settings are checked next.
        JsonNode member = values.stream().filter(v -> v.path("memberCount").asInt() == 1).findFirst().orElseThrow()
                .get("members").get(0);
        assertThat(commit.get("offset").asLong()).isEqualTo(2);
        assertThat(commit.get("metadata").asText()).isEqualTo("meta");
        assertThat(member.get("clientId").asText()).isEqualTo("i7-client");
        assertThat(member.get("sessionTimeoutMs").asInt()).isEqualTo(10000);
        assertThat(member.get("rebalanceTimeoutMs").asInt()).isEqualTo(20000);
    }

    @Test
    void startRulesAnswer400() throws Exception {
        String id = seed("stream-rules", Map.of("value", "v"));

        // Each invalid start is rejected with 400 and a message. The checks cover mixing offset
        // and timestamp bounds, keepLatestOnly on a live stream, and two malformed filters.
        assertThat(startError(request(id, "stream-rules", Map.of("startOffset", 0, "startTimestampMs", 0))))
                .contains("Cannot combine timestamp bounds with offset bounds");
        assertThat(startError(request(id, "stream-rules", Map.of("live", true, "keepLatestOnly", true))))
                .contains("playback streams only");
        assertThat(startError(request(id, "stream-rules", Map.of("filter", "m.status == ")))).startsWith("SL syntax error");
        assertThat(startError(request(id, "stream-rules", Map.of("filter", "count(m.a")))).contains("Unclosed");
        // None of the rejected starts left a stream running.
        assertThat(get("/api/streams/" + id + "/stream-rules/status").get("running").asBoolean()).isFalse();
    }

    /** Starts a live stream (it sends nothing yet) and subscribes to its server-sent events. */
    private MvcResult subscribeToLiveStream(String id, String topic) throws Exception {
        post("/api/streams/start", request(id, topic, Map.of("live", true)));
        // asyncStarted confirms the SSE response stays open. Its body keeps growing, so later
        // reads of getContentAsString see events as they arrive.
        return mvc.perform(MockMvcRequestBuilders.get("/api/streams/" + id + "/" + topic + "/events")
                .accept(MediaType.TEXT_EVENT_STREAM)).andExpect(MockMvcResultMatchers.request().asyncStarted()).andReturn();
    }

    private String startError(Map<String, Object> request) throws Exception {
        return call(HttpMethod.POST, "/api/streams/start", request, 400).get("message").asText();
    }

    /** Opens a connection named after the topic and produces the messages in one batch. */
    private String seed(String topic, Map<?, ?>... messages) throws Exception {
        String id = openConnection(topic);
        // The expected status is 200 here, unlike the single produce call, which goes through
        // post().
        call(HttpMethod.POST, "/api/connections/" + id + "/topics/" + topic + "/produce-batch", List.of(messages), 200);
        return id;
    }

    private long produceOne(String id, String topic, String value, int partition) throws Exception {
        // The 5 ms pause keeps consecutive records from sharing a millisecond timestamp. The
        // timestamp bounds test relies on this when it picks out exactly "4" at t1 and nothing
        // after t3.
        Thread.sleep(5);
        return post("/api/connections/" + id + "/topics/" + topic + "/produce", Map.of("value", value, "partition", partition))
                .get("timestamp").asLong();
    }

    private Map<String, Object> request(String id, String topic, Map<String, Object> options) {
        Map<String, Object> request = new HashMap<>(Map.of(
                "connectionId", id, "bootstrapServers", brokers, "topic", topic, "kafkaConsumerPollTime", 100));
        request.putAll(options);
        return request;
    }

    /** Runs a bounded scan to its end and answers the buffered records. */
    private JsonNode scan(String id, String topic, Map<String, Object> options) throws Exception {
        post("/api/streams/start", request(id, topic, options));
        // Only a bounded scan stops by itself. A live stream keeps running, so scan() would wait
        // the full 20 seconds and fail.
        await().atMost(Duration.ofSeconds(20))
                .until(() -> !get("/api/streams/" + id + "/" + topic + "/status").get("running").asBoolean());
        return get("/api/streams/" + id + "/" + topic + "/buffer");
    }

    private static List<String> values(JsonNode messages) {
        return messages.findValuesAsText("value");
    }
}
