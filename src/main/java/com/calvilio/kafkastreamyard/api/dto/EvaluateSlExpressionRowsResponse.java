/*
 * Batch evaluation results, grouped into rows that each hold per-expression Results.
 */
package com.calvilio.kafkastreamyard.api.dto;

import java.util.List;

public record EvaluateSlExpressionRowsResponse(
    List<Row> rows
) {
    public record Row(List<EvaluateSlExpressionsResponse.Result> results) {
    }
}
