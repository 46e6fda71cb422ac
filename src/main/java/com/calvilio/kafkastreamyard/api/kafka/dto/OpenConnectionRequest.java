/*
 * Wraps the ConnectionDetails to open as one request body.
 */
package com.calvilio.kafkastreamyard.api.kafka.dto;

public record OpenConnectionRequest(ConnectionDetails connection) {
}
