/*
 * Routes every list, get and put call to one of two delegates, chosen by the provider setting. The
 * provider is read again on each call, so a changed setting takes effect on the next operation
 * without rebuilding this object.
 */
package com.calvilio.kafkastreamyard.api.cloudsync;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

public final class ProviderCloudStorageClient implements CloudStorageClient {

    private final CloudSyncProperties properties;
    private final CloudStorageClient bunnyClient;
    private final CloudStorageClient r2Client;

    public ProviderCloudStorageClient(
        CloudSyncProperties properties,
        CloudStorageClient bunnyClient,
        CloudStorageClient r2Client
    ) {
        this.properties = Objects.requireNonNull(properties, "properties");
        this.bunnyClient = Objects.requireNonNull(bunnyClient, "bunnyClient");
        this.r2Client = Objects.requireNonNull(r2Client, "r2Client");
    }

    @Override
    public List<RemoteObject> list(String folder) throws IOException, InterruptedException {
        return activeClient().list(folder);
    }

    @Override
    public byte[] get(String folder, String fileName) throws IOException, InterruptedException {
        return activeClient().get(folder, fileName);
    }

    @Override
    public void put(String folder, String fileName, byte[] json) throws IOException, InterruptedException {
        activeClient().put(folder, fileName, json);
    }

    /**
     * The comparison is exact and case-sensitive: only "cloudflare-r2" selects R2, and any other
     * value, including null or "Cloudflare-R2", selects the Bunny client.
     */
    private CloudStorageClient activeClient() {
        return "cloudflare-r2".equals(properties.getProvider()) ? r2Client : bunnyClient;
    }
}
