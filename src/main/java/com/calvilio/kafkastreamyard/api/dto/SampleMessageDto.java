/*
 * Describes a sample message: its key and value text in a named format, headers, tags, variables,
 * an optional parent sample and optional lint results. The optional driver source, file name, rows
 * and table can go with the sample. Every field marked NON_NULL disappears from the JSON when
 * null.
 */
package com.calvilio.kafkastreamyard.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

public record SampleMessageDto(
        String id,
        String name,
        String format,
        @JsonInclude(JsonInclude.Include.NON_NULL) String keySyntaxLint,
        @JsonInclude(JsonInclude.Include.NON_NULL) String messageSyntaxLint,
        String key,
        String value,
        Map<String, String> headers,
        List<String> tags,
        @JsonInclude(JsonInclude.Include.NON_NULL) String parentSampleId,
        Map<String, Object> variables,
        long updatedAt,
        @JsonInclude(JsonInclude.Include.NON_NULL) String visibility,
        @JsonInclude(JsonInclude.Include.NON_NULL) String driverSource,
        @JsonInclude(JsonInclude.Include.NON_NULL) String driverFileName,
        @JsonInclude(JsonInclude.Include.NON_NULL) List<Object> driverRows,
        @JsonInclude(JsonInclude.Include.NON_NULL) SampleDriverTableDto driverTable
) {

    /** Creates a sample without visibility and driver fields. */
    public SampleMessageDto(
            String id,
            String name,
            String format,
            String keySyntaxLint,
            String messageSyntaxLint,
            String key,
            String value,
            Map<String, String> headers,
            List<String> tags,
            String parentSampleId,
            Map<String, Object> variables,
            long updatedAt
    ) {
        // The five trailing fields are passed as null. NON_NULL then drops them, so a sample built
        // this way serializes with no visibility or driver keys at all.
        this(id, name, format, keySyntaxLint, messageSyntaxLint, key, value, headers, tags, parentSampleId, variables, updatedAt, null, null, null, null, null);
    }

    /** Creates a sample without driver fields. */
    public SampleMessageDto(
            String id,
            String name,
            String format,
            String keySyntaxLint,
            String messageSyntaxLint,
            String key,
            String value,
            Map<String, String> headers,
            List<String> tags,
            String parentSampleId,
            Map<String, Object> variables,
            long updatedAt,
            String visibility
    ) {
        // Only the four driver fields are null here. A non-null visibility is written, and the
        // driver keys are still omitted from the JSON.
        this(id, name, format, keySyntaxLint, messageSyntaxLint, key, value, headers, tags, parentSampleId, variables, updatedAt, visibility, null, null, null, null);
    }
}
