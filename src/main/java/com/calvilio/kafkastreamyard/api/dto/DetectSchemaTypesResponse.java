/*
 * Detected format names for record keys and for message values.
 */
package com.calvilio.kafkastreamyard.api.dto;

public record DetectSchemaTypesResponse(
    String keyFormat,
    String messageFormat
) {
}
