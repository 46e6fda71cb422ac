/*
 * Remote storage contract for listing a folder, downloading a file as bytes and uploading bytes.
 * RemoteObject describes one listed entry.
 */
package com.calvilio.kafkastreamyard.api.cloudsync;

import java.io.IOException;
import java.util.List;

public interface CloudStorageClient {
    List<RemoteObject> list(String folder) throws IOException, InterruptedException;
    byte[] get(String folder, String fileName) throws IOException, InterruptedException;
    void put(String folder, String fileName, byte[] content) throws IOException, InterruptedException;

    record RemoteObject(String fileName, String checksum, boolean directory) {}
}
