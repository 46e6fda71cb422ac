package com.calvilio.kafkastreamyard.api.task.dto;

import java.util.List;

/**
 * Every component is a boxed or reference type, so a field left out of the JSON is null.
 */
public record CreateExportTaskRequest(
        String connectionName,
        String topic,
        String outputPath,
        String format,
        List<Integer> partitions,
        String offsetFunction,
        Boolean fromBeginning,
        Integer maxBufferSize,
        Integer maxResults,
        Integer progressEvery,
        Long startTimestampMs,
        Long endTimestampMs,
        Long startOffset,
        Long endOffset,
        String criteriaPresetId,
        String criteriaPresetName,
        String filter,
        Boolean includePartition,
        Boolean includeKey,
        Boolean includeHeaders,
        String keyFormat,
        String messageFormat,
        String keySchemaId,
        String messageSchemaId,
        Integer kafkaConsumerPollTime,
        Integer kafkaMaxPollRecords,
        Integer kafkaConsumerRequestTimeoutMs,
        Integer kafkaConsumerDefaultApiTimeoutMs,
        Integer kafkaConsumerFetchMaxWaitMs
) {
}
