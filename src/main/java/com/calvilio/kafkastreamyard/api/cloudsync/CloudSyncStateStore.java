/*
 * Persists CloudSyncState as pretty-printed JSON in one fixed file inside the working directory.
 * load() returns an empty state when the file is missing, is not valid JSON, is not an object,
 * carries an older version, or does not map onto the record. A newer version instead fails with an
 * IOException rather than being treated as empty. save() writes to a sibling temp file and then
 * moves it over the target, atomically where the file system allows. Both methods are synchronized
 * on the instance, so calls through one store do not interleave; separate instances or processes
 * are not coordinated.
 */
package com.calvilio.kafkastreamyard.api.cloudsync;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvilio.kafkastreamyard.api.config.StreamyardProperties;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public final class CloudSyncStateStore {
    public static final String STATE_FILE_NAME = "cloud-sync-state.json";

    private final ObjectMapper objectMapper;
    private final Path workingDir;

    /**
     * Spring constructor; it takes the directory from StreamyardProperties.workingDir().
     */
    @Autowired
    public CloudSyncStateStore(ObjectMapper objectMapper, StreamyardProperties streamyardProperties) {
        this(objectMapper, streamyardProperties.workingDir());
    }

    /**
     * Package-private constructor that receives the directory directly; both arguments must be
     * non-null.
     */
    CloudSyncStateStore(ObjectMapper objectMapper, Path workingDir) {
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper");
        this.workingDir = Objects.requireNonNull(workingDir, "workingDir");
    }

    /**
     * Each empty fallback comes from CloudSyncState.empty(), which draws a new random device id.
     * I/O errors other than JSON parse errors propagate from readTree.
     */
    public synchronized CloudSyncState load() throws IOException {
        Path target = workingDir.resolve(STATE_FILE_NAME);
        if (!Files.exists(target)) {
            return CloudSyncState.empty();
        }

        JsonNode root;
        try {
            root = objectMapper.readTree(target.toFile());
        } catch (JsonProcessingException error) {
            return CloudSyncState.empty();
        }
        if (root == null || !root.isObject()) {
            return CloudSyncState.empty();
        }

        // A missing version reads as 0, which falls into the older-version branch. For example,
        // {"version":1} yields an empty state and {"version":3} throws.
        int version = root.path("version").asInt(0);
        if (version > CloudSyncState.CURRENT_VERSION) {
            throw new IOException("Cloud sync state version " + version + " is not supported");
        }
        if (version < CloudSyncState.CURRENT_VERSION) {
            return CloudSyncState.empty();
        }

        // A parse that fails after the version check, for example because a field has the wrong
        // type, also yields an empty state rather than an error.
        try {
            return objectMapper.treeToValue(root, CloudSyncState.class);
        } catch (JsonProcessingException error) {
            return CloudSyncState.empty();
        }
    }

    /**
     * The directory is created first, so the first save works on a fresh install. The temp file
     * name is fixed, so only the synchronized modifier keeps two saves from writing it at once.
     */
    public synchronized void save(CloudSyncState state) throws IOException {
        Objects.requireNonNull(state, "state");
        Files.createDirectories(workingDir);
        Path target = workingDir.resolve(STATE_FILE_NAME);
        Path temp = workingDir.resolve(STATE_FILE_NAME + ".tmp");
        // failure remembers the main error so the finally block can attach a cleanup error to it
        // as suppressed instead of replacing it.
        IOException failure = null;
        try {
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(temp.toFile(), state);
            moveReplacing(temp, target);
        } catch (IOException error) {
            failure = error;
            throw error;
        } finally {
            try {
                // After a successful move the temp file is gone, so this is a no-op; after a
                // failed write it removes the partial file. A cleanup error that follows a
                // successful move is thrown.
                Files.deleteIfExists(temp);
            } catch (IOException cleanupFailure) {
                if (failure == null) {
                    throw cleanupFailure;
                }
                failure.addSuppressed(cleanupFailure);
            }
        }
    }

    /**
     * Tries ATOMIC_MOVE first and, if the file system rejects it, falls back to a plain move that
     * replaces the target.
     */
    private static void moveReplacing(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException error) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
