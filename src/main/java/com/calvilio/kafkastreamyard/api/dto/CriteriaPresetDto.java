/*
 * Saved filter criteria preset with tags, a pick count and an update timestamp.
 */
package com.calvilio.kafkastreamyard.api.dto;

import java.util.List;

public record CriteriaPresetDto(
    String id,
    String name,
    String filter,
    String aiText,
    List<String> tags,
    long pickCount,
    long updatedAt
) {
}
