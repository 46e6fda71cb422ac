package com.calvilio.kafkastreamyard.api.task.dto;

import com.calvilio.kafkastreamyard.api.kafka.dto.ProduceMessageRequest;

import java.util.List;

/**
 * messages is dropped (empty) in task summaries, so listings stay small.
 */
public record ImportMessagesTaskDetailsDto(
        String connectionName,
        String topic,
        Integer batchSize,
        Integer totalCount,
        Long writtenCount,
        List<SampleLoaderPartitionProgressDto> partitions,
        List<ProduceMessageRequest> messages
) {
}
