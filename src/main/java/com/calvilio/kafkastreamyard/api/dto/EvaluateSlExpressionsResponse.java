/*
 * Per-expression evaluation outcomes; each Result carries either a value or an error message.
 */
package com.calvilio.kafkastreamyard.api.dto;

import java.util.List;

public record EvaluateSlExpressionsResponse(
    List<Result> results
) {
    public record Result(
        Object value,
        String error
    ) {
        /**
         * Each factory sets one field and leaves the other null, so a success whose value is null
         * has both fields null.
         */
        public static Result success(Object value) {
            return new Result(value, null);
        }

        public static Result failure(String error) {
            return new Result(null, error);
        }
    }
}
