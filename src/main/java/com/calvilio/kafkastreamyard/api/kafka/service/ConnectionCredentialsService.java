/*
 * Removes secret credential fields from connection details before they are returned, and refills
 * those fields from the saved connection when a posted connection leaves them empty. Both paths
 * convert a ConnectionDetails to a Jackson tree and back. SECRET_FIELDS is the one list that
 * decides which JSON properties are removed and which are restored. Its entries must match the
 * property names the injected ObjectMapper writes.
 */
package com.calvilio.kafkastreamyard.api.kafka.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calvilio.kafkastreamyard.api.kafka.dto.ConnectionDetails;
import com.calvilio.kafkastreamyard.api.kafka.store.KafkaConnectionStore;

import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class ConnectionCredentialsService {

  /**
   * Both mask and mergeStoredSecrets do nothing with an entry that is not a serialized property
   * name, so a renamed record component stays exposed until its name is added here.
   */
  private static final Set<String> SECRET_FIELDS = Set.of(
      "saslPassword",
      "trustStorePassword",
      "keyStorePassword",
      "keyStorePrivateKey",
      "apiKey",
      "apiSecret",

      "schemaTrustStorePassword",
      "schemaKeyStorePassword",
      "schemaKeyStorePrivateKey",
      "schemaApiKey",
      "schemaApiSecret",

      "awsMskPassword",

      "kafkaConnectApiKey",
      "kafkaConnectApiSecret",

      "ksqlDbApiKey",
      "ksqlDbApiSecret",

      "confluentMetricsApiKey",
      "confluentMetricsApiSecret");

  private final ObjectMapper objectMapper;
  private final KafkaConnectionStore connectionStore;

  public ConnectionCredentialsService(ObjectMapper objectMapper, KafkaConnectionStore connectionStore) {
    this.objectMapper = objectMapper;
    this.connectionStore = connectionStore;
  }

  public List<ConnectionDetails> maskAll(List<ConnectionDetails> connections) {
    return connections.stream().map(this::mask).toList();
  }

  public ConnectionDetails mask(ConnectionDetails connection) {
    if (connection == null)
      return null;
    // Removing the nodes and then converting back builds a new record in which those properties
    // are absent, rather than editing the input object.
    ObjectNode node = objectMapper.valueToTree(connection);
    SECRET_FIELDS.forEach(node::remove);
    return objectMapper.convertValue(node, ConnectionDetails.class);
  }

  public ConnectionDetails mergeStoredSecrets(ConnectionDetails posted) {
    if (posted == null || posted.name() == null)
      return posted;
    // load() is read on every call. Connections match on exact, case-sensitive name, and only the
    // first match is used.
    ConnectionDetails stored = connectionStore.load().stream()
        .filter(c -> posted.name().equals(c.name()))
        .findFirst()
        .orElse(null);
    if (stored == null)
      return posted;

    ObjectNode merged = objectMapper.valueToTree(posted);
    JsonNode storedNode = objectMapper.valueToTree(stored);
    for (String field : SECRET_FIELDS) {
      JsonNode postedValue = merged.get(field);
      // A posted secret counts as missing when it is absent, JSON null or blank text. For example,
      // "apiKey":"  " takes the stored key, while any non-blank value replaces the stored one. A
      // stored null never overwrites the posted value.
      if (postedValue == null || postedValue.isNull() || (postedValue.isTextual() && postedValue.asText().isBlank())) {
        JsonNode storedValue = storedNode.get(field);
        if (storedValue != null && !storedValue.isNull()) {
          merged.set(field, storedValue);
        }
      }
    }
    return objectMapper.convertValue(merged, ConnectionDetails.class);
  }
}
