/*
 * Carries the earliest and latest offsets reported for one partition number.
 */
package com.calvilio.kafkastreamyard.api.kafka.dto;

public record TopicPartitionOffsetInfoDto(int partition, long earliestOffset, long latestOffset) {
}
