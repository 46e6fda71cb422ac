/*
 * Gives a topic's total byte count alongside its per-partition usage entries.
 */
package com.calvilio.kafkastreamyard.api.kafka.dto;

import java.util.List;

public record TopicDiskUsageDto(String topic, long totalBytes, List<TopicPartitionDiskUsageDto> partitions) {
}
