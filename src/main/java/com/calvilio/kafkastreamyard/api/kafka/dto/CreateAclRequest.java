/*
 * Carries the fields of an access-control entry to create, all as plain strings.
 */
package com.calvilio.kafkastreamyard.api.kafka.dto;

public record CreateAclRequest(
    String principal,
    String resourceType,
    String resourceName,
    String patternType,
    String host,
    String operation,
    String permission
    ) {
}
