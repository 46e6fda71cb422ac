/*
 * Carries one config entry's name, value, flags and source as plain values.
 */
package com.calvilio.kafkastreamyard.api.kafka.dto;

public record ConfigEntryDto(
    String name,
    String value,
    boolean isDefault,
    boolean isSensitive,
    boolean isReadOnly,
    String source

    ) {
}
