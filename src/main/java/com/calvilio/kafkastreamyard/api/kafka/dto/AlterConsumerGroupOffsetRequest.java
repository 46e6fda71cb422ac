/*
 * Carries a target offset for one topic partition; every field may be null.
 */
package com.calvilio.kafkastreamyard.api.kafka.dto;

public record AlterConsumerGroupOffsetRequest(
    String topic,
    Integer partition,
    Long offset
    ) {

}
