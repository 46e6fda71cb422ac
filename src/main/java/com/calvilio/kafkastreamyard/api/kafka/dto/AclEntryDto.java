/*
 * Carries one access-control entry as seven plain strings, with no validation.
 */
package com.calvilio.kafkastreamyard.api.kafka.dto;

public record AclEntryDto(
    String principal,
    String resourceType,
    String resourceName,
    String patternType,
    String host,
    String operation,
    String permission
    ) {
}
