/*
 * Carries a topic, partition, offset and timestamp as one result record.
 */
package com.calvilio.kafkastreamyard.api.kafka.dto;

public record ProduceMessageResponse(String topic, int partition, long offset, long timestamp) {
}
