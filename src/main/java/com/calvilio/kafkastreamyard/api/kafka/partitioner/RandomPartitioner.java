/*
 * A partitioner that ignores key and value and picks uniformly among the topic's partitions. Its
 * package-private randomPartition is the shared fallback the hash partitioners use for null keys.
 */
package com.calvilio.kafkastreamyard.api.kafka.partitioner;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.kafka.clients.producer.Partitioner;
import org.apache.kafka.common.Cluster;

/**
 * Sends every record to a uniformly random partition of its topic, whatever the key.
 */
public class RandomPartitioner implements Partitioner {

  @Override
  public int partition(String topic, Object key, byte[] keyBytes, Object value, byte[] valueBytes, Cluster cluster) {
    return randomPartition(topic, cluster);
  }

  /**
   * A random partition among all partitions of the topic; the hash partitioners use it for null keys.
   */
  static int randomPartition(String topic, Cluster cluster) {
    // ThreadLocalRandom avoids contention between producer threads. nextInt(n) yields 0 to n-1 and
    // throws IllegalArgumentException when the count is 0.
    return ThreadLocalRandom.current().nextInt(cluster.partitionCountForTopic(topic));
  }

  @Override
  public void close() {
  }

  @Override
  public void configure(Map<String, ?> configs) {
  }
}
