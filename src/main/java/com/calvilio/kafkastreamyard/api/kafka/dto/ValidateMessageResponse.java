/*
 * Reports the byte sizes of a validated message's key and value.
 */
package com.calvilio.kafkastreamyard.api.kafka.dto;

public record ValidateMessageResponse(int keyBytes, int valueBytes) {
}
