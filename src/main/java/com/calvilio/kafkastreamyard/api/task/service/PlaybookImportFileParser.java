/*
 * Turns the text of an import file into an immutable list of ImportedMessage rows. parseText
 * rejects blank input and hands the text to parseRows, which first reads it as one JSON document,
 * with a top-level array giving one row per element, and otherwise falls back to one JSON value
 * per line. toImportedMessage then treats an object carrying messageValue or payload as an
 * envelope with optional key, headers and partition. Any other row becomes a message whose value
 * is that row written back out as JSON. The helpers reduce loosely typed JSON fields to strings,
 * header maps and non-negative partitions, using null where a field is missing or unusable.
 */
package com.calvilio.kafkastreamyard.api.task.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PlaybookImportFileParser {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * A null partition means the row named no usable partition.
     */
    record ImportedMessage(
            String key,
            String value,
            Map<String, String> headers,
            Integer partition
    ) {
    }

    private PlaybookImportFileParser() {
    }

    static List<ImportedMessage> parseText(String text) {
        // Null, empty and whitespace-only text are all rejected with the same message as a file
        // that holds no rows.
        String raw = text == null ? "" : text.trim();
        if (raw.isEmpty()) {
            throw new IllegalArgumentException("Import file is empty");
        }

        List<Object> rows = parseRows(raw);
        // Reached for input such as "[]", which parses but yields no rows.
        if (rows.isEmpty()) {
            throw new IllegalArgumentException("Import file is empty");
        }

        List<ImportedMessage> out = new ArrayList<>();
        for (Object row : rows) {
            out.add(toImportedMessage(row));
        }
        return List.copyOf(out);
    }

    private static List<Object> parseRows(String raw) {
        try {
            // FAIL_ON_TRAILING_TOKENS makes text like two objects on separate lines fail here, so
            // it reaches the per-line branch instead of silently importing only the first object.
            Object parsed = OBJECT_MAPPER.readerFor(Object.class)
                    .with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
                    .readValue(raw);
            // A top-level array yields one row per element; any other single value, such as one
            // object, yields one row.
            if (parsed instanceof List<?> list) {
                return new ArrayList<>(list);
            }
            return List.of(parsed);
        } catch (Exception ignored) {
            // Not a single JSON document: fall back to one JSON value per line (NDJSON)
            String[] lines = raw.split("\\r?\\n");
            List<Object> rows = new ArrayList<>();
            // Any failure of the whole-document parse lands here, and the reported line number is
            // 1-based and counts blank lines, because it comes from the position in the split
            // array.
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i] == null ? "" : lines[i].trim();
                // Blank lines are skipped; only the first invalid line is reported, and no rows
                // are returned in that case.
                if (line.isEmpty()) continue;
                try {
                    rows.add(OBJECT_MAPPER.readValue(line, Object.class));
                } catch (Exception lineError) {
                    String message = lineError.getMessage() == null ? "Invalid JSON" : lineError.getMessage();
                    throw new IllegalArgumentException("Invalid NDJSON on line " + (i + 1) + ": " + message, lineError);
                }
            }
            return rows;
        }
    }

    private static ImportedMessage toImportedMessage(Object row) {
        if (row instanceof Map<?, ?> map) {
            Object valueRaw = null;
            boolean hasEnvelopeValue = false;
            // messageValue takes precedence over payload when both are present; an object with
            // neither is not an envelope and is imported whole as the value.
            if (map.containsKey("messageValue")) {
                valueRaw = map.get("messageValue");
                hasEnvelopeValue = true;
            } else if (map.containsKey("payload")) {
                valueRaw = map.get("payload");
                hasEnvelopeValue = true;
            }

            if (hasEnvelopeValue) {
                // Non-string keys become text: the number 42 becomes "42" and a nested object
                // becomes its JSON.
                String key = map.containsKey("key") ? toNullableString(map.get("key")) : null;
                Map<String, String> headers = toHeaders(map.get("headers"));
                Integer partition = toNullablePartition(map.get("partition"));
                return new ImportedMessage(
                        key,
                        toNullableString(valueRaw),
                        headers,
                        partition
                );
            }
        }

        // Non-envelope rows are serialised whole, so a string row "abc" becomes the value
        // "\"abc\"" including the quotes.
        return new ImportedMessage(null, writeJson(row), Map.of(), null);
    }

    /**
     * Accepts either a list of {key, valueUtf8|value|valueBase64} objects or a plain name-to-value
     * object; any other type yields no headers. Keys are trimmed, blank keys are skipped, and a
     * repeated key keeps its last value in first-seen order.
     */
    private static Map<String, String> toHeaders(Object raw) {
        if (raw == null) {
            return Map.of();
        }

        Map<String, String> out = new LinkedHashMap<>();

        if (raw instanceof List<?> list) {
            for (Object item : list) {
                if (!(item instanceof Map<?, ?>)) continue;
                Map<?, ?> headerMap = (Map<?, ?>) item;
                String key = toNullableString(headerMap.get("key"));
                if (key == null || key.isBlank()) continue;

                // Returns the first candidate that is non-null, so an empty-string valueUtf8 is
                // still chosen over value; a valueBase64 string is kept as that text, not decoded.
                String value = firstNonBlankString(
                        headerMap.get("valueUtf8"),
                        headerMap.get("value"),
                        headerMap.get("valueBase64")
                );
                out.put(key.trim(), value);
            }
            return out.isEmpty() ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(out));
        }

        if (raw instanceof Map<?, ?>) {
            Map<?, ?> map = (Map<?, ?>) raw;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                String key = toNullableString(entry.getKey());
                if (key == null || key.isBlank()) continue;
                out.put(key.trim(), toNullableString(entry.getValue()));
            }
            return out.isEmpty() ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(out));
        }

        return Map.of();
    }

    private static String firstNonBlankString(Object... values) {
        for (Object value : values) {
            String text = toNullableString(value);
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    /**
     * Jackson gives JSON integers as Integer or Long and decimals as Double: 3 and 3.0 become 3,
     * while 3.5, -1 and numbers above Integer.MAX_VALUE become null. Strings are trimmed and
     * parsed, so " 7 " gives 7, and unparsable input gives null instead of an error.
     */
    private static Integer toNullablePartition(Object raw) {
        if (raw == null) return null;
        if (raw instanceof Integer) {
            Integer value = (Integer) raw;
            return value >= 0 ? value : null;
        }
        if (raw instanceof Long) {
            Long value = (Long) raw;
            return value >= 0L && value <= Integer.MAX_VALUE ? value.intValue() : null;
        }
        if (raw instanceof Number) {
            Number value = (Number) raw;
            double doubleValue = value.doubleValue();
            if (!Double.isFinite(doubleValue)
                    || doubleValue < 0
                    || Math.floor(doubleValue) != doubleValue
                    || doubleValue > Integer.MAX_VALUE) {
                return null;
            }
            return (int) doubleValue;
        }
        try {
            int parsed = Integer.parseInt(String.valueOf(raw).trim());
            return parsed >= 0 ? parsed : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Strings pass through unchanged, numbers and booleans become their text, and maps or lists
     * become JSON.
     */
    private static String toNullableString(Object value) {
        if (value == null) return null;
        if (value instanceof String) return (String) value;
        if (value instanceof Number || value instanceof Boolean) return String.valueOf(value);
        return writeJson(value);
    }

    /**
     * Falls back to String.valueOf if serialisation throws, so conversion never fails the import.
     */
    private static String writeJson(Object value) {
        try {
            return OBJECT_MAPPER.writeValueAsString(value);
        } catch (Exception ignored) {
            return String.valueOf(value);
        }
    }
}
