/*
 * Holds the cloud sync settings bound under the streamyard.cloud-sync prefix for either of two
 * providers. isConfigured tells whether the selected provider has every value it needs. Fields are
 * volatile, so a value set on one thread is seen by others, such as the scheduler reading the
 * interval.
 */
package com.calvilio.kafkastreamyard.api.cloudsync;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "streamyard.cloud-sync")
public class CloudSyncProperties {

    /**
     * These are the only provider ids. setProvider maps every other value to BUNNY_PROVIDER.
     */
    public static final String BUNNY_PROVIDER = "bunny";
    public static final String CLOUDFLARE_R2_PROVIDER = "cloudflare-r2";

    /**
     * Visibility is per field only. A reader can see some new and some old values while several
     * setters run one after another.
     */
    private volatile boolean enabled = false;
    private volatile String provider = BUNNY_PROVIDER;
    private volatile String storageBaseUrl = "https://storage.bunnycdn.com";
    private volatile String storageZone;
    private volatile String accessKey;
    private volatile String r2Endpoint;
    private volatile String r2Bucket;
    private volatile String r2AccessKeyId;
    private volatile String r2SecretAccessKey;
    private volatile String folder;
    /**
     * Defaults to 2 minutes. The scheduler treats anything below 1, including 0 or a negative
     * value, as 1.
     */
    private volatile long checkIntervalMinutes = 2L;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        // Null, an empty string or an unknown id such as "r2" all select BUNNY_PROVIDER, so the
        // field is never null.
        this.provider = CLOUDFLARE_R2_PROVIDER.equals(provider) ? CLOUDFLARE_R2_PROVIDER : BUNNY_PROVIDER;
    }

    public String getStorageBaseUrl() {
        return storageBaseUrl;
    }

    public void setStorageBaseUrl(String storageBaseUrl) {
        this.storageBaseUrl = storageBaseUrl;
    }

    public String getStorageZone() {
        return storageZone;
    }

    public void setStorageZone(String storageZone) {
        this.storageZone = storageZone;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getR2Endpoint() {
        return r2Endpoint;
    }

    public void setR2Endpoint(String r2Endpoint) {
        this.r2Endpoint = r2Endpoint;
    }

    public String getR2Bucket() {
        return r2Bucket;
    }

    public void setR2Bucket(String r2Bucket) {
        this.r2Bucket = r2Bucket;
    }

    public String getR2AccessKeyId() {
        return r2AccessKeyId;
    }

    public void setR2AccessKeyId(String r2AccessKeyId) {
        this.r2AccessKeyId = r2AccessKeyId;
    }

    public String getR2SecretAccessKey() {
        return r2SecretAccessKey;
    }

    public void setR2SecretAccessKey(String r2SecretAccessKey) {
        this.r2SecretAccessKey = r2SecretAccessKey;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public long getCheckIntervalMinutes() {
        return checkIntervalMinutes;
    }

    public void setCheckIntervalMinutes(long checkIntervalMinutes) {
        this.checkIntervalMinutes = checkIntervalMinutes;
    }

    /**
     * Only the selected provider's fields are checked. With CLOUDFLARE_R2_PROVIDER the storage
     * zone and access key may be empty, and the other way round. A value of only spaces counts as
     * missing.
     */
    public boolean isConfigured() {
        if (CLOUDFLARE_R2_PROVIDER.equals(provider)) {
            return !clean(r2Endpoint).isEmpty()
                    && !clean(r2Bucket).isEmpty()
                    && !clean(r2AccessKeyId).isEmpty()
                    && !clean(r2SecretAccessKey).isEmpty();
        }
        return !clean(storageZone).isEmpty()
                && !clean(accessKey).isEmpty()
                && !clean(storageBaseUrl).isEmpty();
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
