/*
 * Keeps topic filter settings for each connection in two JSON files through AtomicJsonFileStore.
 * One file holds a shared list of named presets, each tagged with the connections it applies to.
 * The other maps a trimmed connection name to that connection's default preset id and last filter.
 * Every public method is synchronized, reloads both files, writes back only what it changed, and
 * answers with settingsFor's view for one connection. After presets change, clearInvalidDefaults
 * drops any default that no longer names a preset assigned to its connection.
 */
package com.calvilio.kafkastreamyard.api.kafka.store;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvilio.kafkastreamyard.api.config.StreamyardProperties;
import com.calvilio.kafkastreamyard.api.kafka.dto.SaveTopicFilterPresetRequest;
import com.calvilio.kafkastreamyard.api.kafka.dto.TopicFilterPresetDto;
import com.calvilio.kafkastreamyard.api.kafka.dto.TopicFilterSettingsDto;
import com.calvilio.kafkastreamyard.api.store.AtomicJsonFileStore;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class KafkaTopicFilterStore {

    private static final String PRESETS_FILE_NAME = "topic-filter-presets.json";
    private static final String STATE_FILE_NAME = "topic-filter-state.json";
    /**
     * The anonymous TypeReference subclasses keep the generic element types, so Jackson builds
     * TopicFilterPresetDto and StoredState objects rather than plain maps.
     */
    private static final TypeReference<List<TopicFilterPresetDto>> PRESETS_FILE_TYPE = new TypeReference<>() {
    };
    private static final TypeReference<Map<String, StoredState>> STATE_FILE_TYPE = new TypeReference<>() {
    };

    private final AtomicJsonFileStore fileStore;

    public KafkaTopicFilterStore(ObjectMapper objectMapper, StreamyardProperties properties) {
        this(new AtomicJsonFileStore(objectMapper, properties));
    }

    @Autowired
    public KafkaTopicFilterStore(AtomicJsonFileStore fileStore) {
        this.fileStore = fileStore;
    }

    /**
     * Read-only: nothing is written, even when the connection has no state entry yet.
     */
    public synchronized TopicFilterSettingsDto get(String connectionName) {
        String normalizedConnectionName = requireText(connectionName, "connectionName");
        return settingsFor(normalizedConnectionName, loadPresets(), loadState());
    }

    public synchronized TopicFilterSettingsDto setLastFilter(String connectionName, String filter) {
        String normalizedConnectionName = requireText(connectionName, "connectionName");
        List<TopicFilterPresetDto> presets = loadPresets();
        Map<String, StoredState> state = loadState();
        // A connection seen for the first time gains an entry here, so the state file grows a key.
        // The filter is stored as given, untrimmed and possibly null.
        StoredState connectionState = state.computeIfAbsent(normalizedConnectionName, ignored -> new StoredState());
        connectionState.lastFilter = filter;
        saveState(state);
        return settingsFor(normalizedConnectionName, presets, state);
    }

    /**
     * Creates a preset when the request id is null, otherwise replaces the matching preset while
     * keeping its id and createdAtUtc. An unknown id throws instead of creating a preset with that
     * id.
     */
    public synchronized TopicFilterSettingsDto savePreset(String connectionName, SaveTopicFilterPresetRequest request) {
        String normalizedConnectionName = requireText(connectionName, "connectionName");
        if (request == null) {
            throw new IllegalArgumentException("Missing request body");
        }

        String name = requireText(request.name(), "name");
        List<String> connectionNames = normalizeConnectionNames(request.connectionNames());
        List<TopicFilterPresetDto> presets = loadPresets();
        TopicFilterPresetDto existing = null;
        if (request.id() != null) {
            existing = presets.stream()
                .filter(preset -> preset.id().equals(request.id()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown preset: " + request.id()));
        }

        UUID id = existing == null ? UUID.randomUUID() : existing.id();
        // The check runs with the final id so that renaming or re-saving a preset never collides
        // with its own stored copy.
        ensureUnambiguousName(presets, id, name, connectionNames);
        Instant now = Instant.now();
        TopicFilterPresetDto saved = new TopicFilterPresetDto(
            id,
            name,
            request.filter() == null ? "" : request.filter(),
            normalizeAiText(request.aiText()),
            connectionNames,
            existing == null ? now : existing.createdAtUtc(),
            now);

        if (existing == null) {
            presets.add(saved);
        } else {
            // existing was taken from this same list, so indexOf finds a position to overwrite.
            int index = presets.indexOf(existing);
            presets.set(index, saved);
        }
        // Sorting before saving keeps both the file and the returned applicable list in name
        // order.
        sortPresets(presets);
        savePresets(presets);
        // State is read after the presets are saved because an edit may drop a connection from a
        // preset. For example, if preset P is the default for "dev" and is re-saved with
        // connectionNames ["prod"], dev's default is cleared here.
        Map<String, StoredState> state = loadState();
        if (clearInvalidDefaults(state, presets)) {
            saveState(state);
        }
        return settingsFor(normalizedConnectionName, presets, state);
    }

    /**
     * The preset is removed for all connections, and connectionName only selects which view is
     * returned. Removal keeps the existing order, so no re-sort is needed.
     */
    public synchronized TopicFilterSettingsDto deletePreset(String connectionName, UUID presetId) {
        String normalizedConnectionName = requireText(connectionName, "connectionName");
        if (presetId == null) {
            throw new IllegalArgumentException("Missing required field: presetId");
        }

        List<TopicFilterPresetDto> presets = loadPresets();
        boolean removed = presets.removeIf(preset -> preset.id().equals(presetId));
        if (!removed) {
            throw new IllegalArgumentException("Unknown preset: " + presetId);
        }

        savePresets(presets);
        Map<String, StoredState> state = loadState();
        if (clearInvalidDefaults(state, presets)) {
            saveState(state);
        }
        return settingsFor(normalizedConnectionName, presets, state);
    }

    public synchronized TopicFilterSettingsDto setDefaultPreset(String connectionName, UUID presetId) {
        String normalizedConnectionName = requireText(connectionName, "connectionName");
        List<TopicFilterPresetDto> presets = loadPresets();
        Map<String, StoredState> state = loadState();
        StoredState connectionState = state.computeIfAbsent(normalizedConnectionName, ignored -> new StoredState());

        // A null id clears the default rather than failing.
        if (presetId == null) {
            connectionState.defaultPresetId = null;
        } else {
            // The preset must both exist and list this connection. A preset that exists only for
            // other connections is rejected.
            boolean applicable = presets.stream().anyMatch(preset -> preset.id().equals(presetId)
                && preset.connectionNames().contains(normalizedConnectionName));
            if (!applicable) {
                throw new IllegalArgumentException("Unknown preset for connection: " + presetId);
            }
            connectionState.defaultPresetId = presetId;
        }
        saveState(state);
        return settingsFor(normalizedConnectionName, presets, state);
    }

    private TopicFilterSettingsDto settingsFor(
        String connectionName,
        List<TopicFilterPresetDto> presets,
        Map<String, StoredState> state) {
        List<TopicFilterPresetDto> applicablePresets = presets.stream()
            .filter(preset -> preset.connectionNames().contains(connectionName))
            .toList();
        StoredState connectionState = state.get(connectionName);
        UUID selectedDefaultPresetId = connectionState == null ? null : connectionState.defaultPresetId;
        // A default that no longer matches an applicable preset is reported as null without
        // rewriting the file. If the state holds X but X is not assigned to this connection, the
        // response shows no default while the file still holds X.
        UUID defaultPresetId = selectedDefaultPresetId != null
            && applicablePresets.stream().noneMatch(preset -> preset.id().equals(selectedDefaultPresetId))
                ? null
                : selectedDefaultPresetId;
        return new TopicFilterSettingsDto(
            defaultPresetId,
            connectionState == null ? null : connectionState.lastFilter,
            applicablePresets);
    }

    private List<TopicFilterPresetDto> loadPresets() {
        // The copy gives callers a list they can add to, remove from and sort, whatever list type
        // the reader returns.
        return new ArrayList<>(fileStore.read(PRESETS_FILE_NAME, PRESETS_FILE_TYPE, ArrayList::new));
    }

    private Map<String, StoredState> loadState() {
        // A TreeMap keeps connection keys sorted, so the written state file lists connections in
        // name order.
        return new TreeMap<>(fileStore.read(STATE_FILE_NAME, STATE_FILE_TYPE, TreeMap::new));
    }

    private void savePresets(List<TopicFilterPresetDto> presets) {
        fileStore.write(PRESETS_FILE_NAME, presets == null ? List.of() : presets);
    }

    private void saveState(Map<String, StoredState> state) {
        fileStore.write(STATE_FILE_NAME, state == null ? Map.of() : new TreeMap<>(state));
    }

    private static void ensureUnambiguousName(
        List<TopicFilterPresetDto> presets,
        UUID savedId,
        String name,
        List<String> connectionNames) {
        // Names are compared ignoring case with Locale.ROOT. "Orders" and "orders" conflict when
        // both include "dev", but the same name is allowed on disjoint connection sets.
        String nameKey = name.toLowerCase(Locale.ROOT);
        boolean ambiguous = presets.stream()
            .filter(preset -> !preset.id().equals(savedId))
            .filter(preset -> preset.name().toLowerCase(Locale.ROOT).equals(nameKey))
            .anyMatch(preset -> preset.connectionNames().stream().anyMatch(connectionNames::contains));
        if (ambiguous) {
            throw new IllegalArgumentException("Preset name already exists for one or more selected connections: " + name);
        }
    }

    /**
     * Clears stale defaults in place on the StoredState objects and reports whether anything
     * changed, so callers rewrite the state file only when needed.
     */
    private static boolean clearInvalidDefaults(Map<String, StoredState> state, List<TopicFilterPresetDto> presets) {
        boolean changed = false;
        for (Map.Entry<String, StoredState> entry : state.entrySet()) {
            StoredState connectionState = entry.getValue();
            if (connectionState == null || connectionState.defaultPresetId == null) {
                continue;
            }

            boolean valid = presets.stream().anyMatch(preset -> preset.id().equals(connectionState.defaultPresetId)
                && preset.connectionNames().contains(entry.getKey()));
            if (!valid) {
                connectionState.defaultPresetId = null;
                changed = true;
            }
        }
        return changed;
    }

    private static List<String> normalizeConnectionNames(List<String> connectionNames) {
        // The LinkedHashSet removes duplicates after trimming while keeping first-seen order. For
        // example, [" dev", "dev", "", "prod"] becomes [dev, prod], and a list that ends up empty
        // throws.
        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        for (String connectionName : connectionNames == null ? List.<String>of() : connectionNames) {
            if (connectionName == null || connectionName.isBlank()) {
                continue;
            }
            normalized.add(connectionName.trim());
        }
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("Missing required field: connectionNames");
        }
        return List.copyOf(normalized);
    }

    /**
     * Returns the trimmed value, so callers key state and match presets by the trimmed name.
     */
    private static String requireText(String value, String fieldName) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Missing required field: " + fieldName);
        }
        return value.trim();
    }

    /**
     * A blank aiText is stored as null, never as an empty string.
     */
    private static String normalizeAiText(String aiText) {
        if (aiText == null) {
            return null;
        }
        String trimmed = aiText.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private static void sortPresets(List<TopicFilterPresetDto> presets) {
        // Ties on the lowercase name are broken by id, which keeps the order stable for same-name
        // presets on disjoint connections.
        presets.sort(Comparator.comparing((TopicFilterPresetDto preset) -> preset.name().toLowerCase(Locale.ROOT))
            .thenComparing(TopicFilterPresetDto::id));
    }

    /**
     * The public fields and no-argument constructor let Jackson read and write this class as the
     * value type of the state map.
     */
    private static class StoredState {
        public UUID defaultPresetId;
        public String lastFilter;

        public StoredState() {
        }
    }
}
