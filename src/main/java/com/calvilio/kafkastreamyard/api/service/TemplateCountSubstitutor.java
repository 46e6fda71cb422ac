/*
 * Replaces every @@count(start, increment) token in a message's headers, key and value with a term
 * of an arithmetic sequence. apply rewrites each header value, then the key, then the value. All
 * three share one per-message map, so a spec gets the same number wherever it appears in the
 * message, and apply also collects the distinct specs it saw. Only after every part is rewritten
 * does bumpCounts advance each collected spec's index by one, so the next message using the same
 * SessionState gets the next term.
 */
package com.calvilio.kafkastreamyard.api.service;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Template rule-substitution for:
 * - @@count(startingCount, incrementValue)
 *
 * Matching scope:
 * - Across a session: each message advances the sequence once for every distinct spec it uses.
 * - Same message: all occurrences of the same spec within the same message resolve to the same number.
 *   Example: @@count(100,2)@@count(100,2)@@count(100,2) → 100100100
 */
public final class TemplateCountSubstitutor {

    private static final Pattern COUNT_PATTERN = Pattern.compile(
            "@@count\\(\\s*([-+]?\\d+(?:\\.\\d+)?)\\s*,\\s*([-+]?\\d+(?:\\.\\d+)?)\\s*\\)");

    /**
     * Holds, per canonical spec, how many messages have already used it; the same instance must be
     * passed on every call for a sequence to advance.
     */
    public static final class SessionState {
        // Key by canonical spec "start,increment".
        private final Map<String, Long> indexBySpec = new HashMap<>();
    }

    private TemplateCountSubstitutor() {
    }

    public static MessageTemplateResolver.ResolvedPayload apply(
            MessageTemplateResolver.ResolvedPayload in,
            SessionState sessionState
    ) {
        if (in == null) return null;
        // With no session state a throwaway one is created, so each such call resolves every spec
        // to its starting value.
        SessionState state = (sessionState == null) ? new SessionState() : sessionState;

        Map<String, String> perMessageResolvedBySpec = new HashMap<>();
        Set<String> usedSpecs = new HashSet<>();

        Map<String, String> headersIn = Objects.requireNonNullElse(in.headers(), Map.of());
        Map<String, String> headersOut = new HashMap<>();
        // Header entries with a null key are dropped from the output; null values become empty
        // strings before substitution.
        for (Map.Entry<String, String> e : headersIn.entrySet()) {
            String k = e.getKey();
            if (k == null) continue;
            String v = Objects.toString(e.getValue(), "");
            headersOut.put(k, replaceCounts(v, state, perMessageResolvedBySpec, usedSpecs));
        }

        String keyOut = replaceCounts(Objects.toString(in.key(), ""), state, perMessageResolvedBySpec, usedSpecs);
        String valueOut = replaceCounts(Objects.toString(in.value(), ""), state, perMessageResolvedBySpec, usedSpecs);

        // Advance sequences once per message for each distinct @@count spec used.
        bumpCounts(state, usedSpecs);

        return new MessageTemplateResolver.ResolvedPayload(headersOut, keyOut, valueOut);
    }

    private static void bumpCounts(SessionState state, Set<String> usedSpecs) {
        if (state == null || usedSpecs == null || usedSpecs.isEmpty()) return;
        for (String spec : usedSpecs) {
            Long cur = state.indexBySpec.get(spec);
            long next = (cur == null ? 0L : cur) + 1L;
            state.indexBySpec.put(spec, next);
        }
    }

    private static String replaceCounts(
            String input,
            SessionState state,
            Map<String, String> perMessageResolvedBySpec,
            Set<String> usedSpecs
    ) {
        if (input == null || input.isEmpty()) return input;
        Matcher m = COUNT_PATTERN.matcher(input);
        if (!m.find()) return input;
        // The first find only short-circuits inputs without tokens; reset makes the loop start
        // again from the first match instead of skipping it.
        m.reset();

        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String startRaw = Objects.toString(m.group(1), "").trim();
            String incRaw = Objects.toString(m.group(2), "").trim();

            BigDecimal start;
            BigDecimal inc;
            try {
                start = new BigDecimal(startRaw);
                inc = new BigDecimal(incRaw);
            } catch (Exception ignored) {
                // If numbers are broken, leave token untouched.
                continue;
            }

            // Numbers are normalised here, so @@count(100.0,2) and @@count(100,2) share the key
            // "100,2" and one sequence.
            String spec = canonicalSpec(start, inc);
            usedSpecs.add(spec);

            String replacement = perMessageResolvedBySpec.get(spec);
            if (replacement == null) {
                // Term = start + increment × index; with @@count(100,2) a session's first message
                // gets index 0 → 100 and its second gets index 1 → 102.
                long idx = state.indexBySpec.getOrDefault(spec, 0L);
                BigDecimal val = start.add(inc.multiply(BigDecimal.valueOf(idx)));
                replacement = formatNumber(val);
                perMessageResolvedBySpec.put(spec, replacement);
            }

            // quoteReplacement keeps any $ or \ in the number text literal instead of reading it
            // as a group reference.
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String canonicalSpec(BigDecimal start, BigDecimal inc) {
        return formatNumber(start) + "," + formatNumber(inc);
    }

    /**
     * Trailing zeros are dropped, so 102.50 becomes "102.5"; a null value gives an empty string.
     */
    private static String formatNumber(BigDecimal v) {
        if (v == null) return "";
        try {
            // Avoid scientific notation.
            return v.stripTrailingZeros().toPlainString();
        } catch (Exception ignored) {
            return v.toPlainString();
        }
    }
}
