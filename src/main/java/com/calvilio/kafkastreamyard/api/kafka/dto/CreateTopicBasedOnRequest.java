/*
 * Names a source topic and a new topic name for a given connection.
 */
package com.calvilio.kafkastreamyard.api.kafka.dto;

public record CreateTopicBasedOnRequest(
    String connectionId,
    String sourceTopic,
    String name
    ) {

}
