/*
 * Details of a repartition task: the topic, old and new partition counts, replication factor and
 * replica assignments.
 */
package com.calvilio.kafkastreamyard.api.task.dto;

import java.util.List;
import java.util.Map;

public record RepartitionTaskDetailsDto(
        String connectionName,
        String topic,
        int fromPartitionCount,
        int toPartitionCount,
        int replicationFactor,
        Map<Integer, List<Integer>> assignments
) {
}
