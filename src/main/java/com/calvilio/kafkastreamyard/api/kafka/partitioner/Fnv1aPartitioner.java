/*
 * A Kafka producer partitioner using a 32-bit FNV-1a hash over the key bytes. Its static
 * partitionForKey lets a caller compute the same partition without a producer.
 */
package com.calvilio.kafkastreamyard.api.kafka.partitioner;

import java.util.Map;

import org.apache.kafka.clients.producer.Partitioner;
import org.apache.kafka.common.Cluster;
import org.apache.kafka.common.utils.Utils;

/**
 * Partitions by the 32-bit FNV-1a hash of the serialized key, the "FNV1a" calculator of
 * {@code POST /api/partition/calculate}. A null key goes to a random partition.
 */
public class Fnv1aPartitioner implements Partitioner {

  @Override
  public int partition(String topic, Object key, byte[] keyBytes, Object value, byte[] valueBytes, Cluster cluster) {
    if (keyBytes == null) {
      return RandomPartitioner.randomPartition(topic, cluster);
    }
    return partitionForKey(keyBytes, cluster.partitionCountForTopic(topic));
  }

  /**
   * The partition of the key bytes among {@code partitionCount} partitions.
   */
  public static int partitionForKey(byte[] keyBytes, int partitionCount) {
    int hash = 0x811c9dc5;
    // Each byte is xored in before the multiply, which is the FNV-1a order. Int overflow wraps,
    // giving the 32-bit result.
    for (byte b : keyBytes) {
      // The & 0xFF mask stops bytes above 127 from sign-extending into the upper bits.
      hash ^= (b & 0xFF);
      hash *= 0x01000193;
    }
    // The sign bit is masked off before the modulus, so the result runs from 0 to partitionCount -
    // 1.
    return Utils.toPositive(hash) % partitionCount;
  }

  @Override
  public void close() {
  }

  @Override
  public void configure(Map<String, ?> configs) {
  }
}
