/*
 * Result of an AI criteria request: criteria text, any validation error, suggested title.
 */
package com.calvilio.kafkastreamyard.api.dto;

public record AiCriteriaResponse(
    String criteria,
    String validationError,
    String suggestedTitle
) {
}
