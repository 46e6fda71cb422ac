/*
 * Checks that, for a connection whose security option is Confluent, topic disk usage is read from
 * the metrics query endpoint at the base URL set by streamyard.confluent-metrics-url. A JDK
 * HttpServer on a free local port answers that endpoint with one fixed data point. A small Spring
 * context builds ConfluentMetricsClient with the setting pointed at that server, and
 * TopicDiskUsageService is assembled by hand around the client.
 */
package com.calvilio.kafkastreamyard.api.kafka.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvilio.kafkastreamyard.api.config.StreamyardProperties;
import com.calvilio.kafkastreamyard.api.kafka.dto.ConnectionDetails;
import com.calvilio.kafkastreamyard.api.kafka.dto.TopicDiskUsageDto;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.admin.MockAdminClient;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

class TopicDiskUsageServiceTest {

    @Test
    void confluentSizesComeFromTheMetricsUrlSetting() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress() to
        // build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/v2/metrics/cloud/query", exchange -> {
            byte[] body = """
                    {"data":[{"metric.topic":"orders","timestamp":"2024-01-01T00:00:00Z","value":1234}]}
                    """.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try (var ctx = new AnnotationConfigApplicationContext()) {
            // addFirst gives this property source precedence over every other source in the
            // environment.
            ctx.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test",
                    Map.of("streamyard.confluent-metrics-url", "http://localhost:" + server.getAddress().getPort())));
            ctx.registerBean(ObjectMapper.class);
            ctx.registerBean(ConfluentMetricsClient.class);
            ctx.refresh();

            StreamyardProperties properties = new StreamyardProperties(Path.of("target"), Duration.ofSeconds(5));
            TopicDiskUsageService service = new TopicDiskUsageService(
                    properties, new KafkaClusterService(properties), ctx.getBean(ConfluentMetricsClient.class));
            // Only the fields the metrics path uses are set: the security option and the metrics
            // API key and secret.
            ConnectionDetails connection = new ObjectMapper().readValue("""
                    {"securityOption":"Confluent","confluentMetricsApiKey":"key","confluentMetricsApiSecret":"secret"}
                    """, ConnectionDetails.class);

            // The single data point must become exactly one entry: topic orders, size 1234, and an
            // empty list.
            assertEquals(List.of(new TopicDiskUsageDto("orders", 1234, List.of())),
                    service.topicDiskUsage(MockAdminClient.create().clusterId("lkc-1").build(), connection));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            server.stop(0);
        }
    }
}
