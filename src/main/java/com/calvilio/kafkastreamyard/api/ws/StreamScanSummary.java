/*
 * Holds the same fields as StreamScanProgress, but WsSink.sendSummary sends it as a "summary"
 * frame instead.
 */
package com.calvilio.kafkastreamyard.api.ws;

import java.util.Map;

public record StreamScanSummary(
        long consumedCount,
        long foundCount,
        long elapsedMs,
        Map<Integer, Long> consumedOffsets,
        Map<Integer, Long> beginningOffsets
) {
}
