/*
 * Describes a saved filter preset; its compact constructor requires id, connectionNames and both
 * timestamps to be non-null, each failing with a NullPointerException named after the field.
 */
package com.calvilio.kafkastreamyard.api.kafka.dto;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public record TopicFilterPresetDto(
    UUID id,
    String name,
    String filter,
    String aiText,
    List<String> connectionNames,
    Instant createdAtUtc,
    Instant updatedAtUtc
) {
  public TopicFilterPresetDto {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(connectionNames, "connectionNames");
    Objects.requireNonNull(createdAtUtc, "createdAtUtc");
    Objects.requireNonNull(updatedAtUtc, "updatedAtUtc");
    // List.copyOf makes an unmodifiable copy, so later changes to the caller's list don't show
    // here, and it throws on null elements.
    connectionNames = List.copyOf(connectionNames);
  }
}
