/*
 * Fields a client sends to upsert a criteria preset, without a pick count or update time.
 */
package com.calvilio.kafkastreamyard.api.dto;

import java.util.List;

public record UpsertCriteriaPresetRequest(
    String id,
    String name,
    String filter,
    String aiText,
    List<String> tags
) {
}
