/*
 * Details of a copy-topic task: source and destination connection and topic, options, and
 * per-partition progress.
 */
package com.calvilio.kafkastreamyard.api.task.dto;

import java.util.List;

public record CopyTopicTaskDetailsDto(
        String fromConnectionName,
        String fromTopic,
        String toConnectionName,
        String toTopic,
        CopyTopicTaskOptionsDto options,
        List<CopyTopicPartitionProgressDto> partitions
) {
}
