/*
 * Wraps a map of topic config names to string values to apply.
 */
package com.calvilio.kafkastreamyard.api.kafka.dto;

import java.util.Map;

public record ApplyTopicConfigsRequest(Map<String, String> configs) {}
