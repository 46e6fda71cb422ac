/*
 * Exposes REST endpoints under /api/schema-registry that forward subject, version, schema,
 * compatibility and config calls to SchemaRegistryClient. Every endpoint first turns connectionId
 * into ConnectionDetails through connectionForRegistry. That method reads the open session from
 * KafkaAdminSessionManager and, when the session's connection has a name, swaps in a stored
 * connection with that name from KafkaConnectionStore. Request and response bodies pass through as
 * Jackson JsonNode trees unchanged. The exception is the topic endpoint, which looks up the
 * "<topic>-key" and "<topic>-value" subjects and reduces each latest version to a SchemaInfo or
 * null.
 */
package com.calvilio.kafkastreamyard.api.kafka.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.calvilio.kafkastreamyard.api.kafka.dto.ConnectionDetails;
import com.calvilio.kafkastreamyard.api.kafka.dto.TopicSchemasResponse;
import com.calvilio.kafkastreamyard.api.kafka.service.KafkaAdminSessionManager;
import com.calvilio.kafkastreamyard.api.kafka.service.SchemaRegistryClient;
import com.calvilio.kafkastreamyard.api.kafka.store.KafkaConnectionStore;

import java.util.List;
import java.util.Objects;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/schema-registry")
@CrossOrigin(origins = "*")
public class SchemaRegistryProxyController {
  private final KafkaAdminSessionManager sessionManager;
  private final SchemaRegistryClient schemaRegistryClient;
  private final KafkaConnectionStore connectionStore;

  public SchemaRegistryProxyController(
      KafkaAdminSessionManager sessionManager,
      SchemaRegistryClient schemaRegistryClient,
      KafkaConnectionStore connectionStore) {
    this.sessionManager = sessionManager;
    this.schemaRegistryClient = schemaRegistryClient;
    this.connectionStore = connectionStore;
  }

  /**
   * Prefers the currently persisted connection with the same name (case-insensitive) as the
   * session's connection, falling back to the session's own connection settings.
   */
  private ConnectionDetails connectionForRegistry(String connectionId) {
    // A session for connectionId must already exist, since the returned session is used directly
    // with no null check here.
    KafkaAdminSessionManager.Session session = sessionManager.get(connectionId);
    ConnectionDetails sessionConn = session.connection();

    // A null connection and a null name both become "", and whitespace is trimmed, so a session
    // name "  prod " matches a stored "PROD" through equalsIgnoreCase below.
    String name = Objects.toString(sessionConn == null ? null : sessionConn.name(), "").trim();
    // With no usable name there is nothing to match, so the session's own connection, which may be
    // null, is returned as is.
    if (name.isEmpty()) return sessionConn;

    // load() runs on every request, so the result follows what the store returns at that moment.
    // Null entries and entries without a name are skipped, and the first match in load order wins.
    return connectionStore.load().stream()
        .filter(Objects::nonNull)
        .filter(c -> c.name() != null && c.name().equalsIgnoreCase(name))
        .findFirst()
        .orElse(sessionConn);
  }

  @GetMapping("/{connectionId}/subjects")
  public List<String> subjects(@PathVariable String connectionId) {
    return schemaRegistryClient.listSubjects(connectionForRegistry(connectionId));
  }

  @GetMapping("/{connectionId}/subjects/{subject}/versions")
  public List<Integer> versions(@PathVariable String connectionId, @PathVariable String subject) {
    return schemaRegistryClient.listVersions(connectionForRegistry(connectionId), subject);
  }

  /**
   * version stays a String, so non-numeric values such as "latest", which fetchLatestIfExists
   * sends, reach the client unchanged.
   */
  @GetMapping("/{connectionId}/subjects/{subject}/versions/{version}")
  public JsonNode schema(
      @PathVariable String connectionId,
      @PathVariable String subject,
      @PathVariable String version) {
    return schemaRegistryClient.fetchSubjectVersion(connectionForRegistry(connectionId), subject, version);
  }

  @PostMapping("/{connectionId}/subjects/{subject}/versions")
  public JsonNode register(
      @PathVariable String connectionId,
      @PathVariable String subject,
      @RequestBody JsonNode request) {
    return schemaRegistryClient.registerSchema(connectionForRegistry(connectionId), subject, request);
  }

  @PostMapping("/{connectionId}/compatibility/subjects/{subject}/versions/{version}")
  public JsonNode checkCompatibility(
      @PathVariable String connectionId,
      @PathVariable String subject,
      @PathVariable String version,
      @RequestBody JsonNode request) {
    return schemaRegistryClient.checkCompatibility(connectionForRegistry(connectionId), subject, version, request);
  }

  @GetMapping("/{connectionId}/config")
  public JsonNode config(@PathVariable String connectionId) {
    return schemaRegistryClient.getConfig(connectionForRegistry(connectionId));
  }

  @PutMapping("/{connectionId}/config")
  public JsonNode updateConfig(@PathVariable String connectionId, @RequestBody JsonNode request) {
    return schemaRegistryClient.updateConfig(connectionForRegistry(connectionId), request);
  }

  @GetMapping("/{connectionId}/config/{subject}")
  public JsonNode subjectConfig(@PathVariable String connectionId, @PathVariable String subject) {
    return schemaRegistryClient.getSubjectConfig(connectionForRegistry(connectionId), subject);
  }

  @PutMapping("/{connectionId}/config/{subject}")
  public JsonNode updateSubjectConfig(@PathVariable String connectionId, @PathVariable String subject, @RequestBody JsonNode request) {
    return schemaRegistryClient.updateSubjectConfig(connectionForRegistry(connectionId), subject, request);
  }

  @GetMapping("/{connectionId}/topics/{topic}/latest")
  public TopicSchemasResponse latestTopicSchemas(
      @PathVariable String connectionId,
      @PathVariable String topic) {
    ConnectionDetails connection = connectionForRegistry(connectionId);
    // A null topic becomes "" and is rejected. Spaces are trimmed before the subject names are
    // built, so topic " orders " yields subjects "orders-key" and "orders-value".
    String t = Objects.toString(topic, "").trim();
    if (t.isEmpty()) throw new IllegalArgumentException("Missing required field: topic");

    // Each lookup turns its own failure into null, so a missing key schema does not stop the value
    // lookup and the response can hold either, both or neither.
    TopicSchemasResponse.SchemaInfo key = fetchLatestIfExists(connection, t + "-key");
    TopicSchemasResponse.SchemaInfo value = fetchLatestIfExists(connection, t + "-value");
    return new TopicSchemasResponse(key, value);
  }

  /**
   * Returns null when the subject's latest version can't be fetched or lacks a positive id or
   * non-blank schema text. Any exception thrown while fetching or reading the JSON is caught and
   * becomes null.
   */
  private TopicSchemasResponse.SchemaInfo fetchLatestIfExists(ConnectionDetails connection, String subject) {
    try {
      JsonNode json = schemaRegistryClient.fetchSubjectVersion(connection, subject, "latest");
      // path() gives a missing node instead of null, so an absent id becomes -1 and an absent
      // schema stays null. For example, {"id":0,"schema":"x"} is rejected by the check below.
      int id = json.path("id").asInt(-1);
      String schema = json.path("schema").asText(null);
      String schemaType = json.path("schemaType").asText(null);
      // A blank or absent schemaType is reported as "AVRO", so a reply with only id and schema
      // yields type "AVRO".
      if (schemaType == null || schemaType.isBlank()) schemaType = "AVRO";
      // The check runs after the type default, so only id and schema decide whether a SchemaInfo
      // is built.
      if (id <= 0 || schema == null || schema.isBlank()) return null;
      return new TopicSchemasResponse.SchemaInfo(subject, id, schemaType, schema);
    } catch (Exception ignored) {
      return null;
    }
  }
}
