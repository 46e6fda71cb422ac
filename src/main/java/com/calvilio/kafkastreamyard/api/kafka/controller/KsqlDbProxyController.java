/*
 * Exposes HTTP endpoints that forward ksqlDB server-info and statement-execution calls to
 * KsqlDbClient for the connection identified by the path id. Both endpoints resolve that
 * connection the same way: the session registered under the id must hold a connection, and a saved
 * connection whose name matches can take its place. Requests from any origin are accepted.
 */
package com.calvilio.kafkastreamyard.api.kafka.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.calvilio.kafkastreamyard.api.kafka.dto.ConnectionDetails;
import com.calvilio.kafkastreamyard.api.kafka.service.KafkaAdminSessionManager;
import com.calvilio.kafkastreamyard.api.kafka.service.KsqlDbClient;
import com.calvilio.kafkastreamyard.api.kafka.store.KafkaConnectionStore;

import java.util.Map;
import java.util.Objects;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/ksqldb")
@CrossOrigin(origins = "*")
public class KsqlDbProxyController {

    /**
     * Body of the execute endpoint; sql and streamsProperties reach the client unchanged, so
     * either may be null here.
     */
    public record ExecuteRequest(String sql, Map<String, Object> streamsProperties) {
    }

    private final KafkaAdminSessionManager sessionManager;
    private final KsqlDbClient ksqlDbClient;
    private final KafkaConnectionStore connectionStore;

    public KsqlDbProxyController(KafkaAdminSessionManager sessionManager, KsqlDbClient ksqlDbClient, KafkaConnectionStore connectionStore) {
        this.sessionManager = sessionManager;
        this.ksqlDbClient = ksqlDbClient;
        this.connectionStore = connectionStore;
    }

    @GetMapping("/{connectionId}/info")
    public JsonNode info(@PathVariable String connectionId) {
        ConnectionDetails connection = connectionForKsqlDb(connectionId);
        return ksqlDbClient.info(connection);
    }

    @PostMapping("/{connectionId}/execute")
    public JsonNode execute(@PathVariable String connectionId, @RequestBody ExecuteRequest request) {
        // A missing body is rejected before any session or store lookup happens.
        if (request == null) throw new IllegalArgumentException("Missing request body");
        ConnectionDetails connection = connectionForKsqlDb(connectionId);
        return ksqlDbClient.execute(connection, request.sql(), request.streamsProperties());
    }

    // Prefers the saved connection with the same name (case-insensitive) over the session's copy.
    private ConnectionDetails connectionForKsqlDb(String connectionId) {
        // An unknown id and a session without a connection both end in the same exception below.
        KafkaAdminSessionManager.Session session = sessionManager.get(connectionId);
        ConnectionDetails sessionConnection = session == null ? null : session.connection();
        if (sessionConnection == null) {
            throw new IllegalArgumentException("No Kafka connection is available for ksqlDB");
        }
        // A null name becomes empty and surrounding whitespace is dropped, so a blank name returns
        // the session copy without reading the store.
        String name = Objects.toString(sessionConnection.name(), "").trim();
        if (name.isEmpty()) {
            return sessionConnection;
        }
        // Stored names are trimmed too, so " Prod " matches "prod"; null entries are skipped, the
        // first match in load order wins, and with no match the session copy is used.
        return connectionStore.load().stream()
                .filter(Objects::nonNull)
                .filter(connection -> name.equalsIgnoreCase(Objects.toString(connection.name(), "").trim()))
                .findFirst()
                .orElse(sessionConnection);
    }
}
