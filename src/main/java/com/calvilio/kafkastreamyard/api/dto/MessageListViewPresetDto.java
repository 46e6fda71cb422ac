/*
 * Stored message list view preset: column settings as generic maps, connection and topic tags, the
 * connection and topic it came from, and an update time.
 */
package com.calvilio.kafkastreamyard.api.dto;

import java.util.List;
import java.util.Map;

public record MessageListViewPresetDto(
    String id,
    String name,
    List<Map<String, Object>> columns,
    List<String> connectionTags,
    List<String> topicTags,
    String originConnectionName,
    String originTopicName,
    long updatedAt
) {
}
