/*
 * Carries the record count for one partition, keyed by partition number.
 */
package com.calvilio.kafkastreamyard.api.kafka.dto;

public record TopicPartitionCountInfoDto(int partition, long count) {
}
