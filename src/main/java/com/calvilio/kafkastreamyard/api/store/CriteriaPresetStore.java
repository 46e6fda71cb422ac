/*
 * Keeps criteria presets in one JSON file and offers list, upsert, delete and pick counting, each
 * a synchronized load-modify-save of the whole list. A preset is matched by a canonical UUID id or
 * else by its trimmed name ignoring case, so saving under a taken name overwrites that preset.
 * After upsert and markPicked the list is ordered by most picks, then latest update, then name.
 * Each write returns the resulting list as DTOs.
 */
package com.calvilio.kafkastreamyard.api.store;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvilio.kafkastreamyard.api.dto.CriteriaPresetDto;
import com.calvilio.kafkastreamyard.api.dto.UpsertCriteriaPresetRequest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.springframework.stereotype.Component;

/** JSON list persistence for criteria presets. */
@Component
public class CriteriaPresetStore {
    private static final String FILE_NAME = "criteria-presets.json";
    /**
     * The anonymous subclass keeps the generic type List<StoredPreset> so Jackson can build the
     * nested class from the file.
     */
    private static final TypeReference<List<StoredPreset>> FILE_TYPE = new TypeReference<>() {
    };

    private final AtomicJsonFileStore fileStore;

    public CriteriaPresetStore(AtomicJsonFileStore fileStore) {
        this.fileStore = fileStore;
    }

    public synchronized List<CriteriaPresetDto> list() {
        return loadAll().stream().map(StoredPreset::toDto).toList();
    }

    public synchronized List<CriteriaPresetDto> upsert(UpsertCriteriaPresetRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("Missing request body");
        }
        if (request.name() == null || request.name().isBlank()) {
            throw new IllegalArgumentException("Missing required field: name");
        }

        List<StoredPreset> all = loadAll();
        String desiredName = request.name().trim();
        String desiredNameKey = desiredName.toLowerCase(Locale.ROOT);
        String requestId = request.id() == null ? "" : request.id().trim();
        // A missing or blank id means "match by name or create"; a non-blank id must be a
        // canonical UUID, or the call throws before anything is written.
        String id = requestId.isBlank() ? null : requireUuid(requestId);

        StoredPreset existingById = null;
        if (id != null) {
            for (StoredPreset p : all) {
                if (p == null) {
                    continue;
                }
                if (id.equals(p.id)) {
                    existingById = p;
                    break;
                }
            }
        }

        // Both sides are trimmed and lowercased, so a stored " Daily " matches a request named
        // "daily".
        StoredPreset existingByName = all.stream()
                .filter(Objects::nonNull)
                .filter(p -> p.name != null && p.name.trim().toLowerCase(Locale.ROOT).equals(desiredNameKey))
                .findFirst()
                .orElse(null);

        // Renaming one preset to a name another preset already holds is rejected. A valid but
        // unknown id with a taken name adopts the named preset's id, and an unknown id with a new
        // name creates a preset under that id.
        if (existingById != null) {
            if (existingByName != null && existingByName != existingById) {
                throw new IllegalArgumentException("Preset name already exists: " + desiredName);
            }
        } else if (existingByName != null) {
            // Same user-visible name means overwrite existing preset instead of failing.
            id = existingByName.id;
            existingById = existingByName;
        }

        if (id == null) {
            id = UUID.randomUUID().toString();
        }

        long now = System.currentTimeMillis();
        if (existingById == null) {
            StoredPreset created = new StoredPreset();
            created.id = id;
            created.name = desiredName;
            created.filter = request.filter() == null ? "" : request.filter();
            created.aiText = normalizeAiText(request.aiText());
            created.tags = normalizeTags(request.tags());
            // A new preset starts with no picks, so it sorts after every preset that has been
            // picked.
            created.pickCount = 0L;
            created.updatedAt = now;
            all.add(created);
        } else {
            // An overwrite keeps the id and pickCount and replaces only content and updatedAt.
            existingById.name = desiredName;
            existingById.filter = request.filter() == null ? "" : request.filter();
            existingById.aiText = normalizeAiText(request.aiText());
            existingById.tags = normalizeTags(request.tags());
            // Overwrite means "reset picker position" for this preset.
            existingById.updatedAt = now;
        }

        // Example: A with 2 picks, B with 0 picks updated at 200 and C with 0 picks updated at 100
        // sort as A, B, C; equal counts and times fall back to the lowercase name. Null entries
        // count as zero with an empty name.
        all.sort(Comparator
                .comparingLong((StoredPreset p) -> p == null ? 0L : p.pickCount)
                .reversed()
                .thenComparing(Comparator.comparingLong((StoredPreset p) -> p == null ? 0L : p.updatedAt).reversed())
                .thenComparing(p -> p == null || p.name == null ? "" : p.name.toLowerCase(Locale.ROOT)));

        saveAll(all);
        return all.stream().filter(Objects::nonNull).map(StoredPreset::toDto).toList();
    }

    public synchronized List<CriteriaPresetDto> delete(String id) {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("Missing required field: id");
        }
        List<StoredPreset> all = loadAll();
        // The given id is trimmed before matching; an unknown id removes nothing, but the file is
        // still rewritten.
        all.removeIf(p -> p != null && id.trim().equals(p.id));
        saveAll(all);
        return all.stream().filter(Objects::nonNull).map(StoredPreset::toDto).toList();
    }

    public synchronized List<CriteriaPresetDto> markPicked(String id) {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("Missing required field: id");
        }
        List<StoredPreset> all = loadAll();
        for (StoredPreset p : all) {
            if (p == null || !id.trim().equals(p.id)) {
                continue;
            }
            // Only the first preset with this id is bumped; a negative stored count restarts at 0,
            // so -5 becomes 1. An unknown id changes no count, but the list is still re-sorted and
            // saved.
            p.pickCount = Math.max(0L, p.pickCount) + 1L;
            break;
        }
        // Re-sorting lets a preset that gains picks move ahead of presets with fewer.
        all.sort(Comparator
                .comparingLong((StoredPreset p) -> p == null ? 0L : p.pickCount)
                .reversed()
                .thenComparing(Comparator.comparingLong((StoredPreset p) -> p == null ? 0L : p.updatedAt).reversed())
                .thenComparing(p -> p == null || p.name == null ? "" : p.name.toLowerCase(Locale.ROOT)));
        saveAll(all);
        return all.stream().filter(Objects::nonNull).map(StoredPreset::toDto).toList();
    }

    private List<StoredPreset> loadAll() {
        // The copy gives the methods a list they can add to, remove from and sort in place,
        // whatever list the read returns.
        return new ArrayList<>(fileStore.read(FILE_NAME, FILE_TYPE, ArrayList::new));
    }

    private void saveAll(List<StoredPreset> all) {
        fileStore.write(FILE_NAME, all == null ? List.of() : all);
    }

    /**
     * Same canonical-form check as requiredUuid in the normalizing repository, but this one always
     * throws on failure.
     */
    private static String requireUuid(String value) {
        try {
            UUID id = UUID.fromString(value);
            if (id.toString().equals(value)) {
                return value;
            }
        } catch (IllegalArgumentException ignored) {
        }
        throw new IllegalArgumentException("Invalid UUID: " + value);
    }

    /**
     * Text that is empty after trimming is stored as null rather than as an empty string.
     */
    private static String normalizeAiText(String aiText) {
        if (aiText == null) {
            return null;
        }
        String normalized = aiText.trim();
        return normalized.isEmpty() ? null : normalized;
    }

    /**
     * Drops blank tags and keeps the first spelling of each tag ignoring case; ["Kafka", " kafka
     * ", ""] yields ["Kafka"]. HashMap values come back in hash order, not input order.
     */
    private static List<String> normalizeTags(List<String> tags) {
        Map<String, String> seen = new HashMap<>();
        for (String t : tags == null ? List.<String>of() : tags) {
            String clean = (t == null ? "" : t).trim();
            if (clean.isBlank()) {
                continue;
            }
            String key = clean.toLowerCase(Locale.ROOT);
            if (!seen.containsKey(key)) {
                seen.put(key, clean);
            }
        }
        return new ArrayList<>(seen.values());
    }

    /**
     * The stored shape of a preset, with public mutable fields for Jackson; toDto maps a null tags
     * list to an empty one.
     */
    private static class StoredPreset {
        public String id;
        public String name;
        public String filter;
        public String aiText;
        public List<String> tags = new ArrayList<>();
        public long pickCount;
        public long updatedAt;

        public CriteriaPresetDto toDto() {
            return new CriteriaPresetDto(id, name, filter, aiText, tags == null ? List.of() : tags, pickCount, updatedAt);
        }
    }
}
