/*
 * Normalizes a list of entities one at a time, drops or rejects bad entries, removes repeated ids
 * and sorts what remains. Subclasses supply the per-entity rule, the id and the ordering. The
 * rejectInvalid flag picks the mode in every method: true throws IllegalArgumentException on the
 * first bad input, and false turns bad input into null or a skipped entry.
 */
package com.calvilio.kafkastreamyard.api.store;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Shared normalization behavior for file-backed application resources. */
abstract class AbstractNormalizingRepository<T> {
    /**
     * In lenient mode a null list becomes an empty list. The first entity with a given id wins,
     * and later ones are skipped or, in strict mode, throw; for example, ids a, b, a give a, b.
     */
    protected final List<T> normalizeEntities(List<T> entities, boolean rejectInvalid) {
        if (entities == null) {
            if (rejectInvalid) {
                throw new IllegalArgumentException("Missing request body");
            }
            return List.of();
        }
        List<T> normalized = new ArrayList<>();
        Set<String> seenIds = new LinkedHashSet<>();
        for (T entity : entities) {
            T next = normalizeEntity(entity, rejectInvalid);
            // A null from normalizeEntity means the entity was invalid in lenient mode, so it is
            // left out instead of failing the whole list.
            if (next == null) {
                continue;
            }
            String id = entityId(next);
            if (!seenIds.add(id)) {
                if (rejectInvalid) {
                    throw new IllegalArgumentException("Duplicate id: " + id);
                }
                continue;
            }
            normalized.add(next);
        }
        // toList yields an unmodifiable list, so callers must copy it before changing it.
        return normalized.stream().sorted(entityComparator()).toList();
    }

    protected abstract T normalizeEntity(T entity, boolean rejectInvalid);

    protected abstract String entityId(T entity);

    protected abstract Comparator<T> entityComparator();

    protected static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    protected static String normalizedString(String value) {
        // Unlike clean, keeps surrounding whitespace and only maps null to an empty string.
        return value == null ? "" : value;
    }

    protected static String required(String value, String field, boolean rejectInvalid) {
        String clean = clean(value);
        if (clean.isEmpty()) {
            if (rejectInvalid) {
                throw new IllegalArgumentException("Missing required field: " + field);
            }
            return null;
        }
        return clean;
    }

    protected static String requiredUuid(String value, boolean rejectInvalid) {
        String id = required(value, "id", rejectInvalid);
        if (id == null) {
            return null;
        }
        try {
            UUID parsed = UUID.fromString(id);
            // Only the canonical lowercase hyphenated form passes; an id that parses but prints
            // differently, such as an uppercase one, is treated as invalid.
            if (parsed.toString().equals(id)) {
                return id;
            }
        } catch (IllegalArgumentException ignored) {
            // Fall through to the invalid-UUID handling below.
        }
        if (rejectInvalid) {
            throw new IllegalArgumentException("Invalid UUID: " + id);
        }
        return null;
    }

    protected static String limitedName(String value, int maxLength, boolean rejectInvalid) {
        String name = required(value, "name", rejectInvalid);
        if (name == null) {
            return null;
        }
        // Truncates the trimmed name to at most maxLength chars; with maxLength 3, "  abcd "
        // becomes "abc".
        return name.substring(0, Math.min(name.length(), maxLength));
    }

    protected static long normalizedUpdatedAt(long updatedAt) {
        return Math.max(0L, updatedAt);
    }
}
