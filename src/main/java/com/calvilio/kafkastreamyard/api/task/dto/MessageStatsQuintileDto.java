package com.calvilio.kafkastreamyard.api.task.dto;

/**
 * Mirrors {@link com.calvilio.kafkastreamyard.api.task.service.MessageStatsCalculator.Quintile}.
 */
public record MessageStatsQuintileDto(
        int index,
        String label,
        int sampleCount,
        Integer minBytes,
        Integer maxBytes,
        Double averageBytes
) {
}
