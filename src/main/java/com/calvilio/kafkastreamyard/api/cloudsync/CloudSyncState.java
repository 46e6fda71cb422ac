/*
 * Holds an immutable snapshot of the sync bookkeeping: a format version, a generation counter, the
 * names of changed datasets, this device's id, and a map from dataset name to the states of its
 * items. The compact constructor normalizes all five fields, so a record that is partly missing or
 * freshly deserialized still holds usable values. The with-methods build successors that keep the
 * version and device id and replace the rest. ItemState records checksums, envelope metadata and a
 * pending action per item, and clean() derives one from a CloudArtifactEnvelope.
 */
package com.calvilio.kafkastreamyard.api.cloudsync;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Durable local reconciliation state.
 */
public record CloudSyncState(
    int version,
    long generation,
    List<String> changedDatasets,
    UUID sourceDeviceId,
    Map<String, DatasetState> datasets
) {
    public static final int CURRENT_VERSION = 2;

    /**
     * A version of 0 or below becomes CURRENT_VERSION, and a negative generation is clamped, so -5
     * becomes 0. Null collections become empty immutable copies, and List.copyOf and Map.copyOf
     * throw on null elements, keys or values.
     */
    public CloudSyncState {
        version = version <= 0 ? CURRENT_VERSION : version;
        generation = Math.max(0L, generation);
        changedDatasets = changedDatasets == null ? List.of() : List.copyOf(changedDatasets);
        // A null id is replaced with a new random UUID on every construction, so two states built
        // with null ids get different device ids.
        sourceDeviceId = sourceDeviceId == null ? UUID.randomUUID() : sourceDeviceId;
        datasets = datasets == null ? Map.of() : Map.copyOf(datasets);
    }

    public static CloudSyncState empty() {
        return new CloudSyncState(CURRENT_VERSION, 0L, List.of(), UUID.randomUUID(), Map.of());
    }

    /**
     * nextDatasets must be non-null, because the LinkedHashMap constructor throws on null.
     */
    public CloudSyncState withDatasets(Map<String, DatasetState> nextDatasets) {
        return new CloudSyncState(
            version,
            generation,
            changedDatasets,
            sourceDeviceId,
            new LinkedHashMap<>(nextDatasets)
        );
    }

    /**
     * The constructor still clamps a negative nextGeneration to 0 and turns a null
     * nextChangedDatasets into an empty list.
     */
    public CloudSyncState withGeneration(
        long nextGeneration,
        List<String> nextChangedDatasets,
        Map<String, DatasetState> nextDatasets
    ) {
        return new CloudSyncState(
            version,
            nextGeneration,
            nextChangedDatasets,
            sourceDeviceId,
            new LinkedHashMap<>(nextDatasets)
        );
    }

    public enum PendingAction {
        NONE,
        UPLOAD,
        DOWNLOAD,
        CONFLICT_DOWNLOAD
    }

    public record DatasetState(Map<String, ItemState> items) {
        public DatasetState {
            items = items == null ? Map.of() : Map.copyOf(items);
        }

        public static DatasetState empty() {
            return new DatasetState(Map.of());
        }
    }

    public record ItemState(
        String localChecksum,
        String remoteChecksum,
        Instant createdAtUtc,
        Instant updatedAtUtc,
        UUID revision,
        UUID sourceDeviceId,
        boolean deleted,
        boolean dirty,
        PendingAction pending
    ) {
        /**
         * Only pending is normalized (null becomes NONE); the checksums, timestamps and ids may
         * stay null.
         */
        public ItemState {
            pending = pending == null ? PendingAction.NONE : pending;
        }

        /**
         * envelope must be non-null. dirty is false and pending is NONE, marking an item that
         * needs no sync work.
         */
        public static ItemState clean(String localChecksum, String remoteChecksum, CloudArtifactEnvelope envelope) {
            return new ItemState(
                localChecksum,
                remoteChecksum,
                envelope.createdAtUtc(),
                envelope.updatedAtUtc(),
                envelope.revision(),
                envelope.sourceDeviceId(),
                envelope.deleted(),
                false,
                PendingAction.NONE
            );
        }
    }
}
