/*
 * Request for a message statistics task on one topic.
 */
package com.calvilio.kafkastreamyard.api.task.dto;

public record CreateMessageStatsTaskRequest(
        String connectionName,
        String topic,
        Integer quintileSampleSize
) {
}
