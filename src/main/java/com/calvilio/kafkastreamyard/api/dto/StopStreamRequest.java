/*
 * Identifies the stream to stop by connection, scope and topic.
 */
package com.calvilio.kafkastreamyard.api.dto;

public record StopStreamRequest(String connectionId, String scopeId, String topic) {
}
