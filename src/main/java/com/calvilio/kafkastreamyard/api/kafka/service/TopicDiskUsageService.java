/*
 * Chooses where per-topic disk usage comes from for a connection. Connections whose security
 * option is "confluent" go through the metrics client, keyed by the cluster ID read from the admin
 * client. Every other connection is measured by KafkaClusterService from the same admin client.
 */
package com.calvilio.kafkastreamyard.api.kafka.service;

import com.calvilio.kafkastreamyard.api.config.StreamyardProperties;
import com.calvilio.kafkastreamyard.api.kafka.dto.ConnectionDetails;
import com.calvilio.kafkastreamyard.api.kafka.dto.TopicDiskUsageDto;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.DescribeClusterResult;
import org.springframework.stereotype.Service;

@Service
public class TopicDiskUsageService {
    private final StreamyardProperties properties;
    private final KafkaClusterService kafkaClusterService;
    private final ConfluentMetricsClient confluentMetricsClient;

    public TopicDiskUsageService(
            StreamyardProperties properties,
            KafkaClusterService kafkaClusterService,
            ConfluentMetricsClient confluentMetricsClient) {
        this.properties = Objects.requireNonNull(properties, "properties");
        this.kafkaClusterService = Objects.requireNonNull(kafkaClusterService, "kafkaClusterService");
        this.confluentMetricsClient = Objects.requireNonNull(confluentMetricsClient, "confluentMetricsClient");
    }

    /**
     * The admin client is required even on the non-metrics path. Credentials are checked before
     * any cluster call, so a connection without them fails without network traffic.
     */
    public List<TopicDiskUsageDto> topicDiskUsage(AdminClient adminClient, ConnectionDetails connection) {
        Objects.requireNonNull(adminClient, "adminClient");
        if (!isConfluent(connection)) return kafkaClusterService.topicDiskUsage(adminClient);
        if (clean(connection.confluentMetricsApiKey()).isEmpty() || clean(connection.confluentMetricsApiSecret()).isEmpty()) {
            throw new IllegalArgumentException("Confluent Metrics API credentials are not configured");
        }

        DescribeClusterResult cluster = adminClient.describeCluster();
        final String clusterId;

        try {
            // The wait is bounded by the configured admin timeout. A timeout, interruption or
            // broker error is reported as IllegalStateException with the cause attached.
            clusterId = cluster.clusterId().get(properties.adminTimeout().toMillis(), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to fetch Confluent Kafka cluster ID", e);
        }

        // A null or blank ID is rejected because the metrics query is scoped by it.
        if (clean(clusterId).isEmpty()) throw new IllegalStateException("Confluent Kafka cluster ID is unavailable");
        return confluentMetricsClient.topicRetainedBytes(connection, clusterId);
    }

    static boolean isConfluent(ConnectionDetails connection) {
        // The check trims and ignores case, so " Confluent " counts; a null connection or null
        // option does not.
        return connection != null && clean(connection.securityOption()).toLowerCase(Locale.ROOT).equals("confluent");
    }

    private static String clean(String value) { return value == null ? "" : value.trim(); }
}
