/*
 * One saved filter query with its scope, connection, target and update time.
 */
package com.calvilio.kafkastreamyard.api.dto;

public record FilterHistoryEntryDto(
    String id,
    String scope,
    String connectionName,
    String targetName,
    String query,
    long updatedAt
) {
}
