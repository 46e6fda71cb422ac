/*
 * A Kafka producer partitioner that hashes the key as text with String.hashCode. Its static
 * partitionForKey lets a caller compute the same placement for a typed key string.
 */
package com.calvilio.kafkastreamyard.api.kafka.partitioner;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.kafka.clients.producer.Partitioner;
import org.apache.kafka.common.Cluster;
import org.apache.kafka.common.utils.Utils;

/**
 * Partitions by the Java {@link String#hashCode()} of the key, the "JavaHash" calculator of
 * {@code POST /api/partition/calculate}. A key that is not a String is read as UTF-8 text; a null
 * key goes to a random partition.
 */
public class JavaHashPartitioner implements Partitioner {

  @Override
  public int partition(String topic, Object key, byte[] keyBytes, Object value, byte[] valueBytes, Cluster cluster) {
    if (keyBytes == null) {
      return RandomPartitioner.randomPartition(topic, cluster);
    }
    // A String key is hashed as given. Any other key is hashed from its serialized bytes decoded
    // as UTF-8, which need not match that key's own toString.
    String text = key instanceof String s ? s : new String(keyBytes, StandardCharsets.UTF_8);
    return partitionForKey(text, cluster.partitionCountForTopic(topic));
  }

  /**
   * The partition of {@code key} among {@code partitionCount} partitions.
   */
  public static int partitionForKey(String key, int partitionCount) {
    // hashCode is often negative. toPositive masks the sign bit, so e.g. -1 becomes 2147483647,
    // which with 3 partitions lands on 1.
    return Utils.toPositive(key.hashCode()) % partitionCount;
  }

  @Override
  public void close() {
  }

  @Override
  public void configure(Map<String, ?> configs) {
  }
}
