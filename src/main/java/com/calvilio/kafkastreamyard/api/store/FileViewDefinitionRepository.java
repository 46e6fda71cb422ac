/*
 * Stores view definitions in views.json as a map from connection name to that connection's list of
 * views. As a result, one file holds every connection's views, and a replace rewrites only the
 * given connection's entry while keeping the others. In scoped deployments, reads merge the user's
 * private file with the shared file: shared rows win on id conflicts and are tagged SHARED, the
 * rest are tagged PRIVATE, and the result is sorted. Writes route each row by its visibility flag.
 * The public methods are synchronized, so their read-modify-write cycles on the files do not
 * interleave within this instance.
 */
package com.calvilio.kafkastreamyard.api.store;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvilio.kafkastreamyard.api.dto.ViewDefinitionDto;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class FileViewDefinitionRepository extends AbstractNormalizingRepository<ViewDefinitionDto> implements ViewDefinitionRepository {
    private static final String FILE_NAME = "views.json";
    /**
     * View names longer than this are handled by limitedName, which rejects or drops them
     * depending on rejectInvalid.
     */
    private static final int MAX_NAME_LENGTH = 64;
    /**
     * Captures the full generic map-of-lists type so that Jackson can deserialize each list's
     * elements as view definitions.
     */
    private static final TypeReference<Map<String, List<ViewDefinitionDto>>> FILE_TYPE = new TypeReference<>() {};

    private final AtomicJsonFileStore fileStore;
    private final ObjectScopeService scope;

    public FileViewDefinitionRepository(AtomicJsonFileStore fileStore, ObjectScopeService scope) {
        this.fileStore = fileStore;
        this.scope = scope;
    }

    @Override
    public synchronized List<ViewDefinitionDto> list(String connectionName) {
        // A blank connection name throws IllegalArgumentException before any file is read.
        var connection = requiredConnectionName(connectionName);
        // When unscoped, privateDir returns "", which loadAll turns into a null directory, so this
        // reads the flat single-user file.
        var privateByConnection = loadAll(scope.privateDir());
        var privateItems = normalizeEntities(privateByConnection.getOrDefault(connection, List.of()), false);
        if (!scope.isScoped()) {
            return privateItems;
        }
        var sharedByConnection = loadAll(scope.sharedDir());
        var sharedItems = normalizeEntities(sharedByConnection.getOrDefault(connection, List.of()), false);
        // With no shared views, the private list is returned as normalized, without PRIVATE
        // tagging.
        if (sharedItems.isEmpty()) {
            return privateItems;
        }
        // Shared views go first and claim their ids; a private view with a claimed id is dropped.
        // Example: shared {A} and private {A, B} produce A as SHARED and B as PRIVATE, then are
        // sorted.
        var sharedIds = new LinkedHashSet<String>();
        var merged = new ArrayList<ViewDefinitionDto>(sharedItems.size() + privateItems.size());
        for (var view : sharedItems) {
            sharedIds.add(view.id());
            merged.add(withVisibility(view, ScopedFileListRepository.VISIBILITY_SHARED));
        }
        for (var view : privateItems) {
            if (sharedIds.contains(view.id())) {
                continue;
            }
            merged.add(withVisibility(view, ScopedFileListRepository.VISIBILITY_PRIVATE));
        }
        return merged.stream().sorted(entityComparator()).toList();
    }

    @Override
    public synchronized List<ViewDefinitionDto> replace(String connectionName, List<ViewDefinitionDto> views) {
        var connection = requiredConnectionName(connectionName);
        // A null view throws here, on the rejecting path, before any file is written.
        var normalized = normalizeEntities(views, true);
        if (!scope.isScoped()) {
            var byConnection = loadAll("");
            // Replaces only this connection's entry; the entries of other connections loaded from
            // the file are written back unchanged.
            byConnection.put(connection, normalized);
            fileStore.write(FILE_NAME, byConnection);
            return normalized;
        }
        var privateItems = new ArrayList<ViewDefinitionDto>();
        var sharedItems = new ArrayList<ViewDefinitionDto>();
        // Visibility is already normalized to SHARED or null at this point, so rows are split on
        // that value alone.
        for (var view : normalized) {
            (isShared(view) ? sharedItems : privateItems).add(view);
        }
        // Both files are rewritten for this connection. Sending no shared rows therefore empties
        // the shared list for that connection.
        var privateByConnection = loadAll(scope.privateDir());
        // Visibility is stripped so that files on disk never carry it; location alone marks a view
        // as shared.
        privateByConnection.put(connection, stripVisibility(privateItems));
        fileStore.write(scope.privateDir(), FILE_NAME, privateByConnection);
        var sharedByConnection = loadAll(scope.sharedDir());
        sharedByConnection.put(connection, stripVisibility(sharedItems));
        fileStore.write(scope.sharedDir(), FILE_NAME, sharedByConnection);
        return normalized;
    }

    @Override
    protected ViewDefinitionDto normalizeEntity(ViewDefinitionDto view, boolean rejectInvalid) {
        if (view == null) {
            if (rejectInvalid) {
                throw new IllegalArgumentException("View definition cannot be null");
            }
            return null;
        }
        var id = requiredUuid(view.id(), rejectInvalid);
        var name = limitedName(view.name(), MAX_NAME_LENGTH, rejectInvalid);
        if (id == null || name == null) {
            return null;
        }
        return new ViewDefinitionDto(
                id,
                name,
                normalizeTopicNames(view.topicNames()),
                normalizeStringMap(view.topicFiltersByName()),
                normalizeNestedStringMap(view.topicFilterPresetsByName()),
                normalizeNestedStringMap(view.topicMessageListViewsByName()),
                normalizeJsonObject(view.topicFlow()),
                normalizedUpdatedAt(view.updatedAt()),
                ScopedFileListRepository.VISIBILITY_SHARED.equalsIgnoreCase(clean(view.visibility())) ? ScopedFileListRepository.VISIBILITY_SHARED : null);
    }

    private static boolean isShared(ViewDefinitionDto view) {
        // A null visibility is compared as "", so it counts as not shared.
        return ScopedFileListRepository.VISIBILITY_SHARED.equalsIgnoreCase(
                view.visibility() == null ? "" : view.visibility().trim());
    }

    private static ViewDefinitionDto withVisibility(ViewDefinitionDto view, String visibility) {
        return new ViewDefinitionDto(
                view.id(), view.name(), view.topicNames(),
                view.topicFiltersByName(), view.topicFilterPresetsByName(),
                view.topicMessageListViewsByName(), view.topicFlow(),
                view.updatedAt(), visibility);
    }

    private static List<ViewDefinitionDto> stripVisibility(List<ViewDefinitionDto> views) {
        var stripped = new ArrayList<ViewDefinitionDto>(views.size());
        for (var view : views) {
            stripped.add(withVisibility(view, null));
        }
        return stripped;
    }

    @Override
    protected String entityId(ViewDefinitionDto view) {
        return view.id();
    }

    @Override
    protected Comparator<ViewDefinitionDto> entityComparator() {
        return Comparator.comparingLong(ViewDefinitionDto::updatedAt).reversed()
                .thenComparing(view -> view.name().toLowerCase(Locale.ROOT))
                .thenComparing(ViewDefinitionDto::id);
    }

    private Map<String, List<ViewDefinitionDto>> loadAll(String dir) {
        // A blank directory is passed as null to select the flat layout. The supplier provides an
        // empty map when the file is absent. The result is copied into a fresh LinkedHashMap
        // because list and replace call put on it, and the copy keeps the connection order from
        // the file.
        var loaded = fileStore.read(dir == null || dir.isBlank() ? null : dir, FILE_NAME, FILE_TYPE, LinkedHashMap::new);
        return new LinkedHashMap<>(loaded);
    }

    private static String requiredConnectionName(String connectionName) {
        var clean = clean(connectionName);
        if (clean.isEmpty()) {
            throw new IllegalArgumentException("Missing required query parameter: connectionName");
        }
        return clean;
    }

    private static List<String> normalizeTopicNames(List<String> topicNames) {
        // Duplicate names collapse with exact, case-sensitive matching in first-seen order: ["a",
        // "a", "b"] becomes ["a", "b"].
        var normalized = new LinkedHashSet<String>();
        for (var topicName : topicNames == null ? List.<String>of() : topicNames) {
            var clean = clean(topicName);
            if (!clean.isEmpty()) {
                normalized.add(clean);
            }
        }
        return new ArrayList<>(normalized);
    }

    private static Map<String, String> normalizeStringMap(Map<String, String> values) {
        var normalized = new LinkedHashMap<String, String>();
        if (values == null) {
            return normalized;
        }
        for (var entry : values.entrySet()) {
            // Keys are cleaned and empty keys are skipped; later keys that clean to the same text
            // overwrite earlier ones.
            var key = clean(entry.getKey());
            if (!key.isEmpty()) {
                normalized.put(key, normalizedString(entry.getValue()));
            }
        }
        return normalized;
    }

    /**
     * Each topic's selection is rebuilt with only "name" and an optional "presetId", and any other
     * keys are discarded. Example: {"name": "recent", "presetId": "p1", "color": "red"} becomes
     * {"name": "recent", "presetId": "p1"}. Entries lacking a topic or a name are dropped.
     */
    private static Map<String, Map<String, String>> normalizeNestedStringMap(Map<String, Map<String, String>> values) {
        var normalized = new LinkedHashMap<String, Map<String, String>>();
        if (values == null) {
            return normalized;
        }
        for (var entry : values.entrySet()) {
            var topic = clean(entry.getKey());
            var rawSelection = entry.getValue();
            var name = clean(rawSelection == null ? null : rawSelection.get("name"));
            var presetId = clean(rawSelection == null ? null : rawSelection.get("presetId"));
            if (topic.isEmpty() || name.isEmpty()) {
                continue;
            }
            var selection = new LinkedHashMap<String, String>();
            selection.put("name", name);
            if (!presetId.isEmpty()) {
                selection.put("presetId", presetId);
            }
            normalized.put(topic, selection);
        }
        return normalized;
    }

    private static Map<String, Object> normalizeJsonObject(Map<String, Object> value) {
        // A shallow copy; a null flow becomes an empty map, so the stored value is never null.
        return value == null ? new LinkedHashMap<>() : new LinkedHashMap<>(value);
    }

}
