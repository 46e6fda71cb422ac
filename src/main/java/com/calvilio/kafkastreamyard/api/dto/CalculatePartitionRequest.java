/*
 * Key, partition count and named calculator and partitioner for computing a partition.
 */
package com.calvilio.kafkastreamyard.api.dto;

public record CalculatePartitionRequest(
        String key,
        int partitionCount,
        String partitionCalculator,
        String producerPartitioner
) {
}
