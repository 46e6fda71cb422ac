/*
 * Checks, for each hash partitioner, that a keyed record produced over the REST API lands in the
 * partition that the calculate endpoint reports for the same key. The topic is made with 7
 * partitions, and the same count is passed to the calculator, so both sides choose from the same
 * range of 0 to 6.
 */
package com.calvilio.kafkastreamyard.api.kafka.partitioner;

import static org.assertj.core.api.Assertions.assertThat;

import com.calvilio.kafkastreamyard.api.ApiTestSupport;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Produces through the REST API with each hash partitioner and checks the broker placed the record
 * in the partition that {@code /api/partition/calculate} reports for the same key.
 */
class HashPartitionersProduceTest extends ApiTestSupport {

  @Test
  void recordLandsInCalculatedPartition() throws Exception {
    String connectionId = openConnection("partitioners");
    post("/api/connections/" + connectionId + "/topics", Map.of("name", "keyed", "partitions", 7));
    // Maps the calculator names that /api/partition/calculate takes to producer partitioner class
    // names; both halves of one entry must be the same algorithm for the comparison to hold.
    Map<String, String> calculators = Map.of(
        "JavaHash", JavaHashPartitioner.class.getName(),
        "CRC32", CRC32Partitioner.class.getName(),
        "FNV1a", Fnv1aPartitioner.class.getName());

    for (var calculator : calculators.entrySet()) {
      for (String key : new String[] {"order-1", "order-2", "customer-ü"}) {
        // The expected partition comes from the calculator alone, and no record is written for it.
        int expected = post("/api/partition/calculate",
            Map.of("key", key, "partitionCount", 7, "partitionCalculator", calculator.getKey())).get("partition").asInt();
        int landed = post("/api/connections/" + connectionId + "/topics/keyed/produce",
            Map.of("key", key, "value", "v", "producerPartitioner", calculator.getValue())).get("partition").asInt();
        assertThat(landed).as("%s key %s", calculator.getKey(), key).isEqualTo(expected);
      }
    }
  }
}
