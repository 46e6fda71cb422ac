/*
 * Carries a success flag together with a message text.
 */
package com.calvilio.kafkastreamyard.api.kafka.dto;

public record TestConnectionResponse(boolean ok, String message) {
}
