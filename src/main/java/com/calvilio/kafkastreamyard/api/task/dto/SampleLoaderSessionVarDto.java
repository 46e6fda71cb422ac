package com.calvilio.kafkastreamyard.api.task.dto;

/**
 * A session variable of a sample loader: a template value, resolved once per session unless
 * shouldRecalculate asks for a new value on every message.
 */
public record SampleLoaderSessionVarDto(
        String value,
        boolean shouldRecalculate
) {
}
