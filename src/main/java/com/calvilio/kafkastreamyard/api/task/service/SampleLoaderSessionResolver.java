/*
 * Resolves per-message session variables for a sample loader and substitutes them into a message's
 * headers, key and value. The constructor normalizes the definitions and renders each one once,
 * which creates the counter, cycle and date state at its starting value and rejects malformed
 * tokens. Each resolve call renders the stateful tokens from that state and passes every variable
 * through the MessageTemplateResolver. It reuses cached values for stable variables, expands
 * @@s.name references between variables, and then applies them to the payload. State moves only in
 * advanceAfterSuccessfulWrite, so resolving again without advancing repeats the same stateful
 * values.
 */
package com.calvilio.kafkastreamyard.api.task.service;

import com.calvilio.kafkastreamyard.api.service.MessageTemplateResolver;
import com.calvilio.kafkastreamyard.api.task.dto.SampleLoaderSessionVarDto;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SampleLoaderSessionResolver {
    /**
     * Allows the same name characters that normalizeDefinitions accepts, so any valid variable can
     * be referenced.
     */
    private static final Pattern SESSION_REF_PATTERN = Pattern.compile("@@s\\.([a-zA-Z0-9_-]+)");
    /**
     * The @@ prefix is optional and there are exactly three signed integer arguments, with
     * whitespace allowed around them.
     */
    private static final Pattern AUTO_INC_PATTERN = Pattern.compile(
            "(?:@@)?autoInc\\(\\s*([+-]?\\d+)\\s*,\\s*([+-]?\\d+)\\s*,\\s*([+-]?\\d+)\\s*\\)",
            Pattern.CASE_INSENSITIVE);
    /**
     * The @@ prefix is required here; it takes start, an optional current, step and limit, and
     * each may be a signed decimal.
     */
    private static final Pattern BOUNDED_INC_PATTERN = Pattern.compile(
            "@@inc\\(\\s*([+-]?\\d+(?:\\.\\d+)?)\\s*,\\s*(?:([+-]?\\d+(?:\\.\\d+)?)\\s*,\\s*)?([+-]?\\d+(?:\\.\\d+)?)\\s*,\\s*([+-]?\\d+(?:\\.\\d+)?)\\s*\\)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Takes three single- or double-quoted arguments, in which a backslash escapes the next
     * character, including the quote.
     */
    private static final Pattern AUTO_DATE_PATTERN = Pattern.compile(
            "(?:@@)?autoDateInc\\(\\s*('(?:\\\\.|[^'])*'|\"(?:\\\\.|[^\"])*\")\\s*,\\s*('(?:\\\\.|[^'])*'|\"(?:\\\\.|[^\"])*\")\\s*,\\s*('(?:\\\\.|[^'])*'|\"(?:\\\\.|[^\"])*\")\\s*\\)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Takes an optional leading integer for the start index, then zero or more quoted items; group
     * 2 is null when no items are given.
     */
    private static final Pattern AUTO_CYCLE_PATTERN = Pattern.compile(
            "(?:@@)?autoCycle\\(\\s*(?:(-?\\d+)\\s*,\\s*)?((?:'(?:\\\\.|[^'])*'|\"(?:\\\\.|[^\"])*\")(?:\\s*,\\s*(?:'(?:\\\\.|[^'])*'|\"(?:\\\\.|[^\"])*\"))*)?\\s*\\)",
            Pattern.CASE_INSENSITIVE);
    /**
     * A subset of ISO-8601 with only weeks, days, hours, minutes and fractional seconds, plus an
     * optional sign; years and months are not accepted.
     */
    private static final Pattern DURATION_PATTERN = Pattern.compile(
            "^([+-])?P(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+(?:\\.\\d+)?)S)?)?$",
            Pattern.CASE_INSENSITIVE);

    private final Map<String, SampleLoaderSessionVarDto> definitions;
    private final MessageTemplateResolver templateResolver;
    /**
     * Holds the rendered values of variables that are neither recalculated nor stateful, so they
     * stay fixed across messages.
     */
    private final Map<String, String> stableTemplateCache = new LinkedHashMap<>();
    /**
     * State maps are keyed as "name:kind:occurrence", so each token position in each variable
     * keeps its own progress.
     */
    private final Map<String, AutoIncrementState> autoIncrementStates = new LinkedHashMap<>();
    private final Map<String, BoundedIncrementState> boundedIncrementStates = new LinkedHashMap<>();
    private final Map<String, CycleState> cycleStates = new LinkedHashMap<>();
    private final Map<String, DateIncrementState> dateIncrementStates = new LinkedHashMap<>();

    SampleLoaderSessionResolver(Map<String, SampleLoaderSessionVarDto> definitions, MessageTemplateResolver templateResolver) {
        this.templateResolver = Objects.requireNonNull(templateResolver, "templateResolver");
        this.definitions = normalizeDefinitions(definitions);
        for (Map.Entry<String, SampleLoaderSessionVarDto> entry : this.definitions.entrySet()) {
            // This render seeds the state maps with initial values; later renders find them
            // through computeIfAbsent and do not rebuild them.
            String rendered = renderStateful(entry.getKey(), entry.getValue().value());
            // A marker that survives replacement means the token did not match its pattern, e.g.
            // autoInc with only two arguments, which would otherwise appear as literal text.
            if (containsStatefulMarker(rendered)) {
                throw new IllegalArgumentException("Invalid stateful session variable " + entry.getKey() + ": " + entry.getValue().value());
            }
        }
    }

    /**
     * Lays each variable out as a header for the template resolver, with an empty key and value,
     * and reads back only the resolved headers.
     */
    MessageTemplateResolver.ResolvedPayload resolve(Map<String, String> headers, String key, String value) {
        Map<String, String> prepared = new LinkedHashMap<>();
        List<String> cacheAfterResolve = new ArrayList<>();
        for (Map.Entry<String, SampleLoaderSessionVarDto> entry : definitions.entrySet()) {
            String name = entry.getKey();
            SampleLoaderSessionVarDto definition = entry.getValue();
            boolean stateful = containsStatefulDefinition(definition.value());
            // Stable variables that were already cached skip rendering, which keeps their
            // generated text identical across messages.
            if (!definition.shouldRecalculate() && !stateful && stableTemplateCache.containsKey(name)) {
                prepared.put(name, stableTemplateCache.get(name));
                continue;
            }
            prepared.put(name, renderStateful(name, definition.value()));
            if (!definition.shouldRecalculate() && !stateful) {
                // Caching waits until after the template resolver runs, so the stored text is the
                // generated output and not the raw template.
                cacheAfterResolve.add(name);
            }
        }

        Map<String, String> generated = templateResolver.resolve(prepared, "", "").headers();
        for (String name : cacheAfterResolve) {
            // A variable that the resolver left out is cached as an empty string.
            stableTemplateCache.put(name, Objects.toString(generated.get(name), ""));
        }
        // Cached values overwrite whatever the resolver produced this time for stable variables,
        // including the ones stored just above.
        for (Map.Entry<String, String> cached : stableTemplateCache.entrySet()) {
            SampleLoaderSessionVarDto definition = definitions.get(cached.getKey());
            if (definition != null && !definition.shouldRecalculate() && !containsStatefulDefinition(definition.value())) {
                generated.put(cached.getKey(), cached.getValue());
            }
        }

        Map<String, String> sessionValues = resolveNestedSessionReferences(generated);
        Map<String, String> resolvedHeaders = new LinkedHashMap<>();
        // A null headers map is treated as empty, and entries with a null key are dropped.
        for (Map.Entry<String, String> header : Objects.requireNonNullElse(headers, Map.<String, String>of()).entrySet()) {
            if (header.getKey() == null) {
                continue;
            }
            // Here failOnMissing is true, so an @@s reference in the payload to an undefined
            // variable throws rather than staying literal.
            resolvedHeaders.put(header.getKey(), applySessionReferences(Objects.toString(header.getValue(), ""), sessionValues, true));
        }
        String resolvedKey = applySessionReferences(Objects.toString(key, ""), sessionValues, true);
        String resolvedValue = applySessionReferences(Objects.toString(value, ""), sessionValues, true);
        return new MessageTemplateResolver.ResolvedPayload(resolvedHeaders, resolvedKey, resolvedValue);
    }

    /**
     * Advances every state together, one step per written message; calling it only after a
     * successful write means a failed send is retried with the same values.
     */
    void advanceAfterSuccessfulWrite() {
        autoIncrementStates.values().forEach(AutoIncrementState::advance);
        boundedIncrementStates.values().forEach(BoundedIncrementState::advance);
        cycleStates.values().forEach(CycleState::advance);
        dateIncrementStates.values().forEach(DateIncrementState::advance);
    }

    /**
     * Validation works by constructing an instance and discarding it; any bad name, token or
     * argument throws IllegalArgumentException from the constructor.
     */
    static void validateDefinitions(Map<String, SampleLoaderSessionVarDto> definitions, MessageTemplateResolver templateResolver) {
        new SampleLoaderSessionResolver(definitions, templateResolver);
    }

    private Map<String, String> resolveNestedSessionReferences(Map<String, String> generated) {
        Map<String, String> current = new LinkedHashMap<>();
        for (String name : definitions.keySet()) {
            current.put(name, Objects.toString(generated.get(name), ""));
        }
        // At least n+2 passes are enough for a chain through all n variables; a cycle such as
        // a=@@s.b, b=@@s.a keeps swapping and never settles.
        int maxPasses = Math.max(4, current.size() + 2);
        for (int pass = 0; pass < maxPasses; pass++) {
            boolean changed = false;
            Map<String, String> next = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : current.entrySet()) {
                // Unknown names are left verbatim here so that the check below can tell a missing
                // variable from a circular one.
                String resolved = applySessionReferences(entry.getValue(), current, false);
                next.put(entry.getKey(), resolved);
                if (!Objects.equals(resolved, entry.getValue())) {
                    changed = true;
                }
            }
            current = next;
            if (!changed) {
                break;
            }
        }
        // Any reference still present after the passes is an error: an undefined name is reported
        // as missing, and otherwise the variables form a cycle.
        for (Map.Entry<String, String> entry : current.entrySet()) {
            Matcher matcher = SESSION_REF_PATTERN.matcher(entry.getValue());
            if (!matcher.find()) {
                continue;
            }
            String token = matcher.group(0);
            String name = matcher.group(1);
            if (!definitions.containsKey(name)) {
                throw new IllegalArgumentException("Missing session variable " + token + " referenced by " + entry.getKey());
            }
            throw new IllegalArgumentException("Circular session variable reference involving " + entry.getKey() + " and " + token);
        }
        return current;
    }

    private String applySessionReferences(String input, Map<String, String> values, boolean failOnMissing) {
        Matcher matcher = SESSION_REF_PATTERN.matcher(Objects.toString(input, ""));
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1);
            if (!values.containsKey(name)) {
                if (failOnMissing) {
                    throw new IllegalArgumentException("Missing session variable @@s." + name);
                }
                matcher.appendReplacement(out, Matcher.quoteReplacement(matcher.group(0)));
                continue;
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(Objects.toString(values.get(name), "")));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * Token kinds are replaced in a fixed order, and each pass sees the text produced by the
     * earlier ones.
     */
    private String renderStateful(String variableName, String raw) {
        String value = Objects.toString(raw, "");
        value = replaceAutoIncrements(variableName, value);
        value = replaceBoundedIncrements(variableName, value);
        value = replaceAutoCycles(variableName, value);
        value = replaceAutoDates(variableName, value);
        return value;
    }

    private String replaceAutoIncrements(String variableName, String input) {
        Matcher matcher = AUTO_INC_PATTERN.matcher(input);
        StringBuffer out = new StringBuffer();
        int occurrence = 0;
        while (matcher.find()) {
            // The occurrence index separates several tokens of the same kind within one variable;
            // the arguments only matter the first time the key is seen.
            String stateKey = variableName + ":autoInc:" + occurrence++;
            AutoIncrementState state = autoIncrementStates.computeIfAbsent(stateKey,
                    ignored -> new AutoIncrementState(matcher.group(2), matcher.group(3)));
            matcher.appendReplacement(out, Matcher.quoteReplacement(state.currentValue()));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private String replaceBoundedIncrements(String variableName, String input) {
        Matcher matcher = BOUNDED_INC_PATTERN.matcher(input);
        StringBuffer out = new StringBuffer();
        int occurrence = 0;
        while (matcher.find()) {
            String stateKey = variableName + ":inc:" + occurrence++;
            // When current is omitted it defaults to start: @@inc(1, 1, 3) renders 1, 2, 3, 1, and
            // so on.
            BoundedIncrementState state = boundedIncrementStates.computeIfAbsent(stateKey,
                    ignored -> new BoundedIncrementState(new BigDecimal(matcher.group(1)),
                            new BigDecimal(matcher.group(2) == null ? matcher.group(1) : matcher.group(2)),
                            new BigDecimal(matcher.group(3)),
                            new BigDecimal(matcher.group(4))));
            matcher.appendReplacement(out, Matcher.quoteReplacement(state.currentValue()));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private String replaceAutoCycles(String variableName, String input) {
        Matcher matcher = AUTO_CYCLE_PATTERN.matcher(input);
        StringBuffer out = new StringBuffer();
        int occurrence = 0;
        while (matcher.find()) {
            String itemsRaw = Objects.toString(matcher.group(2), "").trim();
            // An empty autoCycle() is left in the text without using an occurrence index, and the
            // constructor's marker check then rejects it.
            if (itemsRaw.isEmpty()) {
                continue;
            }
            String stateKey = variableName + ":autoCycle:" + occurrence++;
            // The start index may be negative; CycleState normalizes it with floorMod.
            int initialIndex = matcher.group(1) == null ? 0 : Integer.parseInt(matcher.group(1));
            // The items are parsed on every render, so a malformed item list fails even after the
            // state exists.
            List<String> items = parseQuotedItems(itemsRaw);
            CycleState state = cycleStates.computeIfAbsent(stateKey, ignored -> new CycleState(items, initialIndex));
            matcher.appendReplacement(out, Matcher.quoteReplacement(state.currentValue()));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private String replaceAutoDates(String variableName, String input) {
        Matcher matcher = AUTO_DATE_PATTERN.matcher(input);
        StringBuffer out = new StringBuffer();
        int occurrence = 0;
        while (matcher.find()) {
            String stateKey = variableName + ":autoDateInc:" + occurrence++;
            // The second quoted argument is the starting instant or date and the third is the
            // ISO-8601 step.
            String current = unquote(matcher.group(2));
            String duration = unquote(matcher.group(3));
            DateIncrementState state = dateIncrementStates.computeIfAbsent(stateKey,
                    ignored -> new DateIncrementState(current, duration));
            matcher.appendReplacement(out, Matcher.quoteReplacement(state.currentValue()));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * Names are trimmed, blank names are skipped, and the rest must use reference-safe characters.
     * Names that collide after trimming, such as "a" and " a ", are rejected as duplicates. A null
     * definition becomes an empty value that is not recalculated.
     */
    private static Map<String, SampleLoaderSessionVarDto> normalizeDefinitions(Map<String, SampleLoaderSessionVarDto> raw) {
        Map<String, SampleLoaderSessionVarDto> normalized = new LinkedHashMap<>();
        for (Map.Entry<String, SampleLoaderSessionVarDto> entry : Objects.requireNonNullElse(raw, Map.<String, SampleLoaderSessionVarDto>of()).entrySet()) {
            String name = Objects.toString(entry.getKey(), "").trim();
            if (name.isEmpty()) {
                continue;
            }
            if (!name.matches("[a-zA-Z0-9_-]+")) {
                throw new IllegalArgumentException("Invalid session variable name: " + name);
            }
            if (normalized.containsKey(name)) {
                throw new IllegalArgumentException("Duplicate session variable name: " + name);
            }
            SampleLoaderSessionVarDto definition = entry.getValue();
            normalized.put(name, definition == null
                    ? new SampleLoaderSessionVarDto("", false)
                    : new SampleLoaderSessionVarDto(Objects.toString(definition.value(), ""), definition.shouldRecalculate()));
        }
        return normalized;
    }

    /**
     * Uses the full token patterns, so only well-formed tokens count as stateful for caching.
     */
    private static boolean containsStatefulDefinition(String value) {
        String raw = Objects.toString(value, "");
        return AUTO_INC_PATTERN.matcher(raw).find()
                || BOUNDED_INC_PATTERN.matcher(raw).find()
                || AUTO_DATE_PATTERN.matcher(raw).find()
                || AUTO_CYCLE_PATTERN.matcher(raw).find();
    }

    /**
     * A loose, case-insensitive substring test that catches tokens the full patterns failed to
     * match.
     */
    private static boolean containsStatefulMarker(String value) {
        String lower = Objects.toString(value, "").toLowerCase(Locale.ROOT);
        return lower.contains("autoinc(")
                || lower.contains("@@inc(")
                || lower.contains("autodateinc(")
                || lower.contains("autocycle(");
    }

    /**
     * Splits a comma-separated list of quoted items while honouring backslash escapes, e.g. 'a',
     * "b\"c" gives [a, b"c]. Any unquoted item, text between items other than a comma, or an empty
     * list throws IllegalArgumentException.
     */
    private static List<String> parseQuotedItems(String raw) {
        List<String> items = new ArrayList<>();
        int i = 0;
        while (i < raw.length()) {
            while (i < raw.length() && Character.isWhitespace(raw.charAt(i))) {
                i++;
            }
            if (i >= raw.length()) {
                break;
            }
            char quote = raw.charAt(i);
            if (quote != '\'' && quote != '"') {
                throw new IllegalArgumentException("autoCycle values must be quoted");
            }
            int start = i++;
            boolean escaped = false;
            while (i < raw.length()) {
                // Tracks escapes so that a backslash-quoted quote character does not end the item.
                char c = raw.charAt(i++);
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == quote) {
                    break;
                }
            }
            if (i > raw.length() || raw.charAt(i - 1) != quote) {
                throw new IllegalArgumentException("Unterminated autoCycle value");
            }
            // The substring still includes both quotes; unquote strips them and resolves the
            // escapes.
            items.add(unquote(raw.substring(start, i)));
            while (i < raw.length() && Character.isWhitespace(raw.charAt(i))) {
                i++;
            }
            if (i < raw.length()) {
                if (raw.charAt(i) != ',') {
                    throw new IllegalArgumentException("Invalid autoCycle values");
                }
                i++;
            }
        }
        if (items.isEmpty()) {
            throw new IllegalArgumentException("autoCycle requires at least one value");
        }
        return List.copyOf(items);
    }

    /**
     * Drops the first and last characters without checking what they are, and a backslash makes
     * the next character literal: 'it\'s' becomes it's. A trailing lone backslash is kept.
     */
    private static String unquote(String raw) {
        String value = Objects.toString(raw, "").trim();
        if (value.length() < 2) {
            return value;
        }
        char quote = value.charAt(0);
        String body = value.substring(1, value.length() - 1);
        StringBuilder out = new StringBuilder(body.length());
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '\\' && i + 1 < body.length()) {
                out.append(body.charAt(++i));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Converts the duration to milliseconds, with fractional seconds rounded HALF_UP: PT1.5S gives
     * 1500 and -P1D gives -86400000. A bare "P" matches the pattern but sums to zero and is
     * rejected, and a result beyond the long range throws ArithmeticException from longValueExact.
     */
    private static long parseDurationMillis(String raw) {
        Matcher matcher = DURATION_PATTERN.matcher(Objects.toString(raw, "").trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid ISO-8601 duration: " + raw);
        }
        long weeks = parseLong(matcher.group(2));
        long days = parseLong(matcher.group(3));
        long hours = parseLong(matcher.group(4));
        long minutes = parseLong(matcher.group(5));
        BigDecimal seconds = matcher.group(6) == null ? BigDecimal.ZERO : new BigDecimal(matcher.group(6));
        BigDecimal millis = BigDecimal.valueOf(weeks * 7L + days)
                .multiply(BigDecimal.valueOf(24L * 60L * 60L * 1000L))
                .add(BigDecimal.valueOf(hours * 60L * 60L * 1000L))
                .add(BigDecimal.valueOf(minutes * 60L * 1000L))
                .add(seconds.multiply(BigDecimal.valueOf(1000L)));
        if ("-".equals(matcher.group(1))) {
            millis = millis.negate();
        }
        if (millis.compareTo(BigDecimal.ZERO) == 0) {
            throw new IllegalArgumentException("Duration must not be zero");
        }
        return millis.setScale(0, RoundingMode.HALF_UP).longValueExact();
    }

    private static long parseLong(String value) {
        return value == null ? 0L : Long.parseLong(value);
    }

    /**
     * Produces the shortest plain form without exponents: 1.50 becomes "1.5" and 10 stays "10".
     */
    private static String formatDecimal(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }

    /**
     * Uses BigInteger so the counter cannot overflow. A start written with a leading zero fixes a
     * zero-padded width.
     */
    private static final class AutoIncrementState {
        private BigInteger current;
        private final BigInteger step;
        private final int width;

        private AutoIncrementState(String currentRaw, String stepRaw) {
            this.current = new BigInteger(currentRaw);
            this.step = new BigInteger(stepRaw);
            // The width is the number of digits after any sign when the first digit is 0: "007"
            // gives 3, and "-05" gives 2, so the next values are -04 and later 00.
            this.width = currentRaw.replaceFirst("^[+-]", "").startsWith("0")
                    ? currentRaw.replaceFirst("^[+-]", "").length()
                    : 0;
        }

        private String currentValue() {
            String absolute = current.abs().toString();
            if (width > 0) {
                // Padding only widens a number: with width 3, 1000 stays "1000".
                absolute = absolute.length() >= width ? absolute : "0".repeat(width - absolute.length()) + absolute;
            }
            return current.signum() < 0 ? "-" + absolute : absolute;
        }

        private void advance() {
            this.current = current.add(step);
        }
    }

    /**
     * Counts from current by step and wraps back to start once the next value would pass the
     * limit, which itself is inclusive. The constructor requires a non-zero step, a limit on the
     * step's side of start, and a current between start and limit.
     */
    private static final class BoundedIncrementState {
        private final BigDecimal start;
        private final BigDecimal step;
        private final BigDecimal limit;
        private BigDecimal current;

        private BoundedIncrementState(BigDecimal start, BigDecimal current, BigDecimal step, BigDecimal limit) {
            if (step.compareTo(BigDecimal.ZERO) == 0) {
                throw new IllegalArgumentException("@@inc step must not be zero");
            }
            if (step.signum() > 0 && limit.compareTo(start) < 0) {
                throw new IllegalArgumentException("@@inc limit must be >= start for a positive step");
            }
            if (step.signum() < 0 && limit.compareTo(start) > 0) {
                throw new IllegalArgumentException("@@inc limit must be <= start for a negative step");
            }
            if (step.signum() > 0 && (current.compareTo(start) < 0 || current.compareTo(limit) > 0)) {
                throw new IllegalArgumentException("@@inc current must be between start and limit");
            }
            if (step.signum() < 0 && (current.compareTo(start) > 0 || current.compareTo(limit) < 0)) {
                throw new IllegalArgumentException("@@inc current must be between limit and start");
            }
            this.start = start;
            this.step = step;
            this.limit = limit;
            this.current = current;
        }

        private String currentValue() {
            return formatDecimal(current);
        }

        private void advance() {
            BigDecimal next = current.add(step);
            // Crossing is judged by the step's direction: @@inc(10, -3, 0) gives 10, 7, 4, 1, then
            // -2 is below 0, so it returns to 10.
            boolean crossed = step.signum() > 0 ? next.compareTo(limit) > 0 : next.compareTo(limit) < 0;
            this.current = crossed ? start : next;
        }
    }

    private static final class CycleState {
        private final List<String> items;
        private int index;

        private CycleState(List<String> items, int initialIndex) {
            if (items == null || items.isEmpty()) {
                throw new IllegalArgumentException("autoCycle requires at least one value");
            }
            this.items = List.copyOf(items);
            // floorMod maps a negative start into range: with 3 items, index -1 becomes 2.
            this.index = Math.floorMod(initialIndex, items.size());
        }

        private String currentValue() {
            return items.get(index);
        }

        private void advance() {
            this.index = (index + 1) % items.size();
        }
    }

    /**
     * A plain yyyy-MM-dd value is stored as UTC midnight and printed back as a date only. Any
     * other value must parse as an OffsetDateTime and is printed as a UTC ISO instant ending in Z,
     * whatever its original offset.
     */
    private static final class DateIncrementState {
        private final boolean dateOnly;
        private final long stepMillis;
        private long currentMillis;

        private DateIncrementState(String current, String duration) {
            this.dateOnly = current.matches("\\d{4}-\\d{2}-\\d{2}");
            try {
                // Any parse failure, including a missing offset, is rethrown as
                // IllegalArgumentException naming the value.
                this.currentMillis = dateOnly
                        ? LocalDate.parse(current).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
                        : OffsetDateTime.parse(current).toInstant().toEpochMilli();
            } catch (Exception e) {
                throw new IllegalArgumentException("Invalid autoDateInc current value: " + current);
            }
            this.stepMillis = parseDurationMillis(duration);
        }

        private String currentValue() {
            if (dateOnly) {
                // In date-only mode the time of day is dropped on output, so a PT12H step prints
                // the same date twice before moving on.
                return Instant.ofEpochMilli(currentMillis).atZone(ZoneOffset.UTC).toLocalDate().toString();
            }
            return DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(currentMillis));
        }

        private void advance() {
            // addExact throws ArithmeticException rather than wrapping if the epoch milliseconds
            // overflow.
            this.currentMillis = Math.addExact(currentMillis, stepMillis);
        }
    }
}
