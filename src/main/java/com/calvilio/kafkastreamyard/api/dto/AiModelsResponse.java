/*
 * Lists one AI provider's models together with its default model.
 */
package com.calvilio.kafkastreamyard.api.dto;

import java.util.List;

public record AiModelsResponse(
    String provider,
    String defaultModel,
    List<String> models
) {
}
