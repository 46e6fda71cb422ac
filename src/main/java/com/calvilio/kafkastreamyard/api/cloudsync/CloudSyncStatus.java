/*
 * Reports sync status: enabled and configured flags, a state label, the generation, check and
 * success times, pending and changed names, a message, and a FileStatus per file with its
 * checksums, dirty flag, pending action and error. The record does no validation or copying.
 */
package com.calvilio.kafkastreamyard.api.cloudsync;

import java.time.Instant;
import java.util.List;
import java.util.Map;

public record CloudSyncStatus(
    boolean enabled,
    boolean configured,
    String state,
    long generation,
    Instant lastCheckAt,
    Instant lastSuccessAt,
    List<String> pendingFiles,
    List<String> changedDataSets,
    String message,
    Map<String, FileStatus> files
) {
    public record FileStatus(
        String dataset,
        String localChecksum,
        String remoteChecksum,
        boolean dirty,
        CloudSyncState.PendingAction pending,
        String error
    ) {}
}
