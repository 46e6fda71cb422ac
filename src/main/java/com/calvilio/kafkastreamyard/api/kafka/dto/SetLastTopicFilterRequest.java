/*
 * Carries one filter string to record as the last one used.
 */
package com.calvilio.kafkastreamyard.api.kafka.dto;

public record SetLastTopicFilterRequest(String filter) {}
