/*
 * Request body for starting a read from a Kafka topic. It names the connection or bootstrap
 * servers, the topic and partitions, and start and end bounds by timestamp, offset or
 * per-partition offset. It also sets filter, key and message formats, schema ids and consumer
 * tuning. Boxed fields stay null when omitted. Under Jackson, the primitive fields default to
 * false or 0.
 */
package com.calvilio.kafkastreamyard.api.dto;

import java.util.List;
import java.util.Map;

public record StartStreamRequest(
        String connectionId,
        String scopeId,
        String bootstrapServers,
        String topic,
        List<Integer> partitions,
        boolean live,
        boolean fromBeginning,
        boolean keepLatestOnly,
        int maxBufferSize,
        Integer maxResults,
        Integer progressEvery,
        Long startTimestampMs,
        Long endTimestampMs,
        Long startOffset,
        Long endOffset,
        String filter,
        String filterLanguage,
        String keyFormat,
        String messageFormat,
        String keySchemaId,
        String messageSchemaId,
        Integer kafkaConsumerPollTime,
        Integer kafkaMaxPollRecords,
        Integer kafkaConsumerRequestTimeoutMs,
        Integer kafkaConsumerDefaultApiTimeoutMs,
        Integer kafkaConsumerFetchMaxWaitMs,
        Map<Integer, Long> startOffsets
) {
}
