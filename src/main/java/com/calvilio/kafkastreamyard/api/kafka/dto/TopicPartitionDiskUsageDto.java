/*
 * Carries the bytes one partition uses on disk, keyed by its number.
 */
package com.calvilio.kafkastreamyard.api.kafka.dto;

public record TopicPartitionDiskUsageDto(int partition, long bytes) {
}
