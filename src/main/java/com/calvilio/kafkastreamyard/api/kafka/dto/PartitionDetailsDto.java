/*
 * Describes one partition with its leader, in-sync replicas and replica nodes as KafkaNodeDto
 * values.
 */
package com.calvilio.kafkastreamyard.api.kafka.dto;

import java.util.List;

public record PartitionDetailsDto(
    int partition,
    KafkaNodeDto leader,
    List<KafkaNodeDto> isr,
    List<KafkaNodeDto> replicas
    ) {
}
