/*
 * Generated sample message draft with key, headers, session variables and a summary.
 */
package com.calvilio.kafkastreamyard.api.service;

import java.util.Map;

public record AiSampleDataResult(
        String name,
        String key,
        String message,
        Map<String, String> headers,
        Map<String, SessionVar> sessionVars,
        String summary
) {
    /**
     * Session variable value together with its recalc flag.
     */
    public record SessionVar(String value, boolean recalc) {}
}
