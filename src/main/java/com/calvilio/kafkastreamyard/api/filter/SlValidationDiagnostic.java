/*
 * Turns a raw SL validation error, plus the criteria text it refers to, into a diagnostic with a
 * readable message, an optional hint and a source location. from reads a 1-based position from a
 * trailing "at position N" and maps it to a line and column by walking the trimmed criteria. It
 * picks the message, hint and highlight length by matching known error phrases. Any value that
 * cannot be worked out stays null rather than zero.
 */
package com.calvilio.kafkastreamyard.api.filter;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** SL validation error normalized into a user-facing diagnostic. */
public record SlValidationDiagnostic(
        String rawMessage,
        String message,
        String hint,
        Integer position,
        Integer line,
        Integer column,
        Integer length) {

    /**
     * The position must end the message: "unexpected token at position 12" yields 12, but any text
     * after the number prevents a match.
     */
    private static final Pattern POSITION_PATTERN = Pattern.compile(
            "\\bat position\\s+(\\d+)\\s*$",
            Pattern.CASE_INSENSITIVE);
    /**
     * The captured method name feeds the message, the hint and the highlight length alike.
     */
    private static final Pattern UNKNOWN_METHOD_PATTERN = Pattern.compile(
            "Unknown method:\\s*([A-Za-z][A-Za-z0-9_-]*)",
            Pattern.CASE_INSENSITIVE);

    public static SlValidationDiagnostic from(String criteria, String validationError) {
        String raw = Objects.toString(validationError, "").trim();
        Integer position = extractPosition(raw);
        Location location = locate(Objects.toString(criteria, "").trim(), position);
        String message = humanMessage(raw);
        String hint = humanHint(raw);
        // A length is only known for unknown-method errors; zero is stored as null so it reads as
        // "no length".
        int length = errorLength(raw);
        return new SlValidationDiagnostic(
                raw,
                message,
                hint,
                position,
                location.line(),
                location.column(),
                length > 0 ? length : null);
    }

    private static Integer extractPosition(String raw) {
        Matcher matcher = POSITION_PATTERN.matcher(raw);
        if (!matcher.find()) return null;
        try {
            // Position 0 is raised to 1. Digits too large for an int give null instead of failing
            // the whole diagnostic.
            return Math.max(1, Integer.parseInt(matcher.group(1)));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static Location locate(String criteria, Integer position) {
        if (position == null) return new Location(null, null);
        int offset = Math.max(0, Math.min(criteria.length(), position - 1));
        int line = 1;
        int column = 1;
        for (int i = 0; i < offset; i++) {
            if (criteria.charAt(i) == '\n') {
                line++;
                column = 1;
            } else {
                column++;
            }
        }
        return new Location(line, column);
    }

    private static String humanMessage(String raw) {
        String lower = raw.toLowerCase();
        // The EOF-specific checks must come first, because an EOF message also contains the
        // general "expected rparen" phrase, which would otherwise win.
        if (lower.contains("expected rparen but got eof")) {
            return "A closing parenthesis ')' is missing before the end of the criteria.";
        }
        if (lower.contains("expected rbrack but got eof")) {
            return "A closing bracket ']' is missing before the end of the criteria.";
        }
        if (lower.contains("expected rparen")) {
            return "A closing parenthesis ')' is missing or misplaced.";
        }
        if (lower.contains("expected rbrack")) {
            return "A closing bracket ']' is missing or misplaced.";
        }
        Matcher unknownMethod = UNKNOWN_METHOD_PATTERN.matcher(raw);
        if (unknownMethod.find()) {
            return "Unknown SL method '" + unknownMethod.group(1) + "'.";
        }
        if (lower.contains("unexpected token") && lower.contains("at position")) {
            return "SL found an unexpected token at this location.";
        }
        // Unrecognized errors pass through verbatim; only an empty error gets a generic message.
        return raw.isEmpty() ? "The SL criteria is invalid." : raw;
    }

    private static String humanHint(String raw) {
        Matcher unknownMethod = UNKNOWN_METHOD_PATTERN.matcher(raw);
        // Only the "exist" misspelling gets a hint, and it takes priority over the EOF hint when
        // both phrases appear.
        if (unknownMethod.find() && unknownMethod.group(1).equalsIgnoreCase("exist")) {
            return "Did you mean 'exists(...)'?";
        }
        if (raw.toLowerCase().contains("got eof")) {
            return "Check that every opening parenthesis or bracket has a matching closing character.";
        }
        return null;
    }

    private static int errorLength(String raw) {
        Matcher unknownMethod = UNKNOWN_METHOD_PATTERN.matcher(raw);
        return unknownMethod.find() ? unknownMethod.group(1).length() : 0;
    }

    private record Location(Integer line, Integer column) {}
}
