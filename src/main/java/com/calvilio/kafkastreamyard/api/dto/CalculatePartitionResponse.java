/*
 * Computed partition as a nullable Integer, together with a display label.
 */
package com.calvilio.kafkastreamyard.api.dto;

public record CalculatePartitionResponse(
        Integer partition,
        String label
) {
}
