/*
 * Holds one consumed message: its partition, offset, timestamp, key, value, headers and optional
 * byte sizes of key and value.
 */
package com.calvilio.kafkastreamyard.api.model;

import java.util.List;

public record StreamMessage(
        long timestamp,
        int partition,
        long offset,
        String key,
        String value,
        List<StreamHeader> headers,
        Integer keyBytes,
        Integer valueBytes
) {
    /**
     * Shorter constructor for callers that lack byte sizes; keyBytes and valueBytes are left null.
     */
    public StreamMessage(
            long timestamp,
            int partition,
            long offset,
            String key,
            String value,
            List<StreamHeader> headers
    ) {
        this(timestamp, partition, offset, key, value, headers, null, null);
    }
}
