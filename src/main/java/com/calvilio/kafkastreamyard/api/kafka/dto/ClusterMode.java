/*
 * Lists three cluster modes, KRAFT, ZOOKEEPER and UNKNOWN, as used by ClusterInfoDto.
 */
package com.calvilio.kafkastreamyard.api.kafka.dto;

public enum ClusterMode {
    KRAFT,
    ZOOKEEPER,
    UNKNOWN
}
