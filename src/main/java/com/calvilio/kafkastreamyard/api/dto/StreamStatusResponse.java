/*
 * Snapshot of one stream: running flag, buffered message count, subscriber count.
 */
package com.calvilio.kafkastreamyard.api.dto;

public record StreamStatusResponse(
    String connectionId,
    String topic,
    boolean running,
    int bufferSize,
    int subscribers
) {
}
