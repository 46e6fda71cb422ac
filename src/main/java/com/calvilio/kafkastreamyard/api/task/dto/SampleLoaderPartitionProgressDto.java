/*
 * Count of messages a sample loader has written to one partition.
 */
package com.calvilio.kafkastreamyard.api.task.dto;

public record SampleLoaderPartitionProgressDto(
        int partition,
        long writtenCount
) {
}
