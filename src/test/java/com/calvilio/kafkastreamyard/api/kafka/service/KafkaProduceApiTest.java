/*
 * Exercises the single produce, batch produce and size-validate endpoints over HTTP, then reads
 * back what reached the broker with a separate Kafka consumer. Each test uses its own connection
 * name and topic, so offsets start at 0 and tests do not see each other's records. read() is the
 * shared way to fetch records back; its consumer group is named after the topic.
 */
package com.calvilio.kafkastreamyard.api.kafka.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.calvilio.kafkastreamyard.api.ApiTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.kafka.test.utils.KafkaTestUtils;

/**
 * Produce, produce-batch and validate over HTTP against the embedded broker, read back with a
 * plain consumer.
 */
class KafkaProduceApiTest extends ApiTestSupport {

    @Test
    void producesOneMessageWithHeadersPartitionAndTemplate() throws Exception {
        String id = openConnection("produce-one");
        post("/api/connections/" + id + "/topics", Map.of("name", "produce-one", "partitions", 3));

        // The value uses the @@guid(1) template twice, and the test expects both to expand to the
        // same 36-character id, so a numbered guid is reused within one message. Partition 2 is
        // forced explicitly on a 3-partition topic.
        JsonNode sent = post("/api/connections/" + id + "/topics/produce-one/produce", Map.of(
                "key", "k1",
                "value", "{\"id\":\"@@guid(1)\",\"same\":\"@@guid(1)\"}",
                "headers", Map.of("source", "test"),
                "partition", 2));

        ConsumerRecord<String, String> rec = read("produce-one", 1).getFirst();
        assertThat(sent.get("partition").asInt()).isEqualTo(2);
        assertThat(rec.partition()).isEqualTo(2);
        assertThat(rec.key()).isEqualTo("k1");
        assertThat(new String(rec.headers().lastHeader("source").value())).isEqualTo("test");
        JsonNode value = json.readTree(rec.value());
        assertThat(value.get("id").asText()).matches("[0-9a-f-]{36}").isEqualTo(value.get("same").asText());
    }

    @Test
    void producesBatchInOrder() throws Exception {
        String id = openConnection("produce-batch");
        // Three messages sent as one JSON array; the response lists one offset per message in send
        // order, starting at 0.
        JsonNode sent = call(HttpMethod.POST, "/api/connections/" + id + "/topics/produce-batch/produce-batch",
                List.of(Map.of("key", "a", "value", "1"), Map.of("key", "b", "value", "2"), Map.of("key", "c", "value", "3")), 200);

        // findValuesAsText collects every offset field in the response, so the check covers all
        // three results at once.
        assertThat(sent.findValuesAsText("offset")).containsExactly("0", "1", "2");
        assertThat(read("produce-batch", 3)).extracting(ConsumerRecord::value).containsExactly("1", "2", "3");
    }

    @Test
    void validateSizesWithoutSending() throws Exception {
        String id = openConnection("produce-validate");
        // Validate only measures the encoded sizes: "ü" takes 2 bytes in UTF-8 and "hello" takes
        // 5. Nothing is written, which the produce that follows shows by getting offset 0.
        JsonNode sizes = post("/api/connections/" + id + "/topics/produce-validate/validate",
                Map.of("key", "ü", "value", "hello"));
        JsonNode sent = post("/api/connections/" + id + "/topics/produce-validate/produce", Map.of("value", "first"));

        assertThat(sizes.get("keyBytes").asInt()).isEqualTo(2);
        assertThat(sizes.get("valueBytes").asInt()).isEqualTo(5);
        assertThat(sent.get("offset").asLong()).isZero();
    }

    @Test
    void batchRulesAnswer400() throws Exception {
        String id = openConnection("produce-rules");
        String path = "/api/connections/" + id + "/topics/produce-rules/produce-batch";

        // 501 copies is one more than the 500-message batch limit that the error text names.
        JsonNode tooMany = call(HttpMethod.POST, path, Collections.nCopies(501, Map.of("value", "v")), 400);
        // A batch may not combine a plain message with one that uses a Schema- format.
        JsonNode mixed = call(HttpMethod.POST, path,
                List.of(Map.of("value", "plain"), Map.of("value", "{}", "messageFormat", "Schema-Avro")), 400);
        // An empty array is answered the same way as a missing body.
        JsonNode empty = call(HttpMethod.POST, path, List.of(), 400);

        assertThat(tooMany.get("message").asText()).contains("more than 500");
        assertThat(mixed.get("message").asText()).contains("mix schema and non-schema");
        assertThat(empty.get("message").asText()).endsWith("Missing request body");
    }

    /**
     * Collects at least count records, waiting up to ten seconds, and closes the consumer before
     * returning.
     */
    private List<ConsumerRecord<String, String>> read(String topic, int count) {
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(
                KafkaTestUtils.consumerProps(brokers, "read-" + topic), new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(List.of(topic));
            List<ConsumerRecord<String, String>> records = new ArrayList<>();
            KafkaTestUtils.getRecords(consumer, Duration.ofSeconds(10), count).forEach(records::add);
            return records;
        }
    }
}
