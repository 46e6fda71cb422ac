package com.calvilio.kafkastreamyard.api.task.dto;

import java.util.List;
import java.util.Map;

/**
 * assignments maps each new partition to its replica broker ids.
 */
public record CreateRepartitionTaskRequest(
        String connectionName,
        String topic,
        Integer fromPartitionCount,
        Integer toPartitionCount,
        Integer replicationFactor,
        Map<Integer, List<Integer>> assignments
) {
}
