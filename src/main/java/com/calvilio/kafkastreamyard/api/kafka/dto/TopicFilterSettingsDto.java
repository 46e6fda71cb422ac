/*
 * Bundles filter settings; a null presets list becomes empty, and any other list is copied into an
 * unmodifiable one.
 */
package com.calvilio.kafkastreamyard.api.kafka.dto;

import java.util.List;
import java.util.UUID;

public record TopicFilterSettingsDto(
    UUID defaultPresetId,
    String lastFilter,
    List<TopicFilterPresetDto> presets
) {
  public TopicFilterSettingsDto {
    presets = presets == null ? List.of() : List.copyOf(presets);
  }
}
