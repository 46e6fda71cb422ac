/*
 * Describes one node with its address, rack, controller and reachability flags, and a
 * ConfigEntryDto map.
 */
package com.calvilio.kafkastreamyard.api.kafka.dto;

import java.util.Map;

public record ClusterNodeDetailsDto(
    int id,
    String host,
    int port,
    String rack,
    String ip,
    boolean controller,
    boolean reachable,
    Map<String, ConfigEntryDto> configs
    ) {
}
