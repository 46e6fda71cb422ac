/*
 * Keeps recent filter queries in filter-history.json, keyed by scope ("topic" or "view-session"),
 * connection name and target name, on top of ScopedFileListRepository, whose list and replace it
 * calls. list narrows the full list to one key and caps it at 50 entries. replace rewrites one
 * key's slice from an ordered query list while copying entries of other keys unchanged. Entry ids
 * are name-based UUIDs computed from the four key fields, so the same query under the same key
 * always gets the same id, both on replace and when stored entries are normalized.
 */
package com.calvilio.kafkastreamyard.api.store;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvilio.kafkastreamyard.api.dto.FilterHistoryEntryDto;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class FileFilterHistoryRepository
        extends ScopedFileListRepository<FilterHistoryEntryDto>
        implements FilterHistoryRepository {

    /**
     * Caps both the queries accepted by replace and the entries returned by list for one key.
     */
    private static final int MAX_ITEMS = 50;

    public FileFilterHistoryRepository(AtomicJsonFileStore fileStore, ObjectScopeService scope) {
        super(fileStore, scope, "filter-history.json", new TypeReference<List<FilterHistoryEntryDto>>() {}, false);
    }

    /**
     * Keeps the first 50 matching entries in the order super.list returns them; arguments are
     * trimmed, and the scope is lowercased, so "Topic " matches "topic".
     */
    @Override
    public synchronized List<FilterHistoryEntryDto> list(
            String rawScope, String rawConnectionName, String rawTargetName) {
        String scope = requiredScope(rawScope);
        String connectionName = requiredValue(rawConnectionName, "connectionName");
        String targetName = requiredValue(rawTargetName, "targetName");
        return super.list()
                .stream()
                .filter(entry ->
                        entry.scope().equals(scope)
                                && entry.connectionName().equals(connectionName)
                                && entry.targetName().equals(targetName))
                .limit(MAX_ITEMS)
                .toList();
    }

    @Override
    public synchronized List<FilterHistoryEntryDto> replace(
            String rawScope,
            String rawConnectionName,
            String rawTargetName,
            List<String> queries) {
        String scope = requiredScope(rawScope);
        String connectionName = requiredValue(rawConnectionName, "connectionName");
        String targetName = requiredValue(rawTargetName, "targetName");
        // The insertion-ordered set drops blank queries and later duplicates, keeping first
        // positions. It stops once 50 distinct queries are collected.
        Set<String> normalizedQueries = new LinkedHashSet<>();
        for (String query : queries == null ? List.<String>of() : queries) {
            String normalized = query == null ? "" : query.trim();
            if (!normalized.isEmpty()) normalizedQueries.add(normalized);
            if (normalizedQueries.size() >= MAX_ITEMS) break;
        }
        // The current slice is read before rewriting so that existing timestamps can be reused and
        // a change of the first query can be detected.
        List<FilterHistoryEntryDto> currentScope =
                list(scope, connectionName, targetName);
        Map<String, FilterHistoryEntryDto> existingByQuery =
                new LinkedHashMap<>();
        currentScope.forEach(entry -> existingByQuery.put(entry.query(), entry));
        String currentFirstQuery = currentScope.isEmpty() ? null : currentScope.getFirst().query();
        List<FilterHistoryEntryDto> next = new ArrayList<>();
        // Copies every entry belonging to another key; this key's old entries are dropped and
        // rebuilt below.
        for (FilterHistoryEntryDto entry : super.list()) {
            if (entry.scope().equals(scope)
                    && entry.connectionName().equals(connectionName)
                    && entry.targetName().equals(targetName)) {
                continue;
            }
            next.add(entry);
        }
        // New queries get now minus their position: with now=1000 and three new queries [a,b,c],
        // the stamps are 1000, 999 and 998, so earlier input sorts newer. An existing query keeps
        // its stamp unless it moves into first place from elsewhere, in which case it gets now.
        long now = System.currentTimeMillis();
        int index = 0;
        for (String query : normalizedQueries) {
            FilterHistoryEntryDto existing = existingByQuery.get(query);
            long updatedAt;
            if (existing == null) {
                updatedAt = Math.max(0L, now - index);
            } else if (index == 0 && !query.equals(currentFirstQuery)) {
                updatedAt = now;
            } else {
                updatedAt = existing.updatedAt();
            }
            next.add(new FilterHistoryEntryDto(
                    deterministicId(scope, connectionName, targetName, query),
                    scope,
                    connectionName,
                    targetName,
                    query,
                    updatedAt));
            index++;
        }
        // Returns a fresh read rather than next, so the result reflects whatever the base class
        // does on save and load.
        super.replace(next);
        return list(scope, connectionName, targetName);
    }

    /**
     * With rejectInvalid, bad input throws; otherwise the entry is dropped by returning null. The
     * stored id is ignored and recomputed from the normalized key fields.
     */
    @Override
    protected FilterHistoryEntryDto normalizeEntity(
            FilterHistoryEntryDto entry, boolean rejectInvalid) {
        if (entry == null) {
            if (rejectInvalid) throw new IllegalArgumentException("Filter history entry cannot be null");
            return null;
        }
        String scope;
        try {
            scope = requiredScope(entry.scope());
        } catch (IllegalArgumentException error) {
            if (rejectInvalid) throw error;
            return null;
        }
        String connectionName = required(entry.connectionName(), "connectionName", rejectInvalid);
        String targetName = required(entry.targetName(), "targetName", rejectInvalid);
        String query = required(entry.query(), "query", rejectInvalid);
        if (connectionName == null || targetName == null || query == null) return null;
        return new FilterHistoryEntryDto(
                deterministicId(scope, connectionName, targetName, query),
                scope,
                connectionName,
                targetName,
                query,
                normalizedUpdatedAt(entry.updatedAt()));
    }

    /**
     * History has no visibility field, so every entry reports PRIVATE and withVisibility returns
     * the entry unchanged.
     */
    @Override
    protected String entityVisibility(FilterHistoryEntryDto entry) {
        return "PRIVATE";
    }

    @Override
    protected FilterHistoryEntryDto withVisibility(FilterHistoryEntryDto entry, String visibility) {
        return entry;
    }

    @Override
    protected String entityId(FilterHistoryEntryDto entry) {
        return entry.id();
    }

    @Override
    protected Comparator<FilterHistoryEntryDto> entityComparator() {
        // Orders by updatedAt descending, then by lowercased query, then by id, giving a total
        // order for equal timestamps.
        return Comparator.comparingLong(FilterHistoryEntryDto::updatedAt)
                .reversed()
                .thenComparing(entry -> entry.query().toLowerCase(Locale.ROOT))
                .thenComparing(FilterHistoryEntryDto::id);
    }

    private static String requiredScope(String raw) {
        String scope = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if (!scope.equals("topic") && !scope.equals("view-session")) {
            throw new IllegalArgumentException("scope must be topic or view-session");
        }
        return scope;
    }

    private static String requiredValue(String raw, String field) {
        String value = raw == null ? "" : raw.trim();
        if (value.isEmpty()) throw new IllegalArgumentException(field + " is required");
        return value;
    }

    /**
     * Newline separators keep ("a","bc") and ("ab","c") distinct; nameUUIDFromBytes produces an
     * MD5-based version 3 UUID.
     */
    private static String deterministicId(
            String scope, String connectionName, String targetName, String query) {
        String identity = scope + '\n' + connectionName + '\n' + targetName + '\n' + query;
        return UUID.nameUUIDFromBytes(identity.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
