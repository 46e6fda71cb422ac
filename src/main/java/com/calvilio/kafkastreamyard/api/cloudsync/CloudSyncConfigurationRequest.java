/*
 * Request body for the configure endpoint, carrying the same settings as CloudSyncProperties,
 * including provider credentials and the check interval.
 */
package com.calvilio.kafkastreamyard.api.cloudsync;

public record CloudSyncConfigurationRequest(
        boolean enabled,
        String provider,
        String storageBaseUrl,
        String storageZone,
        String accessKey,
        String r2Endpoint,
        String r2Bucket,
        String r2AccessKeyId,
        String r2SecretAccessKey,
        String folder,
        long checkIntervalMinutes
) {}
