/*
 * Flattens group, member and per-partition offset data into one row; committedOffset, endOffset
 * and lag are boxed Long, so any of them can be null.
 */
package com.calvilio.kafkastreamyard.api.kafka.dto;

public record ConsumerOffsetRowDto(
    String groupId,
    String state,
    String partitionAssignor,
    boolean isSimpleConsumerGroup,
    Integer memberCount,
    String consumerId,
    String groupInstanceId,
    String clientId,
    String host,
    String topic,
    int partition,
    Long committedOffset,
    Long endOffset,
    Long lag,
    String metadata
    ) {
}
