/*
 * Keeps message-list view presets in message-list-view-presets.json under the scope service's
 * private directory, using AtomicJsonFileStore directly rather than the scoped list base class.
 * Each public method is synchronized and follows load, change, sort, save. loadAll parses the
 * file, drops presets that fail normalizeStored and keeps only the first preset for each id.
 * upsert replaces or adds one preset by id, delete removes one, and both return the sorted list
 * they saved. Ordering is newest updatedAt first, then lowercased name, then id.
 */
package com.calvilio.kafkastreamyard.api.store;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvilio.kafkastreamyard.api.config.StreamyardProperties;
import com.calvilio.kafkastreamyard.api.dto.MessageListViewPresetDto;
import com.calvilio.kafkastreamyard.api.dto.UpsertMessageListViewPresetRequest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FileMessageListViewPresetRepository implements MessageListViewPresetRepository {

    private static final String FILE_NAME = "message-list-view-presets.json";
    /**
     * Columns beyond this count are dropped rather than rejected.
     */
    private static final int MAX_COLUMNS = 24;
    private static final TypeReference<List<MessageListViewPresetDto>> FILE_TYPE =
            new TypeReference<>() {};

    private final AtomicJsonFileStore fileStore;
    private final ObjectScopeService scope;

    public FileMessageListViewPresetRepository(ObjectMapper objectMapper, StreamyardProperties properties) {
        this(new AtomicJsonFileStore(objectMapper, properties), new ObjectScopeService(properties));
    }

    @Autowired
    public FileMessageListViewPresetRepository(AtomicJsonFileStore fileStore, ObjectScopeService scope) {
        this.fileStore = fileStore;
        this.scope = scope;
    }

    @Override
    public synchronized List<MessageListViewPresetDto> list() {
        return sorted(loadAll());
    }

    @Override
    public synchronized List<MessageListViewPresetDto> upsert(UpsertMessageListViewPresetRequest request) {
        // All checks throw IllegalArgumentException before the file is read, so invalid requests
        // never rewrite it.
        if (request == null) throw new IllegalArgumentException("Missing request body");
        String name = clean(request.name());
        if (name.isEmpty()) throw new IllegalArgumentException("Missing required field: name");
        List<Map<String, Object>> columns = normalizeColumns(request.columns());
        if (columns.isEmpty()) throw new IllegalArgumentException("At least one valid column is required");

        // A blank id creates a new random UUID; a given id must be in canonical form and is used
        // as is, so an unknown valid id inserts a preset under that id.
        String id = clean(request.id());
        if (id.isEmpty()) id = UUID.randomUUID().toString();
        else validateUuid(id);

        List<String> connectionTags = normalizeTags(request.connectionTags());
        List<String> topicTags = normalizeTags(request.topicTags());
        String originConnectionName = clean(request.originConnectionName());
        String originTopicName = clean(request.originTopicName());
        if (originConnectionName.isEmpty()) {
            throw new IllegalArgumentException("Missing required field: originConnectionName");
        }
        if (originTopicName.isEmpty()) {
            throw new IllegalArgumentException("Missing required field: originTopicName");
        }

        // Copies into a mutable list because loadAll returns the unmodifiable list from
        // Stream.toList.
        List<MessageListViewPresetDto> next = new ArrayList<>(loadAll());
        String presetId = id;
        // Removing the old entry first makes upsert replace rather than duplicate a preset with
        // the same id.
        next.removeIf(preset -> presetId.equals(preset.id()));
        next.add(new MessageListViewPresetDto(
                presetId,
                name,
                columns,
                connectionTags,
                topicTags,
                originConnectionName,
                originTopicName,
                System.currentTimeMillis()));
        next = sorted(next);
        saveAll(next);
        return next;
    }

    @Override
    public synchronized List<MessageListViewPresetDto> delete(String idRaw) {
        String id = clean(idRaw);
        if (id.isEmpty()) throw new IllegalArgumentException("Missing required field: id");
        validateUuid(id);
        List<MessageListViewPresetDto> next = new ArrayList<>(loadAll());
        // Deleting an id that is not present still rewrites the file and returns the full list.
        next.removeIf(preset -> id.equals(preset.id()));
        next = sorted(next);
        saveAll(next);
        return next;
    }

    private List<MessageListViewPresetDto> loadAll() {
        try {
            List<MessageListViewPresetDto> parsed =
                    fileStore.read(scope.privateDir(), FILE_NAME, FILE_TYPE, ArrayList::new);
            List<MessageListViewPresetDto> normalized = new ArrayList<>();
            Set<String> seenIds = new LinkedHashSet<>();
            for (MessageListViewPresetDto preset : parsed) {
                MessageListViewPresetDto next = normalizeStored(preset);
                if (next != null && seenIds.add(next.id())) {
                    normalized.add(next);
                }
            }
            return sorted(normalized);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to load message list view presets", e);
        }
    }

    /**
     * Lenient counterpart of the upsert checks: it returns null instead of throwing, so one bad
     * stored preset is skipped rather than failing the whole load. A negative updatedAt is clamped
     * to 0.
     */
    private MessageListViewPresetDto normalizeStored(MessageListViewPresetDto preset) {
        if (preset == null) return null;
        String name = clean(preset.name());
        List<Map<String, Object>> columns = normalizeColumns(preset.columns());
        if (name.isEmpty() || columns.isEmpty()) return null;
        String id = clean(preset.id());
        if (id.isEmpty()) return null;
        try {
            validateUuid(id);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
        List<String> connectionTags = normalizeTags(preset.connectionTags());
        List<String> topicTags = normalizeTags(preset.topicTags());
        String originConnectionName = clean(preset.originConnectionName());
        String originTopicName = clean(preset.originTopicName());
        if (originConnectionName.isEmpty() || originTopicName.isEmpty()) return null;
        return new MessageListViewPresetDto(
                id,
                name,
                columns,
                connectionTags,
                topicTags,
                originConnectionName,
                originTopicName,
                Math.max(0L, preset.updatedAt()));
    }

    private List<MessageListViewPresetDto> sorted(List<MessageListViewPresetDto> presets) {
        return presets.stream()
                .filter(Objects::nonNull)
                .sorted(Comparator.comparingLong(MessageListViewPresetDto::updatedAt)
                        .reversed()
                        .thenComparing(preset -> preset.name().toLowerCase(Locale.ROOT))
                        .thenComparing(MessageListViewPresetDto::id))
                .toList();
    }

    /**
     * Skips null and empty column maps and stops after 24. Each kept map is copied into a new
     * LinkedHashMap, so later changes to the input map's entries do not reach the stored preset.
     */
    private static List<Map<String, Object>> normalizeColumns(List<Map<String, Object>> columns) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> column : columns == null ? List.<Map<String, Object>>of() : columns) {
            if (column == null || column.isEmpty()) continue;
            if (out.size() >= MAX_COLUMNS) break;
            out.add(new LinkedHashMap<>(column));
        }
        return out;
    }

    /**
     * Deduplicates case-insensitively, keeping the first spelling, trimmed: ["Prod", "prod ", "
     * PROD", "dev"] becomes ["Prod", "dev"].
     */
    private static List<String> normalizeTags(List<String> tags) {
        Map<String, String> seen = new LinkedHashMap<>();
        for (String tag : tags == null ? List.<String>of() : tags) {
            String clean = clean(tag);
            if (!clean.isEmpty()) {
                seen.putIfAbsent(clean.toLowerCase(Locale.ROOT), clean);
            }
        }
        return new ArrayList<>(seen.values());
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Requires the canonical lowercase form: "1-2-3-4-5" parses but prints as
     * "00000001-0002-0003-0004-000000000005", and uppercase hex prints lowercase, so both are
     * rejected.
     */
    private static void validateUuid(String id) {
        try {
            UUID parsed = UUID.fromString(id);
            if (parsed.toString().equals(id)) return;
        } catch (Exception ignored) {
        }
        throw new IllegalArgumentException("Invalid preset id: " + id);
    }

    private void saveAll(List<MessageListViewPresetDto> presets) {
        try {
            // A null list is written as an empty JSON array.
            fileStore.write(scope.privateDir(), FILE_NAME, presets == null ? List.of() : presets);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to save message list view presets", e);
        }
    }
}
