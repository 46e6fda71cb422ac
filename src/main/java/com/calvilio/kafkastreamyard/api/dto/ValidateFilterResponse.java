/*
 * Reports whether a filter is valid and, if it is not, why and where it failed. valid() sets ok to
 * true and leaves every diagnostic field null.
 */
package com.calvilio.kafkastreamyard.api.dto;

import com.calvilio.kafkastreamyard.api.filter.SlValidationDiagnostic;

public record ValidateFilterResponse(
    boolean ok,
    String validationError,
    String validationMessage,
    String validationHint,
    Integer position,
    Integer line,
    Integer column,
    Integer errorLength
) {
    public static ValidateFilterResponse valid() {
        return new ValidateFilterResponse(true, null, null, null, null, null, null, null);
    }

    /**
     * Maps the diagnostic's rawMessage to validationError and its message to validationMessage,
     * then copies hint, position, line, column and length into the fields of the same meaning.
     */
    public static ValidateFilterResponse invalid(SlValidationDiagnostic diagnostic) {
        return new ValidateFilterResponse(
            false,
            diagnostic.rawMessage(),
            diagnostic.message(),
            diagnostic.hint(),
            diagnostic.position(),
            diagnostic.line(),
            diagnostic.column(),
            diagnostic.length()
        );
    }
}
