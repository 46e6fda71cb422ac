/*
 * Single-message request: several expressions applied to one StreamMessage, along with its key and
 * message format names.
 */
package com.calvilio.kafkastreamyard.api.dto;

import com.calvilio.kafkastreamyard.api.model.StreamMessage;

import java.util.List;

public record EvaluateSlExpressionsRequest(
    List<String> expressions,
    StreamMessage message,
    String keyFormat,
    String messageFormat
) {
}
