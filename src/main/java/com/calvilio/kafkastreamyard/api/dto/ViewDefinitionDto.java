/*
 * Describes a saved view: a name, the topics it covers, and per-topic maps of filters, filter
 * presets and message-list views keyed by topic name. A free-form topic flow map and an update
 * time come with it. Visibility is omitted from the JSON when null.
 */
package com.calvilio.kafkastreamyard.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

/**
 * Properties the record does not declare are skipped during deserialization instead of causing an
 * error.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ViewDefinitionDto(
        String id,
        String name,
        List<String> topicNames,
        Map<String, String> topicFiltersByName,
        Map<String, Map<String, String>> topicFilterPresetsByName,
        Map<String, Map<String, String>> topicMessageListViewsByName,
        Map<String, Object> topicFlow,
        long updatedAt,
        @JsonInclude(JsonInclude.Include.NON_NULL) String visibility
) {
    /** Creates a view definition without a visibility. */
    public ViewDefinitionDto(
            String id,
            String name,
            List<String> topicNames,
            Map<String, String> topicFiltersByName,
            Map<String, Map<String, String>> topicFilterPresetsByName,
            Map<String, Map<String, String>> topicMessageListViewsByName,
            Map<String, Object> topicFlow,
            long updatedAt
    ) {
        // Delegates with a null visibility, so the serialized view has no visibility key.
        this(id, name, topicNames, topicFiltersByName, topicFilterPresetsByName, topicMessageListViewsByName, topicFlow, updatedAt, null);
    }
}
