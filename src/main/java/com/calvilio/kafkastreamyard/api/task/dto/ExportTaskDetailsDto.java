package com.calvilio.kafkastreamyard.api.task.dto;

import java.util.List;

/**
 * Echoes the create request's fields, with the flags resolved, adding the written, skipped and
 * consumed counts. Components are positional, so inserting one shifts every constructor call.
 */
public record ExportTaskDetailsDto(
        String connectionName,
        String topic,
        String outputPath,
        String format,
        List<Integer> partitions,
        String offsetFunction,
        boolean fromBeginning,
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
        boolean includePartition,
        boolean includeKey,
        boolean includeHeaders,
        String keyFormat,
        String messageFormat,
        String keySchemaId,
        String messageSchemaId,
        Integer kafkaConsumerPollTime,
        Integer kafkaMaxPollRecords,
        Integer kafkaConsumerRequestTimeoutMs,
        Integer kafkaConsumerDefaultApiTimeoutMs,
        Integer kafkaConsumerFetchMaxWaitMs,
        long writtenCount,
        long skippedCount,
        long consumedCount
) {
}
