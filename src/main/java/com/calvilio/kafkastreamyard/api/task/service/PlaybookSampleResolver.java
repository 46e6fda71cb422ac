/*
 * Resolves a playbook sample message by id or name and produces its headers, key and value with
 * session variables filled in. Variables are merged along the sample's parent chain, root first,
 * so a child's definition overrides its ancestors'. Each variable gets one generator pass (guid,
 * rnd, rand, now) whose result is cached per owner sample and name, then up to three rounds of
 * `@@s.` substitution between variables. Any unresolved references make `resolve` throw; otherwise
 * `MessageTemplateResolver` does the final resolution. The cache belongs to the instance, so
 * reusing one resolver keeps non-recalc generated values stable across calls.
 */
package com.calvilio.kafkastreamyard.api.task.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvilio.kafkastreamyard.api.service.MessageTemplateResolver;
import com.calvilio.kafkastreamyard.api.task.dto.PlaybookSampleMessageDto;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PlaybookSampleResolver {
    private static final Pattern SESSION_VAR_PATTERN = Pattern.compile("@@s\\.([a-zA-Z0-9_-]+)");
    private static final Pattern GUID_PATTERN = Pattern.compile("@@guid(?!Lower|Upper)(?:\\(\\s*(\\d*)\\s*\\))?(?:\\.(toLower|toUpper)\\(\\))?");
    private static final Pattern GUID_LOWER_ALIAS_PATTERN = Pattern.compile("@@guidLower");
    private static final Pattern GUID_UPPER_ALIAS_PATTERN = Pattern.compile("@@guidUpper");
    private static final Pattern RND_PATTERN = Pattern.compile("@@rnd\\(\\s*(\\d+)\\s*(?:,\\s*(\\d+)\\s*)?\\)(?:\\.toPadded\\(\\s*(\\d+)\\s*\\))?");
    private static final Pattern LEGACY_RAND_PATTERN = Pattern.compile("@@rand\\(\\s*(\\d+)\\s*\\)");
    private static final Pattern LEGACY_RAND_PADDED_PATTERN = Pattern.compile("@@randPadded\\(\\s*(\\d+)\\s*\\)");
    private static final Pattern NOW_PATTERN = Pattern.compile("@@now(?:\\.(toIsoDate|toMillis|toSeconds)\\(\\))?");

    private final MessageTemplateResolver templateResolver;
    private final ObjectMapper objectMapper;
    // Computed session var values, keyed by "<owner sample id>:<var name>"
    private final Map<String, CachedSessionVar> cacheByOwnerAndKey = new HashMap<>();

    PlaybookSampleResolver(MessageTemplateResolver templateResolver, ObjectMapper objectMapper) {
        this.templateResolver = templateResolver;
        this.objectMapper = objectMapper;
    }

    record ResolvedSamplePayload(PlaybookSampleMessageDto sample,
                                 Map<String, String> sessionVars,
                                 Map<String, String> headers,
                                 String key,
                                 String value) {
    }

    private record ResolvedSessionVars(Map<String, String> vars, List<String> missing) {
    }

    private record CachedSessionVar(String defValue, String computed) {
    }

    /**
     * `ownerSampleId` is the chain member whose definition won the merge, so the cache is keyed
     * per defining sample and not per requested sample.
     */
    private record SessionVarDef(String ownerSampleId, String value, boolean recalc) {
    }

    private record FirstPassState(Map<String, String> guidByIndex, Instant now) {
    }

    private record TextApplyResult(String text, List<String> missing) {
    }

    private record MessageApplyResult(Map<String, String> headers, String key, String value, List<String> missing) {
    }

    /**
     * An exact, case-sensitive id match returns at once, even if earlier samples matched by name.
     * A name match is case-insensitive and must be unique. A null list behaves like an empty one
     * and ends in "Unknown sample".
     */
    PlaybookSampleMessageDto resolveSampleReference(String sampleRefRaw,
                                                    List<PlaybookSampleMessageDto> sampleMessages) {
        String sampleRef = requiredTrim(sampleRefRaw, "sample");
        List<PlaybookSampleMessageDto> matchesByName = new ArrayList<>();
        for (PlaybookSampleMessageDto sample : sampleMessages == null ? List.<PlaybookSampleMessageDto>of() : sampleMessages) {
            if (sample == null) {
                continue;
            }
            String id = Objects.toString(sample.id(), "").trim();
            if (Objects.equals(id, sampleRef)) {
                return sample;
            }
            String name = Objects.toString(sample.name(), "").trim();
            if (!name.isEmpty() && name.equalsIgnoreCase(sampleRef)) {
                matchesByName.add(sample);
            }
        }
        if (matchesByName.size() == 1) {
            return matchesByName.getFirst();
        }
        if (matchesByName.size() > 1) {
            throw new IllegalArgumentException("Sample name is ambiguous: " + sampleRef);
        }
        throw new IllegalArgumentException("Unknown sample: " + sampleRef);
    }

    /**
     * Order matters here: variables are built first, then substituted into the message, then every
     * missing reference is checked, and only after that does the template resolver run.
     */
    ResolvedSamplePayload resolve(String sampleRefRaw, List<PlaybookSampleMessageDto> sampleMessages) {
        PlaybookSampleMessageDto sample = resolveSampleReference(sampleRefRaw, sampleMessages);
        ResolvedSessionVars sessionVars = resolveSessionVarsForSample(sample, sampleMessages);
        MessageApplyResult applied = applySessionVarsToMessage(
                sample.headers() == null ? Map.of() : sample.headers(),
                Objects.toString(sample.key(), ""),
                Objects.toString(sample.value(), ""),
                sessionVars.vars()
        );
        // Merges missing tokens from the variables and from the message in first-seen order,
        // without duplicates.
        List<String> missing = new ArrayList<>();
        for (String token : sessionVars.missing()) {
            if (!missing.contains(token)) {
                missing.add(token);
            }
        }
        for (String token : applied.missing()) {
            if (!missing.contains(token)) {
                missing.add(token);
            }
        }
        if (!missing.isEmpty()) {
            throw new IllegalArgumentException(
                    "Sample '" + Objects.toString(sample.name(), "") + "' is missing session vars: " + String.join(", ", missing)
            );
        }
        MessageTemplateResolver.ResolvedPayload resolved =
                templateResolver.resolve(applied.headers(), applied.key(), applied.value());
        return new ResolvedSamplePayload(sample, sessionVars.vars(), resolved.headers(), resolved.key(), resolved.value());
    }

    private ResolvedSessionVars resolveSessionVarsForSample(PlaybookSampleMessageDto sample,
                                                            List<PlaybookSampleMessageDto> sampleMessages) {
        // When ids repeat, the later sample wins the parent lookup.
        Map<String, PlaybookSampleMessageDto> byId = new HashMap<>();
        for (PlaybookSampleMessageDto current : (sampleMessages == null ? List.<PlaybookSampleMessageDto>of() : sampleMessages)) {
            if (current == null) {
                continue;
            }
            String id = Objects.toString(current.id(), "").trim();
            if (!id.isEmpty()) {
                byId.put(id, current);
            }
        }

        // Walk up the parent chain, stopping on missing ids or cycles
        List<PlaybookSampleMessageDto> chain = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        PlaybookSampleMessageDto current = sample;
        while (current != null) {
            String id = Objects.toString(current.id(), "").trim();
            // A sample without an id stops the walk at once, which leaves an empty chain and no
            // variables. A revisited id ends a cycle such as a→b→a after b.
            if (id.isEmpty() || !visited.add(id)) {
                break;
            }
            chain.add(current);
            String parentId = Objects.toString(current.parentSampleId(), "").trim();
            current = parentId.isEmpty() ? null : byId.get(parentId);
        }
        // After the reversal the chain runs root first, so later `put` calls let descendants
        // override their ancestors.
        Collections.reverse(chain);

        // The LinkedHashMap keeps a name at the position of its first definer while taking the
        // value from the deepest definer.
        Map<String, SessionVarDef> merged = new LinkedHashMap<>();
        for (PlaybookSampleMessageDto item : chain) {
            for (Map.Entry<String, Object> entry : safeVariables(item.variables()).entrySet()) {
                merged.put(entry.getKey(), toDef(item, entry.getValue()));
            }
        }

        Map<String, String> computed = new LinkedHashMap<>();
        List<String> missing = new ArrayList<>();
        FirstPassState state = new FirstPassState(new HashMap<>(), Instant.now());
        for (Map.Entry<String, SessionVarDef> entry : merged.entrySet()) {
            String name = entry.getKey();
            SessionVarDef def = entry.getValue();
            // A variable "orderId" defined on sample "base" uses the key "base:orderId".
            String cacheKey = def.ownerSampleId() + ":" + name;
            // A cached value is reused only when the definition text is unchanged. Editing the
            // text, or setting recalc, forces a new generator pass.
            if (!def.recalc()) {
                CachedSessionVar cached = cacheByOwnerAndKey.get(cacheKey);
                if (cached != null && Objects.equals(cached.defValue(), def.value())) {
                    computed.put(name, cached.computed());
                    continue;
                }
            }
            String firstPass = resolveFirstPass(def.value(), state);
            computed.put(name, firstPass);
            cacheByOwnerAndKey.put(cacheKey, new CachedSessionVar(def.value(), firstPass));
        }

        // Resolve references between session vars, at most three rounds
        for (int i = 0; i < 3; i++) {
            boolean changed = false;
            // The loop iterates over a snapshot because `computed` is updated during the loop.
            // Later entries in the same round therefore see values substituted earlier in that
            // round.
            for (Map.Entry<String, String> entry : new ArrayList<>(computed.entrySet())) {
                TextApplyResult result = applySessionVarsToText(entry.getValue(), computed);
                if (!Objects.equals(result.text(), entry.getValue())) {
                    computed.put(entry.getKey(), result.text());
                    changed = true;
                }
                for (String token : result.missing()) {
                    if (!missing.contains(token)) {
                        missing.add(token);
                    }
                }
            }
            if (!changed) {
                break;
            }
        }
        return new ResolvedSessionVars(Map.copyOf(computed), List.copyOf(missing));
    }

    /**
     * A Map counts as a structured definition only if it has a "value" key. Recalc needs a real
     * Boolean true, so the string "true" does not enable it. Other objects become JSON text.
     */
    private SessionVarDef toDef(PlaybookSampleMessageDto sample, Object raw) {
        String ownerSampleId = Objects.toString(sample.id(), "").trim();
        if (raw == null) {
            return new SessionVarDef(ownerSampleId, "", false);
        }
        if (raw instanceof String text) {
            return new SessionVarDef(ownerSampleId, text, false);
        }
        if (raw instanceof Map<?, ?> map && map.containsKey("value")) {
            boolean recalc = Boolean.TRUE.equals(map.get("recalc"));
            return new SessionVarDef(ownerSampleId, stringify(map.get("value")), recalc);
        }
        return new SessionVarDef(ownerSampleId, stringify(raw), false);
    }

    /**
     * Keys are trimmed and blank keys dropped. If two keys trim to the same text, the later one
     * wins.
     */
    private Map<String, Object> safeVariables(Map<String, Object> value) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (value == null) {
            return out;
        }
        for (Map.Entry<String, Object> entry : value.entrySet()) {
            String key = Objects.toString(entry.getKey(), "").trim();
            if (!key.isEmpty()) {
                out.put(key, entry.getValue());
            }
        }
        return out;
    }

    /**
     * Non-string values are serialized with Jackson. If serialization fails, the value falls back
     * to `toString`.
     */
    private String stringify(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof String text) {
            return text;
        }
        try {
            return objectMapper.writeValueAsString(value);
        } catch (Exception ignored) {
            return String.valueOf(value);
        }
    }

    /**
     * Only header values are substituted; header names pass through unchanged. Missing tokens are
     * merged from headers, then key, then value.
     */
    private MessageApplyResult applySessionVarsToMessage(Map<String, String> headers,
                                                         String key,
                                                         String value,
                                                         Map<String, String> vars) {
        Map<String, String> nextHeaders = new LinkedHashMap<>();
        List<String> missing = new ArrayList<>();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            TextApplyResult applied = applySessionVarsToText(entry.getValue(), vars);
            nextHeaders.put(entry.getKey(), applied.text());
            for (String token : applied.missing()) {
                if (!missing.contains(token)) {
                    missing.add(token);
                }
            }
        }
        TextApplyResult keyApplied = applySessionVarsToText(key, vars);
        TextApplyResult valueApplied = applySessionVarsToText(value, vars);
        for (String token : keyApplied.missing()) {
            if (!missing.contains(token)) {
                missing.add(token);
            }
        }
        for (String token : valueApplied.missing()) {
            if (!missing.contains(token)) {
                missing.add(token);
            }
        }
        return new MessageApplyResult(Map.copyOf(nextHeaders), keyApplied.text(), valueApplied.text(), List.copyOf(missing));
    }

    private TextApplyResult applySessionVarsToText(String text, Map<String, String> vars) {
        List<String> missing = new ArrayList<>();
        Matcher matcher = SESSION_VAR_PATTERN.matcher(Objects.toString(text, ""));
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1);
            if (vars.containsKey(name)) {
                // `quoteReplacement` keeps "$" and "\" in variable values literal instead of
                // treating them as group references.
                matcher.appendReplacement(out, Matcher.quoteReplacement(Objects.toString(vars.get(name), "")));
            } else {
                String token = "@@s." + name;
                if (!missing.contains(token)) {
                    missing.add(token);
                }
                matcher.appendReplacement(out, Matcher.quoteReplacement("??" + token + "??"));
            }
        }
        matcher.appendTail(out);
        return new TextApplyResult(out.toString(), List.copyOf(missing));
    }

    /**
     * Applies the generator patterns in sequence over the whole text: guid, the guid aliases, rnd,
     * rand, randPadded, then now. Each occurrence of a non-indexed token gets its own fresh random
     * value.
     */
    private String resolveFirstPass(String text, FirstPassState state) {
        String result = Objects.toString(text, "");
        result = replaceAll(result, GUID_PATTERN, matcher -> {
            String idx = Objects.toString(matcher.group(1), "").trim();
            // With no index, each "@@guid" gets its own UUID. With an index, `computeIfAbsent`
            // hands the same UUID to every occurrence of that index within the call.
            String guid = idx.isEmpty()
                    ? UUID.randomUUID().toString()
                    : state.guidByIndex().computeIfAbsent(idx, _key -> UUID.randomUUID().toString());
            String formatter = matcher.group(2);
            if (Objects.equals(formatter, "toUpper")) {
                return guid.toUpperCase(Locale.ROOT);
            }
            if (Objects.equals(formatter, "toLower")) {
                return guid.toLowerCase(Locale.ROOT);
            }
            return guid;
        });
        result = replaceAll(result, GUID_LOWER_ALIAS_PATTERN, _matcher -> UUID.randomUUID().toString().toLowerCase(Locale.ROOT));
        result = replaceAll(result, GUID_UPPER_ALIAS_PATTERN, _matcher -> UUID.randomUUID().toString().toUpperCase(Locale.ROOT));
        result = replaceAll(result, RND_PATTERN, matcher -> {
            // A number too large for int makes `parseInt` throw NumberFormatException, which
            // propagates out of `resolve`.
            int first = Integer.parseInt(matcher.group(1));
            String secondRaw = matcher.group(2);
            long number;
            if (secondRaw != null && !secondRaw.isBlank()) {
                number = generateRangeRandom(first, Integer.parseInt(secondRaw));
            } else {
                number = generateDigitsRandom(first);
            }
            String padRaw = matcher.group(3);
            if (padRaw != null && !padRaw.isBlank()) {
                // The number is right-aligned to the width and the spaces become zeros, so 42 with
                // toPadded(5) becomes "00042". A longer number is not truncated: 12345 with width
                // 3 stays "12345".
                return String.format("%1$" + Math.max(0, Integer.parseInt(padRaw)) + "s", number).replace(' ', '0');
            }
            return Long.toString(number);
        });
        result = replaceAll(result, LEGACY_RAND_PATTERN, matcher -> Long.toString(generateDigitsRandom(Integer.parseInt(matcher.group(1)))));
        result = replaceAll(result, LEGACY_RAND_PADDED_PATTERN, matcher -> {
            int digits = Integer.parseInt(matcher.group(1));
            long value = generateDigitsRandom(digits);
            // The value is always below 10^digits, so the padding only adds leading zeros: for
            // digits 4, the value 7 becomes "0007".
            return String.format("%1$" + Math.max(1, digits) + "s", value).replace(' ', '0');
        });
        result = replaceAll(result, NOW_PATTERN, matcher -> {
            String formatter = matcher.group(1);
            long nowMs = state.now().toEpochMilli();
            if (Objects.equals(formatter, "toMillis")) {
                return Long.toString(nowMs);
            }
            if (Objects.equals(formatter, "toSeconds")) {
                // Floor division turns milliseconds into whole epoch seconds.
                return Long.toString(Math.floorDiv(nowMs, 1000L));
            }
            // With no suffix, the output is an ISO-8601 UTC instant string.
            return DateTimeFormatter.ISO_INSTANT.format(state.now());
        });
        return result;
    }

    /**
     * Applies `replacer` to each match in turn and quotes its output so the text is inserted
     * literally.
     */
    private String replaceAll(String input, Pattern pattern, Function<Matcher, String> replacer) {
        Matcher matcher = pattern.matcher(Objects.toString(input, ""));
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacer.apply(matcher)));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * Returns a value in [0, 10^digits): digits 3 gives 0..999. A digit count of 0 or less is
     * treated as 1.
     */
    private static long generateDigitsRandom(int digits) {
        int safeDigits = Math.max(1, digits);
        long max = 1L;
        for (int i = 0; i < safeDigits; i++) {
            max *= 10L;
        }
        return (long) Math.floor(Math.random() * max);
    }

    /**
     * Both bounds are inclusive and the arguments may come in either order: (10,5) and (5,10) both
     * give 5 + floor(r·6), i.e. 5..10.
     */
    private static long generateRangeRandom(int min, int max) {
        int low = Math.min(min, max);
        int high = Math.max(min, max);
        return low + (long) Math.floor(Math.random() * (high - low + 1L));
    }

    /**
     * Null, empty or whitespace-only input is rejected with the field name in the message.
     * Otherwise the trimmed text is returned.
     */
    private static String requiredTrim(String raw, String field) {
        String text = Objects.toString(raw, "").trim();
        if (text.isEmpty()) {
            throw new IllegalArgumentException("Missing required field: " + field);
        }
        return text;
    }
}
