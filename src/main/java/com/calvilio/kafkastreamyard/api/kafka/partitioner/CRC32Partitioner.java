/*
 * A Kafka producer partitioner that places a record from the CRC32 of its key bytes. It exposes
 * the same computation statically, so a caller can predict placements without a producer.
 */
package com.calvilio.kafkastreamyard.api.kafka.partitioner;

import java.util.Map;
import java.util.zip.CRC32;

import org.apache.kafka.clients.producer.Partitioner;
import org.apache.kafka.common.Cluster;
import org.apache.kafka.common.utils.Utils;

/**
 * Partitions by the CRC32 checksum of the serialized key, the "CRC32" calculator of
 * {@code POST /api/partition/calculate}. A null key goes to a random partition.
 */
public class CRC32Partitioner implements Partitioner {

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
    CRC32 crc = new CRC32();
    crc.update(keyBytes);
    // CRC32 returns the unsigned 32-bit value in a long, and the cast keeps those low 32 bits as a
    // possibly negative int.
    int h = (int) (crc.getValue() & 0xFFFFFFFFL);
    // toPositive clears the sign bit, e.g. 0x80000005 becomes 5, so the remainder is never
    // negative. partitionCount must be above zero.
    return Utils.toPositive(h) % partitionCount;
  }

  @Override
  public void close() {
  }

  @Override
  public void configure(Map<String, ?> configs) {
  }
}
