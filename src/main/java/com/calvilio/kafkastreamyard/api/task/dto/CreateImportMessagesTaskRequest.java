/*
 * Request to create a task that produces the given messages to a topic, using the given batch
 * size.
 */
package com.calvilio.kafkastreamyard.api.task.dto;

import com.calvilio.kafkastreamyard.api.kafka.dto.ProduceMessageRequest;

import java.util.List;

public record CreateImportMessagesTaskRequest(
        String connectionName,
        String topic,
        Integer batchSize,
        List<ProduceMessageRequest> messages
) {
}
