/*
 * Builds a read-and-edit view of a Kafka cluster through the admin client, with each wait bounded
 * by the admin timeout from the injected properties. describeCluster collects the cluster id, the
 * nodes and the controller. It then describes each broker's configs and resolves its IP, and
 * passes these per-node details to detectMode to infer ZooKeeper or KRAFT mode. applyBrokerConfigs
 * turns a key/value map into incremental SET/DELETE operations on one broker. topicDiskUsage asks
 * every broker for its log-dir descriptions and sums replica sizes per topic and partition.
 */
package com.calvilio.kafkastreamyard.api.kafka.service;

import com.calvilio.kafkastreamyard.api.config.StreamyardProperties;
import com.calvilio.kafkastreamyard.api.kafka.dto.ClusterInfoDto;
import com.calvilio.kafkastreamyard.api.kafka.dto.ClusterMode;
import com.calvilio.kafkastreamyard.api.kafka.dto.ClusterNodeDetailsDto;
import com.calvilio.kafkastreamyard.api.kafka.dto.ConfigEntryDto;
import com.calvilio.kafkastreamyard.api.kafka.dto.TopicDiskUsageDto;
import com.calvilio.kafkastreamyard.api.kafka.dto.TopicPartitionDiskUsageDto;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.AlterConfigsResult;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.DescribeClusterResult;
import org.apache.kafka.clients.admin.DescribeConfigsResult;
import org.apache.kafka.clients.admin.DescribeLogDirsResult;
import org.apache.kafka.clients.admin.LogDirDescription;
import org.apache.kafka.clients.admin.ReplicaInfo;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.protocol.Errors;
import org.springframework.stereotype.Service;

@Service
public class KafkaClusterService {
    private static final String ZOOKEEPER_CONNECT = "zookeeper.connect";
    private static final String PROCESS_ROLES = "process.roles";

    /**
     * Result of detectMode; zookeeperConnect is set only when mode is ZOOKEEPER and is null
     * otherwise.
     */
    record ModeDetection(ClusterMode mode, String zookeeperConnect) {
    }

    /**
     * Matches are trimmed and case-insensitive, and a null id, host or ip counts as empty text. It
     * returns true on the first match and skips null nodes, so a null id with an empty list gives
     * false.
     */
    static boolean isConfluentCloudCluster(String clusterId, List<ClusterNodeDetailsDto> nodes) {
        String id = clusterId == null ? "" : clusterId.trim().toLowerCase();
        if (id.startsWith("lkc-")) return true;
        for (ClusterNodeDetailsDto n : nodes) {
            if (n == null) continue;
            String host = n.host();
            String h = host == null ? "" : host.trim().toLowerCase();
            String ip = n.ip();
            String ipText = ip == null ? "" : ip.trim().toLowerCase();
            if (h.contains("confluent.cloud") || h.contains("confluent-kafka") || ipText.contains("confluent.cloud")) return true;
        }
        return false;
    }

    /**
     * Precedence: a non-blank zookeeper.connect on any node wins, and the first such node supplies
     * the connect string. Failing that, a non-blank process.roles on any node means KRAFT. Failing
     * that, a match in isConfluentCloudCluster also means KRAFT. Otherwise the mode is UNKNOWN.
     * Every non-null node must have a non-null configs map.
     */
    static ModeDetection detectMode(String clusterId, List<ClusterNodeDetailsDto> nodes) {
        ClusterMode mode = ClusterMode.UNKNOWN;
        String zookeeperConnect = null;
        for (ClusterNodeDetailsDto n : nodes) {
            if (n == null) continue;
            ConfigEntryDto zk = n.configs().get(ZOOKEEPER_CONNECT);
            if (zk != null && zk.value() != null && !zk.value().isBlank()) {
                mode = ClusterMode.ZOOKEEPER;
                zookeeperConnect = zk.value();
                break;
            }
        }
        if (mode == ClusterMode.UNKNOWN) {
            for (ClusterNodeDetailsDto n : nodes) {
                if (n == null) continue;
                ConfigEntryDto roles = n.configs().get(PROCESS_ROLES);
                if (roles != null && roles.value() != null && !roles.value().isBlank()) {
                    mode = ClusterMode.KRAFT;
                    break;
                }
            }
        }
        if (mode == ClusterMode.UNKNOWN && isConfluentCloudCluster(clusterId, nodes)) mode = ClusterMode.KRAFT;
        return new ModeDetection(mode, zookeeperConnect);
    }

    private final StreamyardProperties properties;

    public KafkaClusterService(StreamyardProperties properties) {
        this.properties = properties;
    }

    public ClusterInfoDto describeCluster(AdminClient adminClient) {
        Objects.requireNonNull(adminClient, "adminClient");

        DescribeClusterResult cluster = adminClient.describeCluster();
        String clusterId;
        try {
            // A failed or timed-out cluster id is tolerated as null, while a node-list failure
            // throws. Each future gets its own full timeout, so the worst-case total is several
            // timeouts.
            clusterId = cluster.clusterId().get(properties.adminTimeout().toMillis(), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            clusterId = null;
        }

        List<Node> nodes;
        try {
            nodes = new ArrayList<>(cluster.nodes().get(properties.adminTimeout().toMillis(), TimeUnit.MILLISECONDS));
        } catch (Exception e) {
            throw new IllegalStateException("Failed to fetch cluster nodes", e);
        }

        Node controller;
        try {
            controller = cluster.controller().get(properties.adminTimeout().toMillis(), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            controller = null;
        }
        // When the controller lookup failed, this stays null and no node is flagged as controller.
        Integer controllerId = controller == null ? null : controller.id();

        List<ClusterNodeDetailsDto> enriched = new ArrayList<>();
        for (Node node : nodes) {
            boolean reachable = true;
            Map<String, ConfigEntryDto> configs = new HashMap<>();
            try {
                ConfigResource brokerResource = new ConfigResource(
                    ConfigResource.Type.BROKER,
                    Integer.toString(node.id())
                );
                // Brokers are described one at a time, each in its own request, so an unresponsive
                // broker delays the loop by up to one timeout.
                DescribeConfigsResult describe = adminClient.describeConfigs(List.of(brokerResource));
                Map<ConfigResource, Config> raw =
                    describe.all().get(properties.adminTimeout().toMillis(), TimeUnit.MILLISECONDS);
                Config cfg = raw.get(brokerResource);
                if (cfg != null) {
                    for (ConfigEntry ce : cfg.entries()) {
                        // Sensitive values are dropped to null, but the entry and its flags are
                        // kept so callers can see the key exists.
                        String value = ce.isSensitive() ? null : ce.value();
                        String source = ce.source() == null ? null : ce.source().name();
                        configs.put(
                            ce.name(),
                            new ConfigEntryDto(
                                ce.name(),
                                value,
                                ce.isDefault(),
                                ce.isSensitive(),
                                ce.isReadOnly(),
                                source
                            )
                        );
                    }
                }
            } catch (Exception e) {
                // The node is still listed, but with an empty config map; it therefore adds
                // nothing to mode detection.
                reachable = false;
            }

            String ip = null;
            try {
                // Resolves the advertised host through DNS; on failure ip stays null and the node
                // is still reported.
                ip = InetAddress.getByName(node.host()).getHostAddress();
            } catch (Exception ignored) {
            }

            enriched.add(
                new ClusterNodeDetailsDto(
                    node.id(),
                    node.host(),
                    node.port(),
                    node.rack(),
                    ip,
                    controllerId != null && controllerId.intValue() == node.id(),
                    reachable,
                    Map.copyOf(configs)
                )
            );
        }

        // Detection runs before the id sort below, so "first node with zookeeper.connect" follows
        // the admin client's node order.
        ModeDetection modeDetection = detectMode(clusterId, enriched);
        ClusterMode mode = modeDetection.mode();
        String zookeeperConnect =
            modeDetection.zookeeperConnect();

        List<String> zookeeperHosts = List.of();
        if (mode == ClusterMode.ZOOKEEPER && zookeeperConnect != null) {
            // Example: "zk2:2181, zk1:2181,,zk2:2181" gives [zk1:2181, zk2:2181] after splitting,
            // trimming, dropping empties, removing duplicates and a case-insensitive sort. A
            // chroot suffix stays attached to its host, as in "zk2:2181/kafka".
            zookeeperHosts = Arrays.stream(zookeeperConnect.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .distinct()
                .sorted(Comparator.comparing(String::toLowerCase))
                .toList();
        }

        enriched.sort(Comparator.comparingInt(ClusterNodeDetailsDto::id));

        return new ClusterInfoDto(
            clusterId,
            mode,
            controllerId,
            zookeeperConnect,
            zookeeperHosts,
            List.copyOf(enriched)
        );
    }

    /**
     * A null value becomes a DELETE and any other value a SET, both applied incrementally so
     * unlisted keys are untouched. Null, empty or blank keys are skipped and keys are trimmed. If
     * nothing remains, no request is sent. Any failure or timeout is rethrown as
     * IllegalStateException.
     */
    public void applyBrokerConfigs(AdminClient adminClient, Integer brokerId, Map<String, String> configs) {
        Objects.requireNonNull(adminClient, "adminClient");
        Objects.requireNonNull(configs, "configs");
        if (brokerId == null) throw new IllegalArgumentException("Missing required field: brokerId");

        ConfigResource resource = new ConfigResource(ConfigResource.Type.BROKER, brokerId.toString());

        List<AlterConfigOp> ops = new ArrayList<>();
        for (Map.Entry<String, String> e : configs.entrySet()) {
            String key = e.getKey();
            if (key == null || key.trim().isEmpty()) continue;
            String value = e.getValue();
            if (value == null) {
                ops.add(new AlterConfigOp(new ConfigEntry(key.trim(), null), AlterConfigOp.OpType.DELETE));
            } else {
                ops.add(new AlterConfigOp(new ConfigEntry(key.trim(), value), AlterConfigOp.OpType.SET));
            }
        }
        if (ops.isEmpty()) return;

        AlterConfigsResult res = adminClient.incrementalAlterConfigs(Map.of(resource, ops));
        try {
            res.all().get(properties.adminTimeout().toMillis(), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to apply broker configs", e);
        }
    }

    public List<TopicDiskUsageDto> topicDiskUsage(AdminClient adminClient) {
        Objects.requireNonNull(adminClient, "adminClient");

        // The timeout has a 30-second floor because log-dir descriptions can be slow: 5s
        // configured gives 30s, while 60s stays 60s.
        long timeoutMs = Math.max(properties.adminTimeout().toMillis(), 30_000L);

        DescribeClusterResult cluster = adminClient.describeCluster();
        List<Node> nodes;
        try {
            nodes = new ArrayList<>(cluster.nodes().get(timeoutMs, TimeUnit.MILLISECONDS));
        } catch (Exception e) {
            throw new IllegalStateException("Failed to fetch cluster nodes", e);
        }

        List<Integer> brokerIds =
            nodes.stream().map(Node::id).toList();

        // One request covers all brokers and returns one future per broker.
        DescribeLogDirsResult res = adminClient.describeLogDirs(brokerIds);

        Map<String, Map<Integer, Long>> topicPartitionBytes = new HashMap<>();

        for (Map.Entry<Integer, KafkaFuture<Map<String, LogDirDescription>>> e :
            res.descriptions().entrySet()) {
            Integer brokerId = e.getKey();
            Map<String, LogDirDescription> desc;
            try {
                // A single broker's failure aborts the whole result rather than returning partial
                // totals.
                desc = e.getValue().get(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (Exception ex) {
                throw new IllegalStateException("Failed to describe log dirs for broker " + brokerId, ex);
            }

            for (LogDirDescription ldd : desc.values()) {
                if (ldd == null) continue;
                // Log dirs reporting an error are skipped, so replicas on offline dirs are not
                // counted.
                if (ldd.error() != null && !ldd.error().equals(Errors.NONE)) continue;

                for (Map.Entry<TopicPartition, ReplicaInfo> ri : ldd.replicaInfos().entrySet()) {
                    TopicPartition tp = ri.getKey();
                    ReplicaInfo info = ri.getValue();
                    if (tp == null || info == null) continue;
                    long size = info.size();
                    if (size < 0) continue;
                    Map<Integer, Long> partitions =
                        topicPartitionBytes.computeIfAbsent(tp.topic(), k -> new HashMap<>());
                    // Sizes are summed across brokers and log dirs, so a partition's figure covers
                    // all its replicas; three replicas of 100 bytes give 300.
                    partitions.merge(tp.partition(), size, Long::sum);
                }
            }
        }

        List<TopicDiskUsageDto> out = new ArrayList<>();
        for (Map.Entry<String, Map<Integer, Long>> e : topicPartitionBytes.entrySet()) {
            String topic = e.getKey();
            Map<Integer, Long> partitions = e.getValue();

            long total = 0;
            List<TopicPartitionDiskUsageDto> parts = new ArrayList<>();
            for (Map.Entry<Integer, Long> p : partitions.entrySet()) {
                long bytes = p.getValue() == null ? 0L : p.getValue();
                total += bytes;
                parts.add(new TopicPartitionDiskUsageDto(p.getKey(), bytes));
            }
            parts.sort(Comparator.comparingInt(TopicPartitionDiskUsageDto::partition));
            out.add(new TopicDiskUsageDto(topic, total, List.copyOf(parts)));
        }

        // Largest topic first, with ties ordered case-insensitively by name: a=300, B=300, c=500
        // gives c, a, B.
        return out.stream()
            .sorted(
                Comparator.comparingLong(TopicDiskUsageDto::totalBytes)
                    .reversed()
                    .thenComparing(TopicDiskUsageDto::topic, String.CASE_INSENSITIVE_ORDER)
            )
            .toList();
    }
}
