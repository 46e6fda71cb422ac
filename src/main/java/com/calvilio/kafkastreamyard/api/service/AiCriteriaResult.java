/*
 * Pairs a generated SL expression with a suggested title, which may be null.
 */
package com.calvilio.kafkastreamyard.api.service;

public record AiCriteriaResult(String criteria, String suggestedTitle) {
}
