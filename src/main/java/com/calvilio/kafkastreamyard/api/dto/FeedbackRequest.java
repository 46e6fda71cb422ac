/*
 * Free-text feedback message together with the sender's email address.
 */
package com.calvilio.kafkastreamyard.api.dto;

public record FeedbackRequest(
    String message,
    String email
) {
}
