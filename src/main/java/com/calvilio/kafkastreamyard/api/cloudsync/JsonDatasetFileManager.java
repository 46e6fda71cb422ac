/*
 * Reads, checksums, validates and replaces JSON files that sit directly in the working directory.
 * Each file-name lookup goes through path(), which accepts only a bare name, so a name such as
 * a/b.json is rejected. Content must be exactly one JSON value before it is returned or written.
 * Checksums are lowercase hex SHA-256 of the raw bytes, so whitespace or formatting changes alter
 * them. replaceAtomicallyWithBackup writes a uniquely named temp file, copies any existing target
 * into a timestamped backup folder, and then moves the temp file into place.
 */
package com.calvilio.kafkastreamyard.api.cloudsync;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvilio.kafkastreamyard.api.config.StreamyardProperties;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.Objects;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public final class JsonDatasetFileManager {
    /**
     * Folder names are fixed-width UTC digits down to milliseconds, so they sort chronologically
     * as strings.
     */
    private static final DateTimeFormatter BACKUP_TIMESTAMP = DateTimeFormatter
        .ofPattern("uuuuMMdd-HHmmss-SSS")
        .withZone(ZoneOffset.UTC);

    private final ObjectMapper objectMapper;
    private final Path workingDir;
    /**
     * The clock only drives backup timestamps; the Spring constructor supplies the system UTC
     * clock.
     */
    private final Clock clock;

    @Autowired
    public JsonDatasetFileManager(ObjectMapper objectMapper, StreamyardProperties properties) {
        this(objectMapper, properties.workingDir(), Clock.systemUTC());
    }

    JsonDatasetFileManager(ObjectMapper objectMapper, Path workingDir, Clock clock) {
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper");
        this.workingDir = Objects.requireNonNull(workingDir, "workingDir");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /**
     * Throws IllegalArgumentException for a name that is not bare. The path is returned whether or
     * not the file exists.
     */
    public Path path(String fileName) {
        validateFileName(fileName);
        return workingDir.resolve(fileName);
    }

    /**
     * Returns null when the file is absent. No JSON validation happens here, so a malformed file
     * still gets a checksum.
     */
    public String checksum(String fileName) throws IOException {
        Path path = path(fileName);
        return Files.exists(path) ? sha256(Files.readAllBytes(path)) : null;
    }

    /**
     * Unlike readTree, a missing file is not tolerated: Files.readAllBytes throws.
     */
    public byte[] readValidated(String fileName) throws IOException {
        byte[] bytes = Files.readAllBytes(path(fileName));
        validateJson(bytes, fileName);
        return bytes;
    }

    /**
     * Returns null when the file is absent. The bytes are parsed twice, once to validate them and
     * once to build the returned tree.
     */
    public JsonNode readTree(String fileName) throws IOException {
        Path target = path(fileName);
        if (!Files.exists(target)) {
            return null;
        }
        byte[] bytes = Files.readAllBytes(target);
        validateJson(bytes, fileName);
        return objectMapper.readTree(bytes);
    }

    /**
     * Does no validation. Because the output is pretty-printed, its checksum differs from that of
     * a compact encoding of the same tree.
     */
    public byte[] serialize(JsonNode value) throws IOException {
        return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(value);
    }

    /**
     * sourceName appears only in the error message and is not checked by path().
     */
    public String validateAndChecksum(byte[] bytes, String sourceName) throws IOException {
        validateJson(bytes, sourceName);
        return sha256(bytes);
    }

    /**
     * Validation runs before any disk write, so invalid content never reaches the temp file.
     * Returns the backup path, or null when no previous file existed.
     */
    public Path replaceAtomicallyWithBackup(String fileName, byte[] bytes) throws IOException {
        validateJson(bytes, fileName);
        Files.createDirectories(workingDir);
        Path target = path(fileName);
        // The random UUID keeps concurrent replacements of the same file from sharing a temp file.
        Path temp = workingDir.resolve("." + fileName + ".cloud-sync-" + UUID.randomUUID() + ".tmp");
        Path backup = null;
        IOException failure = null;
        try {
            Files.write(temp, bytes);
            if (Files.exists(target)) {
                Path backupRoot = workingDir.resolve("cloud-sync-backups");
                String timestamp = BACKUP_TIMESTAMP.format(clock.instant());
                Path backupDir = backupRoot.resolve(timestamp);
                // If the timestamp folder already holds a backup of this file, for example from a
                // second replace in the same millisecond, the loop tries <timestamp>-1, then
                // <timestamp>-2, and so on until it finds a free slot.
                for (int collision = 1; Files.exists(backupDir.resolve(fileName)); collision++) {
                    backupDir = backupRoot.resolve(timestamp + "-" + collision);
                }
                Files.createDirectories(backupDir);
                backup = backupDir.resolve(fileName);
                // Files.copy here does not overwrite, so it relies on the loop having picked a
                // folder without this file; otherwise it throws FileAlreadyExistsException.
                Files.copy(target, backup);
            }
            // The backup is taken before the move, so if the move fails the target keeps its old
            // content and the backup remains.
            moveReplacing(temp, target);
            return backup;
        } catch (IOException error) {
            failure = error;
            throw error;
        } finally {
            try {
                // Removes a leftover temp file after a failure. A cleanup error is thrown alone
                // only when nothing else failed; otherwise it is attached as suppressed.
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
     * HexFormat.of() gives 64 lowercase hex characters. The method is package-private so
     * R2CloudStorageClient can tag uploads with the same checksum.
     */
    static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 is not available", error);
        }
    }

    /**
     * Null or empty bytes are rejected first. Syntax errors surface as JsonProcessingException,
     * which is an IOException. A null value, as with whitespace-only input, is rejected, and a
     * further token after the first value, as in "{} {}", is rejected too.
     */
    private void validateJson(byte[] bytes, String sourceName) throws IOException {
        if (bytes == null || bytes.length == 0) {
            throw new IOException("Invalid JSON in " + sourceName);
        }
        try (JsonParser parser = objectMapper.getFactory().createParser(bytes)) {
            JsonNode value = objectMapper.readTree(parser);
            if (value == null || parser.nextToken() != null) {
                throw new IOException("Invalid JSON in " + sourceName);
            }
        }
    }

    /**
     * A name with any directory part fails the getFileName comparison; for example, "data/x.json"
     * yields "x.json" and is rejected. Path.of may also throw InvalidPathException for characters
     * the platform disallows.
     */
    private static void validateFileName(String fileName) {
        if (fileName == null
            || fileName.isBlank()
            || !Path.of(fileName).getFileName().toString().equals(fileName)
            || fileName.equals(".")
            || fileName.equals("..")) {
            throw new IllegalArgumentException("A root file name is required");
        }
    }

    /**
     * Same atomic-first move as the state store: ATOMIC_MOVE is tried first, with a plain
     * replacing move as the fallback.
     */
    private static void moveReplacing(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException error) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
