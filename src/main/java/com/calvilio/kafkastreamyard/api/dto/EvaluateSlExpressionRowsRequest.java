/*
 * Batch request: each of several messages is evaluated against the same expression list, with
 * shared key and message format names.
 */
package com.calvilio.kafkastreamyard.api.dto;

import com.calvilio.kafkastreamyard.api.model.StreamMessage;

import java.util.List;

public record EvaluateSlExpressionRowsRequest(
    List<String> expressions,
    List<StreamMessage> messages,
    String keyFormat,
    String messageFormat
) {
}
