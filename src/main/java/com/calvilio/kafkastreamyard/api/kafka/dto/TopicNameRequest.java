/*
 * Names a topic for a connection, together with a list of partition numbers.
 */
package com.calvilio.kafkastreamyard.api.kafka.dto;

import java.util.List;

public record TopicNameRequest(String connectionId, String topic, List<Integer> partitions) {

}
