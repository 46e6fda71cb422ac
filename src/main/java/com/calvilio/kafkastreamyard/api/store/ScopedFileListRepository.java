package com.calvilio.kafkastreamyard.api.store;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * File-based repository base for an object list stored as a JSON array.
 *
 * <p>When the deployment is {@linkplain ObjectScopeService#isScoped() partitioned},
 * writes are split between the caller's private list and the shared list, while reads
 * <em>merge</em> shared + private, with shared taking precedence on conflict.
 * Each merged row reports its visibility.
 */
public abstract class ScopedFileListRepository<T> extends AbstractNormalizingRepository<T> {

    /** Wire value emitted on entities that are personal to the caller. */
    public static final String VISIBILITY_PRIVATE = "PRIVATE";
    /** Wire value emitted on entities from the shared store. */
    public static final String VISIBILITY_SHARED = "SHARED";

    private final AtomicJsonFileStore fileStore;
    private final ObjectScopeService scope;
    private final String fileName;
    private final TypeReference<List<T>> listType;
    private final boolean shareable;

    /**
     * @param shareable whether this object type has a shared store; when
     *                  {@code false} all entities stay in the user's private
     *                  dir and the shared dir is never touched.
     */
    protected ScopedFileListRepository(AtomicJsonFileStore fileStore,
                                       ObjectScopeService scope,
                                       String fileName,
                                       TypeReference<List<T>> listType,
                                       boolean shareable) {
        this.fileStore = fileStore;
        this.scope = scope;
        this.fileName = fileName;
        this.listType = listType;
        this.shareable = shareable;
    }

    /**
     * Reads the object list: private only when not scoped, or the merged
     * shared + private feed when partitioned.
     */
    public final synchronized List<T> list() {
        // Read even when not scoped. privateDir() is then "", which is the flat layout.
        var privateItems = readList(scope.privateDir());
        if (!scope.isScoped() || !shareable) {
            // Not scoped or no shared store: private list only.
            return privateItems;
        }
        var sharedItems = readList(scope.sharedDir());
        // With no shared rows, private rows are returned as read and are not tagged PRIVATE.
        if (sharedItems.isEmpty()) {
            return privateItems;
        }
        // Shared rows first; private rows with an id already shared are skipped.
        var sharedIds = new LinkedHashSet<String>();
        var merged = new ArrayList<T>(sharedItems.size() + privateItems.size());
        for (var item : sharedItems) {
            sharedIds.add(entityId(item));
            merged.add(withVisibility(item, VISIBILITY_SHARED));
        }
        for (var item : privateItems) {
            if (sharedIds.contains(entityId(item))) {
                continue;
            }
            merged.add(withVisibility(item, VISIBILITY_PRIVATE));
        }
        // Sorting happens only here. The other return paths keep the order from normalizeEntities.
        return merged.stream().sorted(entityComparator()).toList();
    }

    /**
     * Replaces the object list: the whole list when not scoped, or the
     * caller's personal list (private) when partitioned — rows flagged
     * {@link #VISIBILITY_SHARED} route to the shared store instead when shareable.
     * Returns the normalized list that was written.
     */
    public final synchronized List<T> replace(List<T> entities) {
        // Normalizing with rejectInvalid true runs first, so a rejected entity throws before any
        // file is written.
        var normalized = normalizeEntities(entities, true);
        if (!scope.isScoped()) {
            // When not scoped, SHARED flags are stripped and every row goes to the one flat file.
            fileStore.write(fileName, stripVisibility(normalized));
            return normalized;
        }
        var privateItems = new ArrayList<T>();
        var sharedItems = new ArrayList<T>();
        for (var entity : normalized) {
            (shareable && isShared(entity) ? sharedItems : privateItems).add(entity);
        }
        // The private list is written before the shared one. Both files are replaced whole: the
        // shared list becomes exactly the SHARED rows of this call.
        fileStore.write(scope.privateDir(), fileName, stripVisibility(privateItems));
        if (shareable) {
            // Only shareable types keep a shared store.
            fileStore.write(scope.sharedDir(), fileName, stripVisibility(sharedItems));
        }
        return normalized;
    }

    private List<T> readList(String dir) {
        // A missing file reads as an empty list. Stored rows are normalized leniently, without
        // throwing.
        return normalizeEntities(fileStore.read(dir, fileName, listType, ArrayList::new), false);
    }

    /** The on-disk form never carries visibility; clear it before persisting. */
    private List<T> stripVisibility(List<T> entities) {
        var stripped = new ArrayList<T>(entities.size());
        for (var entity : entities) {
            stripped.add(withVisibility(entity, null));
        }
        return stripped;
    }

    private boolean isShared(T entity) {
        // Compares ignoring case. A null visibility counts as not shared.
        return VISIBILITY_SHARED.equalsIgnoreCase(entityVisibility(entity));
    }

    /** Reads the raw (non-normalized) visibility the entity currently carries. */
    protected abstract String entityVisibility(T entity);

    /** Returns a copy of the entity with its visibility set (null to clear it). */
    protected abstract T withVisibility(T entity, String visibility);

    /**
     * Normalizes a raw visibility value to {@link #VISIBILITY_SHARED},
     * or {@code null} for anything else.
     */
    protected static String normalizeVisibility(String visibility) {
        return VISIBILITY_SHARED.equalsIgnoreCase(clean(visibility)) ? VISIBILITY_SHARED : null;
    }

}
