package com.calvilio.kafkastreamyard.api.kafka.partitioner;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Produces through the REST API with each hash partitioner and checks the broker placed the record
 * in the partition that {@code /api/partition/calculate} reports for the same key.
 */
@SpringBootTest
@AutoConfigureMockMvc
@EmbeddedKafka(kraft = true, partitions = 7, topics = "keyed")
class HashPartitionersProduceTest {

  @TempDir
  static Path workingDir;

  @DynamicPropertySource
  static void workingDir(DynamicPropertyRegistry registry) {
    registry.add("streamyard.working-dir", () -> workingDir.toString());
  }

  @Autowired
  MockMvc mvc;

  @Autowired
  ObjectMapper json;

  @Value("${spring.embedded.kafka.brokers}")
  String brokers;

  @Test
  void recordLandsInCalculatedPartition() throws Exception {
    String connectionId = call("/api/connections/open",
        Map.of("connection", Map.of("name", "embedded", "servers", brokers))).get("connectionId").asText();
    Map<String, String> calculators = Map.of(
        "JavaHash", JavaHashPartitioner.class.getName(),
        "CRC32", CRC32Partitioner.class.getName(),
        "FNV1a", Fnv1aPartitioner.class.getName());

    for (var calculator : calculators.entrySet()) {
      for (String key : new String[] {"order-1", "order-2", "customer-ü"}) {
        int expected = call("/api/partition/calculate",
            Map.of("key", key, "partitionCount", 7, "partitionCalculator", calculator.getKey())).get("partition").asInt();
        int landed = call("/api/connections/" + connectionId + "/topics/keyed/produce",
            Map.of("key", key, "value", "v", "producerPartitioner", calculator.getValue())).get("partition").asInt();
        assertThat(landed).as("%s key %s", calculator.getKey(), key).isEqualTo(expected);
      }
    }
  }

  private JsonNode call(String path, Object body) throws Exception {
    String response = mvc.perform(post(path).contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsString(body)))
        .andExpect(status().isOk())
        .andReturn().getResponse().getContentAsString();
    return json.readTree(response);
  }
}
