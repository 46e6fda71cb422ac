/*
 * Pairs the schema details for a topic's key and its value: subject, id, type and text.
 */
package com.calvilio.kafkastreamyard.api.kafka.dto;

public record TopicSchemasResponse(
    TopicSchemasResponse.SchemaInfo key,
    TopicSchemasResponse.SchemaInfo value
) {
  public record SchemaInfo(String subject, int id, String schemaType, String schema) {}
}
