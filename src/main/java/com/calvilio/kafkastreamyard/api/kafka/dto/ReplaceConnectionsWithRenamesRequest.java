/*
 * Pairs a full list of connections with a list of from/to name renames.
 */
package com.calvilio.kafkastreamyard.api.kafka.dto;

import java.util.List;

public record ReplaceConnectionsWithRenamesRequest(
    List<ConnectionDetails> connections,
    List<ConnectionRenameDto> renames
) {
  public record ConnectionRenameDto(String from, String to) {}
}
