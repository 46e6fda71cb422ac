package com.calvilio.kafkastreamyard.api.cloudsync;

/**
 * Receives notifications about local dataset changes.
 */
public interface LocalDatasetChangeListener {
    /**
     * fileName is the bare name of the JSON file whose local copy changed.
     */
    void localDatasetChanged(String fileName);
}
