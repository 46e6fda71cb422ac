/*
 * Carries an AI criteria request: provider, key and model, the user's input with sample and
 * context JSON, plus optional operation, current criteria and validation error.
 */
package com.calvilio.kafkastreamyard.api.dto;

public record AiCriteriaRequest(
    String provider,
    String apiKey,
    String model,
    String input,
    String sampleMessageJson,
    String existingTitle,
    String mode,
    String contextJson,
    String operation,
    String currentCriteria,
    String validationError
) {
    /**
     * Eight-argument form for callers that have no operation, current criteria or validation
     * error; it sets those three fields to null.
     */
    public AiCriteriaRequest(
        String provider,
        String apiKey,
        String model,
        String input,
        String sampleMessageJson,
        String existingTitle,
        String mode,
        String contextJson
    ) {
        this(provider, apiKey, model, input, sampleMessageJson, existingTitle, mode, contextJson, null, null, null);
    }
}
