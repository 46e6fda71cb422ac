/*
 * Reads and writes JSON values with Jackson in files under the configured working directory,
 * optionally inside a relative subdirectory. Both paths resolve their location through target,
 * which accepts only a single-component file name and a directory that does not climb above the
 * working directory after normalization. A write first serializes to a sibling ".tmp" file and
 * then moves it over the target, atomically where the file system allows. After a successful move,
 * the change listener is told the file name. Every public method is synchronized on the instance,
 * so reads and writes through one store do not interleave.
 */
package com.calvilio.kafkastreamyard.api.store;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvilio.kafkastreamyard.api.cloudsync.LocalDatasetChangeListener;
import com.calvilio.kafkastreamyard.api.config.StreamyardProperties;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AtomicJsonFileStore {

    private final ObjectMapper objectMapper;
    private final StreamyardProperties properties;
    /**
     * Receives only the bare file name, without the directory, after each completed write.
     */
    private final LocalDatasetChangeListener changeListener;

    /**
     * Supplies a listener that does nothing, for callers that construct the store by hand rather
     * than through Spring.
     */
    public AtomicJsonFileStore(ObjectMapper objectMapper, StreamyardProperties properties) {
        this(objectMapper, properties, fileName -> {
        });
    }

    @Autowired
    public AtomicJsonFileStore(
            ObjectMapper objectMapper,
            StreamyardProperties properties,
            LocalDatasetChangeListener changeListener) {
        this.objectMapper = objectMapper;
        this.properties = properties;
        this.changeListener = changeListener;
    }

    public synchronized <T> T read(String fileName, TypeReference<T> type, Supplier<T> emptyValue) {
        return read(null, fileName, type, emptyValue);
    }

    public synchronized <T> T read(
            String dir,
            String fileName,
            TypeReference<T> type,
            Supplier<T> emptyValue) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(emptyValue, "emptyValue");
        Path target = target(dir, fileName);
        try {
            // Creates the parent directory even when only reading, so a read has a filesystem side
            // effect and fails if the directory cannot be created.
            Files.createDirectories(target.getParent());
            // A missing file, blank content and a JSON null literal all yield a fresh emptyValue
            // result rather than null.
            if (!Files.exists(target)) return emptyValue.get();
            String json = Files.readString(target);
            if (json.isBlank()) return emptyValue.get();
            T value = objectMapper.readValue(json, type);
            return value == null ? emptyValue.get() : value;
        } catch (IOException e) {
            // Jackson parse errors are IOExceptions, so malformed JSON also surfaces here as
            // IllegalStateException.
            throw new IllegalStateException("Failed to read JSON file: " + target, e);
        }
    }

    public synchronized void write(String fileName, Object value) {
        write(null, fileName, value);
    }

    public synchronized void write(String dir, String fileName, Object value) {
        Path target = target(dir, fileName);
        // For "a.json" the temp file is "a.json.tmp" in the same directory, so the move is a
        // rename within one file system.
        Path temp = target.resolveSibling(target.getFileName() + ".tmp");
        IOException failure = null;
        try {
            Files.createDirectories(target.getParent());
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(temp.toFile(), value);
            try {
                Files.move(
                        temp,
                        target,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Falls back to a plain replacing move when atomic moves are unsupported; the
                // target is then not swapped in one step.
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            }
            // Runs only after the move succeeded; listener exceptions are swallowed so a
            // notification failure cannot report a completed write as failed.
            try {
                changeListener.localDatasetChanged(fileName);
            } catch (RuntimeException ignored) {
            }
        } catch (IOException e) {
            // Recorded so that a cleanup failure in finally is attached as suppressed instead of
            // masking this error.
            failure = e;
            throw new IllegalStateException("Failed to write JSON file: " + target, e);
        } finally {
            try {
                // After a successful move the temp file is already gone and this does nothing;
                // after a failure it removes the partial file.
                Files.deleteIfExists(temp);
            } catch (IOException cleanupFailure) {
                // When the write itself succeeded, a cleanup failure still throws, even though the
                // target was already replaced.
                if (failure == null) {
                    throw new IllegalStateException(
                            "Failed to clean up temporary JSON file: " + temp,
                            cleanupFailure);
                }
                failure.addSuppressed(cleanupFailure);
            }
        }
    }

    private Path target(String fileName) {
        return target(null, fileName);
    }

    /**
     * Examples: "presets.json" passes, while "a/b.json" (two names), "." and ".." are rejected;
     * dir "x/../y" normalizes to "y", "../y" is rejected, and "." normalizes to an empty path and
     * is rejected. A null or blank dir means the working directory itself.
     */
    private Path target(String dir, String fileName) {
        String cleanFileName = fileName == null ? "" : fileName.trim();
        if (cleanFileName.isEmpty()) {
            throw new IllegalArgumentException("A root JSON file name is required");
        }
        Path relativeFile = Path.of(cleanFileName);
        if (relativeFile.isAbsolute()
                || relativeFile.getNameCount() != 1
                || cleanFileName.equals(".")
                || cleanFileName.equals("..")) {
            throw new IllegalArgumentException("A root JSON file name is required");
        }
        Path base = properties.workingDir();
        if (dir != null && !dir.isBlank()) {
            Path relativeDir = Path.of(dir.trim()).normalize();
            if (relativeDir.isAbsolute()
                    || relativeDir.startsWith("..")
                    || relativeDir.toString().isBlank()) {
                throw new IllegalArgumentException("Invalid store directory: " + dir);
            }
            base = base.resolve(relativeDir);
        }
        return base.resolve(relativeFile);
    }
}
