package com.calvilio.kafkastreamyard.api.task.dto;

import java.util.List;

/**
 * Totals cover every scanned record; the min, max and average fields stay null until a record has
 * been seen. Components are positional, so inserting one shifts every constructor call.
 */
public record MessageStatsTaskDetailsDto(
        String connectionName,
        String topic,
        int quintileSampleSize,
        long scannedCount,
        long totalRecordCount,
        long keyedRecordCount,
        long totalValueBytes,
        Double averageValueBytes,
        Integer minValueBytes,
        Integer maxValueBytes,
        long totalKeyBytes,
        Double averageKeyBytes,
        Integer minKeyBytes,
        Integer maxKeyBytes,
        List<MessageStatsQuintileDto> quintiles
) {
}
