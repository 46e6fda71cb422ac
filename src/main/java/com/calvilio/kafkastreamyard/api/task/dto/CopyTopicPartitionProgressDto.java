/*
 * Copy progress for one partition: its offset range, current offset and copied count.
 */
package com.calvilio.kafkastreamyard.api.task.dto;

public record CopyTopicPartitionProgressDto(
        int partition,
        long startOffset,
        long endOffset,
        long currentOffset,
        long copiedCount
) {
}
