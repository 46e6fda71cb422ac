/*
 * Posts a key, a partition count and a calculator name, and compares the returned label with the
 * partition that the named hash gives. Deterministic calculators return "p" plus the partition
 * number. Other cases return fixed words such as auto, none, indeterministic or invalid partition
 * count. An empty calculator name gives the same result as KafkaHash.
 */
package com.calvilio.kafkastreamyard.api.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.calvilio.kafkastreamyard.api.ApiTestSupport;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.CRC32;

import org.apache.kafka.clients.producer.internals.BuiltInPartitioner;
import org.junit.jupiter.api.Test;

/**
 * Each calculator of {@code /api/partition/calculate}, against the hash it names.
 */
class PartitionControllerTest extends ApiTestSupport {

    @Test
    void calculatesWithEachCalculator() throws Exception {
        byte[] key = "order-42".getBytes(StandardCharsets.UTF_8);
        CRC32 crc = new CRC32();
        crc.update(key);

        assertThat(label("order-42", 7, "KafkaHash")).isEqualTo("p" + BuiltInPartitioner.partitionForKey(key, 7));
        assertThat(label("order-42", 7, "")).isEqualTo("p" + BuiltInPartitioner.partitionForKey(key, 7));
        // Masking with 0x7fffffff clears the sign bit before the modulus, so a negative hash still
        // maps into 0 to 6.
        assertThat(label("order-42", 7, "JavaHash")).isEqualTo("p" + ("order-42".hashCode() & 0x7fffffff) % 7);
        assertThat(label("order-42", 7, "CRC32")).isEqualTo("p" + ((int) crc.getValue() & 0x7fffffff) % 7);
        // FNV-1a of "a" is 0xe40c292c.
        assertThat(label("a", 7, "FNV1a")).isEqualTo("p" + (0xe40c292c & 0x7fffffff) % 7);
        // A numeric key is used directly: 12345 % 7 = 4.
        assertThat(label("12345", 7, "PartitionModulus")).isEqualTo("p4");
        // -1 gives p6, so the modulus wraps negatives into range rather than returning Java's -1.
        assertThat(label("-1", 7, "Modulus")).isEqualTo("p6");
        // A key that is not a number gives "auto".
        assertThat(label("abc", 7, "Modulus")).isEqualTo("auto");
        assertThat(label("k", 7, "None")).isEqualTo("none");
        assertThat(label("k", 7, "Random")).isEqualTo("indeterministic");
        // A partition count of 0 yields this label, not an error status.
        assertThat(label("k", 0, "KafkaHash")).isEqualTo("invalid partition count");
        // A producer partitioner class given without a calculator makes the result
        // indeterministic.
        assertThat(post("/api/partition/calculate", Map.of("key", "k", "partitionCount", 7,
                "producerPartitioner", "org.apache.kafka.clients.producer.RoundRobinPartitioner")).get("label").asText())
                .isEqualTo("indeterministic");
    }

    private String label(String key, int partitionCount, String calculator) throws Exception {
        return post("/api/partition/calculate",
                Map.of("key", key, "partitionCount", partitionCount, "partitionCalculator", calculator)).get("label").asText();
    }
}
