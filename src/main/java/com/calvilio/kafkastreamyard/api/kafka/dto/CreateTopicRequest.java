/*
 * Carries a new topic's name and config map; partitions and replicationFactor are boxed, so either
 * may be null.
 */
package com.calvilio.kafkastreamyard.api.kafka.dto;

import java.util.Map;

public record CreateTopicRequest(
        String connectionId,
        String name,
        Integer partitions,
        Integer replicationFactor,
        Map<String, String> configs
) {
}
