/*
 * Names an AI provider and the API key for a model list request.
 */
package com.calvilio.kafkastreamyard.api.dto;

public record AiModelsRequest(
    String provider,
    String apiKey
) {
}
