/*
 * Keeps, for each key identity, only the newest non-tombstone record, in an insertion-ordered map.
 * update is called once per consumed record, and records() returns a copy of the survivors in
 * order.
 */
package com.calvilio.kafkastreamyard.api.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Compacted view of a bounded scan: the last record of each key wins and a tombstone removes the
 * key. Records come back in the order their latest version was seen, as in a compacted log.
 * Records with a null key share one entry. Used by a single consumer thread, so not thread-safe.
 */
final class LatestValueAccumulator {

    private final Map<String, LatestStreamRecord> latestByKey = new LinkedHashMap<>();

    void update(String keyIdentity, boolean tombstone, LatestStreamRecord record) {
        // Remove first so that a re-written key moves to the position of its newest record.
        latestByKey.remove(keyIdentity);
        // A tombstone for a key not yet seen leaves the map unchanged.
        if (!tombstone) {
            latestByKey.put(keyIdentity, record);
        }
    }

    List<LatestStreamRecord> records() {
        // A fresh list, so later updates do not change what a caller already holds.
        return new ArrayList<>(latestByKey.values());
    }
}
