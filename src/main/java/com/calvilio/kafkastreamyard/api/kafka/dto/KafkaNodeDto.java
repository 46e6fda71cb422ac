/*
 * Identifies a broker node by id, host, port and rack.
 */
package com.calvilio.kafkastreamyard.api.kafka.dto;

public record KafkaNodeDto(
    int id,
    String host,
    int port,
    String rack
    ) {
}
