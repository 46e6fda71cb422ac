/*
 * Carries the UUID of the preset to mark as default.
 */
package com.calvilio.kafkastreamyard.api.kafka.dto;

import java.util.UUID;

public record SetDefaultTopicFilterPresetRequest(UUID presetId) {}
