/*
 * AI-suggested view columns plus an overall summary of the suggestion.
 */
package com.calvilio.kafkastreamyard.api.service;

import java.util.List;

public record AiViewColumnsResult(
        List<Column> columns,
        String summary
) {
    /**
     * One suggested column, with its value source, path or expression and rationale.
     */
    public record Column(
            String id,
            String label,
            String source,
            String path,
            String expression,
            String rationale
    ) {}
}
