/*
 * Wraps a map of broker config names to string values to apply.
 */
package com.calvilio.kafkastreamyard.api.kafka.dto;

import java.util.Map;

public record ApplyBrokerConfigsRequest(Map<String, String> configs) {}
