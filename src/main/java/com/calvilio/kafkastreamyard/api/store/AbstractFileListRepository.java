/*
 * Reads and writes one named JSON file that holds a list of entities, passing each list through
 * the normalization of AbstractNormalizingRepository. Reads drop bad or repeated entries without
 * complaint, while replace rejects them.
 */
package com.calvilio.kafkastreamyard.api.store;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.List;

/** Shared JSON-file persistence for small local resource lists. */
abstract class AbstractFileListRepository<T> extends AbstractNormalizingRepository<T> {
    private final AtomicJsonFileStore fileStore;
    private final String fileName;
    private final TypeReference<List<T>> listType;

    protected AbstractFileListRepository(AtomicJsonFileStore fileStore, String fileName, TypeReference<List<T>> listType) {
        this.fileStore = fileStore;
        this.fileName = fileName;
        this.listType = listType;
    }

    /**
     * Both methods are synchronized on this instance, so a list call cannot run in the middle of a
     * replace on the same repository.
     */
    public final synchronized List<T> list() {
        return normalizeEntities(fileStore.read(fileName, listType, ArrayList::new), false);
    }

    /**
     * Strict normalization runs first, so an invalid or duplicate entry throws before the file is
     * written; the sorted list that was stored is returned.
     */
    public final synchronized List<T> replace(List<T> entities) {
        List<T> normalized = normalizeEntities(entities, true);
        fileStore.write(fileName, normalized);
        return normalized;
    }
}
