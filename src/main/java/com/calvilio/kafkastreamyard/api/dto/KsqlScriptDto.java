/*
 * Carries a KSQL script's id, name, SQL text, flow and update time. Visibility is dropped from the
 * JSON when null.
 */
package com.calvilio.kafkastreamyard.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Unknown JSON properties are ignored rather than failing deserialization. The flow is kept as a
 * raw JsonNode, so any JSON shape passes through untouched.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record KsqlScriptDto(
        String id,
        String name,
        String sql,
        JsonNode flow,
        long updatedAt,
        @JsonInclude(JsonInclude.Include.NON_NULL) String visibility
) {
    /** Creates a script without a visibility. */
    public KsqlScriptDto(String id, String name, String sql, JsonNode flow, long updatedAt) {
        this(id, name, sql, flow, updatedAt, null);
    }
}
