/*
 * Pairs a connection id with its ConnectionDetails and a list of TopicDetailsDto.
 */
package com.calvilio.kafkastreamyard.api.kafka.dto;

import java.util.List;

public record OpenConnectionResponse(String connectionId, ConnectionDetails connection, List<TopicDetailsDto> topics) {
}
