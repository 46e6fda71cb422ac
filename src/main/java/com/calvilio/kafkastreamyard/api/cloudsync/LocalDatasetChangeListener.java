package com.calvilio.kafkastreamyard.api.cloudsync;

/**
 * Receives notifications about local dataset changes.
 */
public interface LocalDatasetChangeListener {
    /**
     * dataset names the dataset whose local copy changed.
     */
    void localDatasetChanged(String dataset);
}
