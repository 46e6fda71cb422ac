/*
 * Groups cluster identity, mode and ZooKeeper details with per-node details; controllerId is
 * boxed, so it may be null.
 */
package com.calvilio.kafkastreamyard.api.kafka.dto;

import java.util.List;

public record ClusterInfoDto(
    String clusterId,
    ClusterMode mode,
    Integer controllerId,
    String zookeeperConnect,
    List<String> zookeeperHosts,
    List<ClusterNodeDetailsDto> nodes
    ) {
}
