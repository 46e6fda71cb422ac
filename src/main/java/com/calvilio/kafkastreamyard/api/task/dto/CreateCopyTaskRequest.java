package com.calvilio.kafkastreamyard.api.task.dto;

/**
 * Copies one topic to another. Each side names its own connection, so source and target may be
 * different connections. A null destination partition count or replication factor takes the
 * source topic's.
 */
public record CreateCopyTaskRequest(
        String fromConnectionName,
        String fromTopic,
        String toConnectionName,
        String toTopic,
        CopyTopicTaskOptionsDto options,
        Integer destinationPartitionCount,
        Integer destinationReplicationFactor
) {
}
