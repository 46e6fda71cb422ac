/*
 * Replaces the saved connection list and, when connections are renamed, rewrites references to the
 * old names inside a fixed set of JSON data files. migrateAndReplace first validates the renames
 * into a map from the lowercase normalized old name to the new display name. It then holds the
 * file store's monitor while it reads each file, transforms a deep copy and writes the files that
 * changed, and it saves the connections last. If a write or the final save fails, written files
 * are restored in reverse order and the original connections are saved back before the error is
 * rethrown.
 */
package com.calvilio.kafkastreamyard.api.kafka.store;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calvilio.kafkastreamyard.api.kafka.dto.ConnectionDetails;
import com.calvilio.kafkastreamyard.api.kafka.dto.ReplaceConnectionsWithRenamesRequest;
import com.calvilio.kafkastreamyard.api.store.AtomicJsonFileStore;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class ConnectionNameMigrationService {
    private static final TypeReference<JsonNode> JSON_NODE_TYPE = new TypeReference<>() {};
    /**
     * views.json and topic-filter-state.json are keyed by connection name at the root and take the
     * root-key path; the other files are walked field by field.
     */
    private static final List<String> DATA_FILES = List.of(
            "criteria-presets.json",
            "topic-filter-presets.json",
            "message-list-view-presets.json",
            "kafka-playbooks.json",
            "sample-messages.json",
            "sample-favorite-folders.json",
            "filter-history.json",
            "views.json",
            "topic-filter-state.json",
            "tasks.json");
    /**
     * A text value under any of these keys, at any depth, is read as one connection name and
     * renamed on a normalized, case-insensitive exact match.
     */
    private static final Set<String> CONNECTION_FIELDS = Set.of(
            "connectionName",
            "originConnectionName",
            "fromConnectionName",
            "toConnectionName",
            "sourceConnection",
            "targetConnection",
            "lastConnection");

    private final AtomicJsonFileStore fileStore;
    private final KafkaConnectionStore connectionStore;

    public ConnectionNameMigrationService(AtomicJsonFileStore fileStore, KafkaConnectionStore connectionStore) {
        this.fileStore = fileStore;
        this.connectionStore = connectionStore;
    }

    /**
     * Synchronized on the service, so two migrations never interleave; the inner block also locks
     * fileStore for the span of the reads and writes.
     */
    public synchronized List<ConnectionDetails> migrateAndReplace(
            List<ConnectionDetails> finalConnections,
            List<ReplaceConnectionsWithRenamesRequest.ConnectionRenameDto> requestedRenames) throws Exception {
        // List.copyOf rejects null elements with NullPointerException and detaches the list from
        // later changes by the caller.
        List<ConnectionDetails> safeFinalConnections = finalConnections == null
                ? List.of()
                : List.copyOf(finalConnections);
        // Loaded before any change, this list is both the base for validation and the state
        // restored on failure.
        List<ConnectionDetails> originalConnections = connectionStore.load();
        Map<String, String> renames = normalizeAndValidateRenames(originalConnections, safeFinalConnections, requestedRenames);

        if (renames.isEmpty()) return connectionStore.replaceAll(safeFinalConnections);

        synchronized (fileStore) {
            Map<String, JsonNode> originals = new LinkedHashMap<>();
            Map<String, JsonNode> replacements = new LinkedHashMap<>();

            for (String fileName : DATA_FILES) {
                JsonNode original = fileStore.read(fileName, JSON_NODE_TYPE, () -> null);
                if (original == null) continue;
                // The transforms work on their own deep copies, so this saved copy is what
                // rollback writes back. A rename collision thrown while transforming happens
                // before any write, so it leaves every file as it was.
                originals.put(fileName, original.deepCopy());
                TransformResult transformed = fileName.equals("views.json") || fileName.equals("topic-filter-state.json")
                        ? renameRootConnectionKeys(original.deepCopy(), renames, fileName.equals("views.json"))
                        : renameNode(original.deepCopy(), renames, Instant.now());

                if (transformed.changed()) replacements.put(fileName, transformed.node());
            }

            // Holds only files whose write returned, so rollback restores exactly those.
            List<String> written = new ArrayList<>();
            try {
                for (Map.Entry<String, JsonNode> replacement : replacements.entrySet()) {
                    fileStore.write(replacement.getKey(), replacement.getValue());
                    written.add(replacement.getKey());
                }
                // Because connections are saved last, a failure here still rolls back every
                // rewritten file.
                return connectionStore.replaceAll(safeFinalConnections);
            } catch (Exception failure) {
                // Restores run newest first. Each restore failure is attached to the original
                // error and does not stop the remaining restores.
                for (String fileName : written.reversed()) {
                    try {
                        fileStore.write(fileName, originals.get(fileName));
                    } catch (Exception rollbackFailure) {
                        failure.addSuppressed(rollbackFailure);
                    }
                }
                // Writes the pre-migration list back even if replaceAll failed partway.
                try { connectionStore.saveAll(originalConnections); }
                catch (Exception rollbackFailure) { failure.addSuppressed(rollbackFailure); }
                throw failure;
            }
        }
    }

    /**
     * Names are compared after normalizeName and lowercasing. Each source and each target may
     * appear once, and every target must be a final name. A source must exist now unless the
     * rename already shows as done. A target may not be another current connection's name unless
     * that connection is also being renamed or the change is only in case. Example: with current
     * {orders, billing}, orders→billing alone throws "already exists"; adding billing→orders makes
     * a swap that passes.
     */
    private static Map<String, String> normalizeAndValidateRenames(
            List<ConnectionDetails> currentConnections,
            List<ConnectionDetails> finalConnections,
            List<ReplaceConnectionsWithRenamesRequest.ConnectionRenameDto> requestedRenames) {
        Set<String> currentNames = new HashSet<>();
        for (ConnectionDetails connection : currentConnections) {
            if (connection != null && connection.name() != null) {
                currentNames.add(normalizeName(connection.name()).toLowerCase(Locale.ROOT));
            }
        }

        Set<String> finalNames = new HashSet<>();
        for (ConnectionDetails connection : finalConnections) {
            // Blank final names are skipped, so they never count as duplicates or as rename
            // targets.
            if (connection == null || connection.name() == null || connection.name().isBlank()) continue;
            String normalizedName = normalizeName(connection.name());
            String key = normalizedName.toLowerCase(Locale.ROOT);
            if (!finalNames.add(key)) {
                throw new IllegalArgumentException("Duplicate connection name: " + normalizedName);
            }
        }

        Map<String, String> renames = new LinkedHashMap<>();
        Set<String> targets = new HashSet<>();
        Set<String> sources = new HashSet<>();
        for (ReplaceConnectionsWithRenamesRequest.ConnectionRenameDto requested : requestedRenames == null ? List.<ReplaceConnectionsWithRenamesRequest.ConnectionRenameDto>of() : requestedRenames) {
            // from is checked before requested.to() is read, so a null entry fails as "rename.from
            // is required" rather than with NullPointerException.
            String from = requiredName(requested == null ? null : requested.from(), "rename.from");
            String to = requiredName(requested.to(), "rename.to");
            String fromKey = from.toLowerCase(Locale.ROOT);
            String toKey = to.toLowerCase(Locale.ROOT);
            if (!sources.add(fromKey)) throw new IllegalArgumentException("Connection is renamed more than once: " + from);
            if (!targets.add(toKey)) throw new IllegalArgumentException("Multiple connections cannot be renamed to: " + to);
            if (!finalNames.contains(toKey)) {
                throw new IllegalArgumentException("Renamed connection is missing from saved connections: " + to);
            }
            // The key is lowercase for lookups, while the value keeps the target's casing, which
            // is what gets written into files.
            renames.put(fromKey, to);
        }

        // When the current and final names already match and every source still present is also a
        // target, the request counts as applied, so repeating it is accepted.
        boolean requestAlreadyApplied = currentNames.equals(finalNames)
                && renames.keySet().stream().allMatch(source -> !currentNames.contains(source) || targets.contains(source));
        for (Map.Entry<String, String> rename : renames.entrySet()) {
            String targetKey = rename.getValue().toLowerCase(Locale.ROOT);
            // A single rename also counts as done when its source is gone and its target is
            // present, as with current {Production} and prod→Production. Retrying after success
            // therefore does not fail.
            boolean alreadyApplied = requestAlreadyApplied
                    || !currentNames.contains(rename.getKey()) && currentNames.contains(targetKey);
            if (!currentNames.contains(rename.getKey()) && !alreadyApplied) {
                throw new IllegalArgumentException("Unknown connection to rename: " + rename.getKey());
            }
            if (!alreadyApplied
                    && !rename.getKey().equals(targetKey)
                    && currentNames.contains(targetKey)
                    && !sources.contains(targetKey)) {
                throw new IllegalArgumentException("Connection name already exists: " + rename.getValue());
            }
        }
        return renames;
    }

    /**
     * Builds a new object whose keys are looked up in renames after normalization; keys that are
     * not renamed keep their exact text. If "old" is renamed to "new" while an unrenamed "new" key
     * also exists, IllegalStateException is thrown whichever comes first. Each value also goes
     * through renameNode. A root that is not an object is returned unchanged.
     */
    private static TransformResult renameRootConnectionKeys(JsonNode node, Map<String, String> renames, boolean touchChildren) {
        if (!node.isObject()) return new TransformResult(node, false);
        ObjectNode source = (ObjectNode) node;
        ObjectNode target = source.objectNode();
        boolean changed = false;
        Iterator<Map.Entry<String, JsonNode>> fields = source.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            String renamed = renames.getOrDefault(normalizeName(field.getKey()).toLowerCase(Locale.ROOT), field.getKey());
            if (target.has(renamed)) {
                throw new IllegalStateException("Connection data already exists for renamed key: " + renamed);
            }
            JsonNode value = field.getValue().deepCopy();
            if (!renamed.equals(field.getKey())) {
                changed = true;
                // For views.json, moving a key to a new name refreshes the timestamps of each
                // element stored under it.
                if (touchChildren && value.isArray()) {
                    for (JsonNode child : value) touchTimestamp(child, Instant.now());
                }
            }
            TransformResult nested = renameNode(value, renames, Instant.now());
            target.set(renamed, nested.node());
            changed = changed || nested.changed();
        }
        return new TransformResult(target, changed);
    }

    /**
     * Mutates node in place. A child's change marks its parent as changed, so every object on the
     * path to a renamed value gets its timestamps refreshed. A known key whose value has an
     * unexpected type is recursed into like any other key.
     */
    private static TransformResult renameNode(JsonNode node, Map<String, String> renames, Instant now) {
        boolean changed = false;
        if (node.isArray()) {
            ArrayNode array = (ArrayNode) node;
            for (int index = 0; index < array.size(); index++) {
                TransformResult nested = renameNode(array.get(index), renames, now);
                if (nested.changed()) {
                    array.set(index, nested.node());
                    changed = true;
                }
            }
            return new TransformResult(array, changed);
        }
        if (!node.isObject()) return new TransformResult(node, false);

        ObjectNode object = (ObjectNode) node;
        List<String> fields = new ArrayList<>();
        // Names are copied first so that put and set below do not disturb the iteration.
        object.fieldNames().forEachRemaining(fields::add);
        for (String field : fields) {
            JsonNode value = object.get(field);
            if (CONNECTION_FIELDS.contains(field) && value != null && value.isTextual()) {
                String renamed = renameExact(value.textValue(), renames);
                if (!renamed.equals(value.textValue())) {
                    object.put(field, renamed);
                    changed = true;
                }
            } else if (field.equals("connectionNames") && value != null && value.isArray()) {
                changed = renameStringArray((ArrayNode) value, renames, false) || changed;
            } else if ((field.equals("connectionTags") || field.equals("tags")) && value != null && value.isArray()) {
                changed = renameStringArray((ArrayNode) value, renames, true) || changed;
            } else if (field.equals("script") && value != null && value.isTextual()) {
                String renamed = renamePlaybookScript(value.textValue(), renames);
                if (!renamed.equals(value.textValue())) {
                    object.put(field, renamed);
                    changed = true;
                }
            } else {
                TransformResult nested = renameNode(value, renames, now);
                if (nested.changed()) {
                    object.set(field, nested.node());
                    changed = true;
                }
            }
        }
        if (changed) touchTimestamp(object, now);
        return new TransformResult(object, changed);
    }

    /**
     * Only text items are rewritten; numbers, objects and nulls stay as they are.
     */
    private static boolean renameStringArray(ArrayNode array, Map<String, String> renames, boolean tags) {
        boolean changed = false;
        for (int index = 0; index < array.size(); index++) {
            JsonNode item = array.get(index);
            if (item.isTextual()) {
                String current = item.textValue();
                String renamed = tags ? renameConnectionTag(current, renames) : renameExact(current, renames);
                if (!renamed.equals(current)) {
                    array.set(index, renamed);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * A case-insensitive compare runs after whitespace runs become "_", and the first matching
     * rename in request order wins. Example: "Connection: old  name" with old name→New Cluster
     * becomes "connection:New_Cluster".
     */
    private static String renameConnectionTag(String value, Map<String, String> renames) {
        String trimmed = value == null ? "" : value.trim();
        if (!trimmed.toLowerCase(Locale.ROOT).startsWith("connection:")) return value;
        String suffix = canonicalTagValue(trimmed.substring("connection:".length()));
        for (Map.Entry<String, String> rename : renames.entrySet()) {
            if (suffix.equalsIgnoreCase(canonicalTagValue(rename.getKey()))) {
                return "connection:" + canonicalTagValue(rename.getValue());
            }
        }
        return value;
    }

    /**
     * Null becomes "". Sources are joined longest first, so a name is tried before a shorter name
     * that is its prefix. Matching ignores case and works per line, and the matched text is
     * lowercased to find the new name. Example with prod→Production: "  prod: list" becomes "
     * Production: list", and "copy-data orders prod" becomes "copy-data orders Production", while
     * "prod" elsewhere stays.
     */
    private static String renamePlaybookScript(String script, Map<String, String> renames) {
        if (script == null || script.isEmpty() || renames.isEmpty()) return script == null ? "" : script;

        String sources = renames.keySet().stream()
                .sorted((left, right) -> Integer.compare(right.length(), left.length()))
                .map(Pattern::quote)
                .collect(Collectors.joining("|"));

        // Rename step labels without touching prose outside the label position. Replacements are
        // quoted, so a "$" or a backslash in a new name is written as it is.
        String renamed = Pattern.compile("(?im)(^|\\s)(" + sources + ")(?=:)")
                .matcher(script)
                .replaceAll(match -> Matcher.quoteReplacement(
                        match.group(1) + renames.get(match.group(2).toLowerCase(Locale.ROOT))));

        // Rename references in line-based command forms that always put connection
        // names in fixed argument positions.
        return Pattern.compile("(?im)^(\\s*(?:create-topics|update-configs|copy-data|slow-copy)\\s+\\S+\\s+)(" + sources + ")(?=\\s|$)")
                .matcher(renamed)
                .replaceAll(match -> Matcher.quoteReplacement(
                        match.group(1) + renames.get(match.group(2).toLowerCase(Locale.ROOT))));
    }

    /**
     * An unmatched value is returned in its original form, not normalized.
     */
    private static String renameExact(String value, Map<String, String> renames) {
        if (value == null) return null;
        return renames.getOrDefault(normalizeName(value).toLowerCase(Locale.ROOT), value);
    }

    private static String canonicalTagValue(String value) {
        return value == null ? "" : value.trim().replaceAll("\\s+", "_");
    }

    /**
     * Only fields that already exist with the expected type are refreshed: a numeric updatedAt
     * gets epoch milliseconds and a text updatedAtUtc gets the ISO-8601 instant. Nothing is added.
     */
    private static void touchTimestamp(JsonNode node, Instant now) {
        if (!node.isObject()) return;
        ObjectNode object = (ObjectNode) node;
        if (object.has("updatedAt") && object.get("updatedAt").isNumber()) {
            object.put("updatedAt", now.toEpochMilli());
        }
        if (object.has("updatedAtUtc") && object.get("updatedAtUtc").isTextual()) {
            object.put("updatedAtUtc", now.toString());
        }
    }

    private static String normalizeName(String value) {
        return value == null
                ? ""
                : value.replaceAll("[\\u200B-\\u200D\\uFEFF\\u2060]", "")
                .replaceAll("[\\u2010-\\u2015\\u2212]", "-")
                .replace('\u00A0', ' ')
                .trim();
    }

    private static String requiredName(String value, String field) {
        String clean = normalizeName(value);
        if (clean.isEmpty()) throw new IllegalArgumentException(field + " is required");
        return clean;
    }

    /**
     * changed says whether node differs from its input, which decides file rewrites and timestamp
     * refreshes.
     */
    private record TransformResult(JsonNode node, boolean changed) {}
}
