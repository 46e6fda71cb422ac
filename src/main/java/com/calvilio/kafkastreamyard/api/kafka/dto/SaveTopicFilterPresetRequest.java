/*
 * Carries a filter preset to save; nothing here checks id, so it may be null, unlike in
 * TopicFilterPresetDto.
 */
package com.calvilio.kafkastreamyard.api.kafka.dto;

import java.util.List;
import java.util.UUID;

public record SaveTopicFilterPresetRequest(UUID id, String name, String filter, String aiText, List<String> connectionNames) {}
