/*
 * Carries a total record count together with its per-partition breakdown.
 */
package com.calvilio.kafkastreamyard.api.kafka.dto;

import java.util.List;

public record TopicRecordCountResponseDto(
    long total, List<TopicPartitionCountInfoDto> partitions) {
}
