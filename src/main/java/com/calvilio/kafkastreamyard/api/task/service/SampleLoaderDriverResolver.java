/*
 * Replaces @@d and @@t references in a message's headers, key and value with data from a list of
 * JSON driver rows. The mutable cursor selects the row used. Callers call resolve for the current
 * row, then advanceAfterSuccessfulWrite to move to the next row. Once every row is used, resolve
 * returns its inputs unchanged. A reference may carry a path such as .user.name or [0]. A path
 * that is malformed or that matches no data throws IllegalArgumentException.
 */
package com.calvilio.kafkastreamyard.api.task.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.calvilio.kafkastreamyard.api.service.MessageTemplateResolver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Driver row data and cursor state for resolving {@code @@d} / {@code @@t} references.
 */
final class SampleLoaderDriverResolver {

    /**
     * Matches one path step: a dot and a name, or a decimal index in brackets. For example,
     * ".items[2]" yields "items" and then 2.
     */
    private static final Pattern PATH_SEGMENT_PATTERN =
            Pattern.compile("\\.([a-zA-Z0-9_-]+)|\\[(\\d+)\\]");
    private static final Pattern REF_PATTERN =
            Pattern.compile("@@[dt](?![a-zA-Z0-9_-])((?:\\.[a-zA-Z0-9_-]+|\\[\\d+\\])*)");

    private final List<JsonNode> rows;
    /**
     * Stays between 0 and rows.size(); it equals the size once all rows are used.
     */
    private int cursor = 0;

    SampleLoaderDriverResolver(List<JsonNode> rows) {
        // List.copyOf takes a fixed copy, so later changes to the caller's list do not shift rows.
        // It throws on null elements, so every stored row is non-null.
        this.rows = rows == null ? List.of() : List.copyOf(rows);
    }

    int size() {
        return rows.size();
    }

    boolean hasNext() {
        return cursor < rows.size();
    }

    int cursor() {
        return cursor;
    }

    /** Resolve {@code @@d} / {@code @@t} refs against the row at the current cursor. */
    MessageTemplateResolver.ResolvedPayload resolve(Map<String, String> headers, String key, String value) {
        // This is null only when the cursor has passed the last row.
        JsonNode row = currentRow();
        if (row == null) {
            return new MessageTemplateResolver.ResolvedPayload(headers, key, value);
        }
        Map<String, String> resolvedHeaders = new LinkedHashMap<>();
        // A null header map counts as empty, and entries with a null key are dropped. A null value
        // becomes "" before replacement. LinkedHashMap keeps the header order.
        for (Map.Entry<String, String> header : Objects.requireNonNullElse(headers, Map.<String, String>of()).entrySet()) {
            if (header.getKey() == null) {
                continue;
            }
            resolvedHeaders.put(header.getKey(), applyDriverReferences(Objects.toString(header.getValue(), ""), row));
        }
        // A null key or value comes back as an empty string, not null.
        return new MessageTemplateResolver.ResolvedPayload(
                resolvedHeaders,
                applyDriverReferences(Objects.toString(key, ""), row),
                applyDriverReferences(Objects.toString(value, ""), row));
    }

    /** Move the cursor to the next row, if any; called after a successful write. */
    void advanceAfterSuccessfulWrite() {
        // The guard holds the cursor at rows.size(), so calls after the last row change nothing.
        if (cursor < rows.size()) {
            cursor++;
        }
    }

    private JsonNode currentRow() {
        return cursor < rows.size() ? rows.get(cursor) : null;
    }

    private String applyDriverReferences(String input, JsonNode row) {
        // Text without "@@" skips the regex and is returned as is.
        if (input == null || input.isEmpty() || !input.contains("@@")) {
            return input;
        }
        Matcher matcher = REF_PATTERN.matcher(input);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String token = matcher.group(0);
            String pathRaw = matcher.group(1);
            // @@d and @@t both read the same current row.
            String replacement = renderDriverValue(lookup(row, token, pathRaw));
            // quoteReplacement makes any $ or \ in a row value be copied as text, not read as a
            // group reference.
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private JsonNode lookup(JsonNode row, String token, String pathRaw) {
        String path = Objects.toString(pathRaw, "");
        // A bare @@d renders the whole row, so row {"a":1} gives {"a":1}.
        if (path.isEmpty()) {
            return row;
        }
        List<Object> segments = parsePath(token, path);
        JsonNode current = row;
        for (Object segment : segments) {
            // Stepping from a missing or JSON-null value into a further step is an error.
            if (current == null || current.isNull()) {
                throw driverPathError(token);
            }
            if (segment instanceof Integer index) {
                // A bracket index is valid only on an array. The pattern allows digits only, so
                // the index is never negative.
                if (!current.isArray() || index >= current.size()) {
                    throw driverPathError(token);
                }
                current = current.get(index);
                continue;
            }
            String name = (String) segment;
            // A dotted all-digit name on an array works as an index, so ".2" reads the same
            // element as "[2]".
            if (current.isArray() && name.chars().allMatch(Character::isDigit)) {
                int position = Integer.parseInt(name);
                if (position >= current.size()) {
                    throw driverPathError(token);
                }
                current = current.get(position);
                continue;
            }
            if (!current.isObject()) {
                throw driverPathError(token);
            }
            // Jackson's get returns null for an absent field, which becomes an error. A field that
            // is present with a JSON null is kept and renders as "null" if it is the last step.
            current = current.get(name);
            if (current == null) {
                throw driverPathError(token);
            }
        }
        return current == null ? NullNode.getInstance() : current;
    }

    private IllegalArgumentException driverPathError(String token) {
        // cursor + 1 gives a 1-based row number; a failure on the first row reports "Driver row
        // 1".
        return new IllegalArgumentException(
                "Driver row " + (cursor + 1) + " has no value at path '" + token + "'");
    }

    private List<Object> parsePath(String token, String path) {
        List<Object> segments = new ArrayList<>();
        Matcher matcher = PATH_SEGMENT_PATTERN.matcher(path);
        int consumed = 0;
        while (matcher.find()) {
            // Each step must start where the last one ended, so "@@d.a.b" passes but stray text
            // between steps is rejected.
            if (matcher.start() != consumed) {
                throw new IllegalArgumentException("Invalid driver path '" + token + "'");
            }
            consumed = matcher.end();
            String name = matcher.group(1);
            // An index too large for int makes Integer.valueOf throw NumberFormatException.
            segments.add(name != null ? name : Integer.valueOf(matcher.group(2)));
        }
        // Unmatched text after the last step is rejected as well.
        if (consumed != path.length()) {
            throw new IllegalArgumentException("Invalid driver path '" + token + "'");
        }
        return segments;
    }

    private static String renderDriverValue(JsonNode node) {
        if (node == null || node.isNull()) {
            return "null";
        }
        // Scalars render without JSON quotes, so "Ann" gives Ann and 42 gives 42. Objects and
        // arrays render as compact JSON text, such as ["a","b"].
        if (node.isTextual() || node.isNumber() || node.isBoolean()) {
            return node.asText();
        }
        return node.toString();
    }
}
