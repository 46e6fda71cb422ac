package com.calvilio.kafkastreamyard.api.kafka.dto;

import java.util.Map;

/**
 * Everything after headers is an optional per-send override, and schema ids are strings.
 */
public record ProduceMessageRequest(
    String key,
    String value,
    Map<String, String> headers,
    Integer partition,
    // Optional partitioner strategy
    String producerPartitioner,
    // Optional serialization formats
    String keyFormat,
    String messageFormat,
    // Optional schema ids for key/value
    String keySchemaId,
    String messageSchemaId) {
}
