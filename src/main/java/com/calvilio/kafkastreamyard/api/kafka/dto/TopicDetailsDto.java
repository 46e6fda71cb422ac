/*
 * Describes a topic with partition details and configs; the counts are separate fields and are not
 * derived from the partitions list.
 */
package com.calvilio.kafkastreamyard.api.kafka.dto;

import java.util.List;
import java.util.Map;

public record TopicDetailsDto(
    String name,
    boolean internal,
    String cleanupPolicy,
    int partitionCount,
    int replicationFactor,
    List<PartitionDetailsDto> partitions,
    Map<String, ConfigEntryDto> configs
    ) {
}
