/*
 * Connection, bootstrap servers, topic and partition list used for key and message format
 * detection.
 */
package com.calvilio.kafkastreamyard.api.dto;

import java.util.List;

public record DetectSchemaTypesRequest(
    String connectionId,
    String bootstrapServers,
    String topic,
    List<Integer> partitions
) {
}
