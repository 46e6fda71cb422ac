/*
 * Keeps a list of Kafka connection settings as a pretty-printed JSON array in connections.json
 * under the configured working directory. Reads go through loadStrict, which creates the directory
 * and an empty file on first use and drops null entries; load wraps it and hides every failure.
 * Each write path (upsert, replaceAll, deleteByName, saveAll) holds writeLock, copies the current
 * file into the backups folder, writes a temporary sibling and then moves it over the original, so
 * the file is replaced only after the new content is fully written. The backups folder keeps only
 * the ten newest copies, which listBackupFiles and loadBackup expose by plain file name.
 */
package com.calvilio.kafkastreamyard.api.kafka.store;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvilio.kafkastreamyard.api.config.StreamyardProperties;
import com.calvilio.kafkastreamyard.api.kafka.dto.ConnectionDetails;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;

/**
 * As a Spring component one instance is shared, so writeLock orders all writes made through it;
 * reads through load take no lock, and other processes touching the same files are not
 * coordinated.
 */
@Component
public class KafkaConnectionStore {
    /**
     * Both names are resolved against properties.workingDir(); the marker only records that
     * first-run setup happened, and its content is never read back.
     */
    private static final String CONNECTIONS_FILE = "connections.json";
    private static final String SEEDED_MARKER_FILE = ".connections-seeded";

    // Connections backups (timestamped copies of the connections list)
    private static final String CONNECTIONS_BACKUP_DIR = "backups";
    /**
     * Applied by rotateBackups after each new copy: with 12 matching files, the 10 newest by
     * modification time stay and the other 2 are deleted.
     */
    private static final int MAX_CONNECTION_BACKUPS = 10;
    /**
     * Millisecond precision keeps names apart for saves in different milliseconds; two saves in
     * the same millisecond get a nanoTime suffix in backupIfExists.
     */
    private static final DateTimeFormatter BACKUP_TS = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    private final ObjectMapper objectMapper;
    private final StreamyardProperties properties;
    /**
     * Covers the whole load-modify-save sequence, so two concurrent upserts cannot both read the
     * old list and have one silently overwrite the other's change.
     */
    private final ReentrantLock writeLock = new ReentrantLock();

    public KafkaConnectionStore(ObjectMapper objectMapper, StreamyardProperties properties) {
        this.objectMapper = objectMapper;
        this.properties = properties;
    }

    /**
     * Never throws: any failure, including an unparsable file, gives an empty list. upsert and
     * deleteByName read through loadStrict instead, so such a failure stops them before they save.
     */
    public List<ConnectionDetails> load() {
        try {
            return loadStrict();
        } catch (Exception ignored) {
            return List.of();
        }
    }

    /**
     * A missing file, blank text or a JSON null all yield an empty list, while malformed JSON
     * throws from Jackson; the result is an unmodifiable list with null elements removed.
     */
    private List<ConnectionDetails> loadFromFile(Path file) throws IOException {
        if (!Files.exists(file)) {
            return List.of();
        }

        String json = Files.readString(file);
        if (json == null || json.isBlank()) {
            return List.of();
        }

        List<ConnectionDetails> connections = objectMapper.readValue(json, new TypeReference<List<ConnectionDetails>>() {
        });
        if (connections == null) {
            return List.of();
        }
        return connections.stream().filter(Objects::nonNull).toList();
    }

    /**
     * Like load, but read or parse failures propagate so callers never save over an unread file.
     */
    private List<ConnectionDetails> loadStrict() throws IOException {
        // The order matters: the directory must exist before seedIfNeeded writes the marker and
        // "[]" into it, and seeding must run before the read so a first call parses an empty
        // array.
        ensureWorkingDir();
        Path file = connectionsFile();
        seedIfNeeded(file);
        return loadFromFile(file);
    }

    private boolean seedIfNeeded(Path file) throws IOException {
        // Store a marker file so we know seeding has already been attempted once.
        // Keep initial startup state as an empty list rather than showing default connections.
        Path marker = properties.workingDir().resolve(SEEDED_MARKER_FILE);
        if (!Files.exists(marker)) {
            Files.writeString(marker, "1");
            // fall through to write empty list if the file does not exist yet
        }

        // Ensure connections.json exists as an empty JSON array.
        if (!Files.exists(file)) {
            Files.writeString(file, "[]");
        }
        return false;
    }

    private static ConnectionDetails seedConnection(
            String name,
            String servers,
            String serdeDefaultGroupName,
            int kafkaConsumerPollTime,
            int kafkaMaxPollRecords,
            String topicMessageDefaultFunction,
            String compactPolicyDefault,
            boolean connectOnStartup,
            String topicMessageKeyFormatDefault,
            String topicMessageValueFormatDefault,
            String topicMessagePartitionCalculatorDefault,
            String producerPartitioner,
            boolean compressResults,
            String securityProtocol,
            String schemaRegistryType
    ) {
        return new ConnectionDetails(
                name,
                servers,
                false,
                null,
                false,
                serdeDefaultGroupName,
                kafkaConsumerPollTime,
                kafkaMaxPollRecords,
                null,
                null,
                null,
                topicMessageDefaultFunction,
                compactPolicyDefault,
                3,
                connectOnStartup,
                topicMessageKeyFormatDefault,
                topicMessageValueFormatDefault,
                topicMessagePartitionCalculatorDefault,
                producerPartitioner,
                compressResults,
                securityProtocol,
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                schemaRegistryType,
                "Plaintext",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                null,
                null,
            null,
            true,
            true,
            true,
            true,
            false
        );
    }

    /**
     * Checks the trimmed name but leaves the stored name untouched; the limit counts UTF-8 bytes,
     * so sixteen copies of "é" (two bytes each) make 32 bytes and pass, while seventeen make 34
     * and are rejected. Null or blank names fail first.
     */
    private static void validateConnectionName(String name) {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Missing required field: connection.name");
        }

        String trimmed = name.trim();
        int bytes = trimmed.getBytes(StandardCharsets.UTF_8).length;
        if (bytes > 32) {
            throw new IllegalArgumentException("Connection name max length is 32 bytes: " + trimmed);
        }
    }

    /**
     * Replaces the first stored entry whose name equals the new one ignoring case, otherwise
     * appends; saving "Local" over a stored "local" keeps its position and takes the new spelling.
     * Names are compared as given, without trimming. Returns the saved list without nulls.
     */
    public List<ConnectionDetails> upsert(ConnectionDetails details) throws IOException {
        if (details == null) {
            throw new IllegalArgumentException("Missing required field: connection");
        }
        validateConnectionName(details.name());

        writeLock.lock();
        try {
            // loadStrict rather than load, so a read or parse error aborts here and an unreadable
            // file is not replaced by a list holding only this entry.
            List<ConnectionDetails> all = new ArrayList<>(loadStrict());

            int idx = -1;
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i) != null && all.get(i).name() != null && all.get(i).name().equalsIgnoreCase(details.name())) {
                    idx = i;
                    break;
                }
            }

            if (idx >= 0) {
                all.set(idx, details);
            } else {
                all.add(details);
            }

            saveAllUnlocked(all);
            return all.stream().filter(Objects::nonNull).toList();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Validates every non-null entry before taking the lock, so a bad name or a duplicate leaves
     * the file untouched. Duplicates are found on trimmed, lower-cased names, so " Dev" and "dev"
     * collide. A null list is saved as an empty array.
     */
    public List<ConnectionDetails> replaceAll(List<ConnectionDetails> connections) throws IOException {
        if (connections != null) {
            Map<String, Boolean> seen = new HashMap<>();
            for (ConnectionDetails c : connections) {
                if (c == null) {
                    continue;
                }

                String name = c.name();
                validateConnectionName(name);

                String key = name.trim().toLowerCase();
                if (seen.putIfAbsent(key, Boolean.TRUE) != null) {
                    throw new IllegalArgumentException("Duplicate connection name: " + name.trim());
                }
            }
        }

        writeLock.lock();
        try {
            saveAllUnlocked(connections);
            // Returns the list as read back from disk; because load hides errors, a file that
            // cannot be parsed back shows up as an empty list rather than an exception.
            return load();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Removes every entry whose name equals the argument ignoring case, not only the first; an
     * unmatched name still rewrites the file and therefore still adds a backup.
     */
    public List<ConnectionDetails> deleteByName(String name) throws IOException {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Missing required field: name");
        }

        writeLock.lock();
        try {
            List<ConnectionDetails> all = new ArrayList<>(loadStrict());
            all.removeIf(c -> c != null
                    && c.name() != null
                    && c.name().equalsIgnoreCase(name));

            saveAllUnlocked(all);
            return all.stream().filter(Objects::nonNull).toList();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Writes the list as given, with none of the name or duplicate checks that replaceAll applies.
     */
    public void saveAll(List<ConnectionDetails> connections) throws IOException {
        writeLock.lock();
        try {
            saveAllUnlocked(connections);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Callers must hold writeLock. Steps: back up the current file, write the whole list to
     * "connections.json.tmp", then move it over the original, atomically where the file system
     * allows.
     */
    private void saveAllUnlocked(List<ConnectionDetails> connections) throws IOException {
        ensureWorkingDir();
        Path file = connectionsFile();
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        IOException failure = null;

        try {
            backupIfExists(file);
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(temp.toFile(), connections == null ? List.of() : connections);
            try {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            failure = e;
            throw e;
        } finally {
            // After a successful move the temp file is already gone, so this delete does nothing;
            // after a failure it removes the partial write. A cleanup error is thrown only when
            // nothing else failed, otherwise it is attached as suppressed so the first error is
            // the one reported.
            try {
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
     * Returns bare file names, newest first by modification time; a file whose time cannot be read
     * counts as 0 and sorts last. Any error reading the folder yields an empty list.
     */
    public List<String> listBackupFiles() {
        try {
            Path dir = properties.workingDir().resolve(CONNECTIONS_BACKUP_DIR);
            if (!Files.exists(dir) || !Files.isDirectory(dir)) {
                return List.of();
            }
            try (Stream<Path> files = Files.list(dir)) {
                return files
                        .filter(p -> {
                            try {
                                if (p == null || !Files.isRegularFile(p)) {
                                    return false;
                                }
                                String name = p.getFileName().toString();
                                return isValidBackupFileName(name);
                            } catch (Exception ignored) {
                                return false;
                            }
                        })
                        .sorted(Comparator
                                .comparingLong((Path p) -> {
                                    try {
                                        return Files.getLastModifiedTime(p).toMillis();
                                    } catch (Exception ignored) {
                                        return 0L;
                                    }
                                })
                                .reversed())
                        .map(p -> p.getFileName().toString())
                        .toList();
            }
        } catch (Exception ignored) {
            return List.of();
        }
    }

    /**
     * Two checks guard the name: isValidBackupFileName rejects separators and "..", and the
     * normalized absolute path must still lie inside the backups folder. Unlike load, parse errors
     * propagate, and a missing file raises IllegalArgumentException instead of giving an empty
     * list.
     */
    public List<ConnectionDetails> loadBackup(String fileName) throws IOException {
        if (!isValidBackupFileName(fileName)) {
            throw new IllegalArgumentException("Invalid backup filename");
        }

        Path dir = properties.workingDir().resolve(CONNECTIONS_BACKUP_DIR);
        Path base = dir.toAbsolutePath().normalize();
        Path file = dir.resolve(fileName).toAbsolutePath().normalize();
        if (!file.startsWith(base)) {
            throw new IllegalArgumentException("Invalid backup filename");
        }
        if (!Files.exists(file) || !Files.isRegularFile(file)) {
            throw new IllegalArgumentException("Backup not found");
        }

        String json = Files.readString(file);
        if (json == null || json.isBlank()) {
            return List.of();
        }

        List<ConnectionDetails> connections = objectMapper.readValue(json, new TypeReference<List<ConnectionDetails>>() {
        });
        if (connections == null) {
            return List.of();
        }
        return connections.stream().filter(Objects::nonNull).toList();
    }

    /**
     * Trims before checking, while loadBackup resolves the untrimmed name. For example
     * "connections-a.json" passes; "x/connections-a.json" fails on the slash and
     * "connections-..json" on the dots.
     */
    private static boolean isValidBackupFileName(String fileName) {
        if (fileName == null) {
            return false;
        }
        String trimmed = fileName.trim();
        if (trimmed.isEmpty()) {
            return false;
        }
        if (trimmed.contains("..")) {
            return false;
        }
        if (trimmed.contains("/") || trimmed.contains("\\")) {
            return false;
        }
        return trimmed.startsWith("connections-") && trimmed.endsWith(".json");
    }

    /**
     * Every failure is swallowed so a backup problem never blocks the save that follows; a missing
     * or non-regular file, as on the first save, simply means there is nothing to copy.
     */
    private void backupIfExists(Path file) {
        try {
            if (file == null) {
                return;
            }
            if (!Files.exists(file) || !Files.isRegularFile(file)) {
                return;
            }

            Path dir = properties.workingDir().resolve(CONNECTIONS_BACKUP_DIR);
            Files.createDirectories(dir);

            String ts = LocalDateTime.now().format(BACKUP_TS);
            Path dest = dir.resolve("connections-" + ts + ".json");
            // Files.copy without REPLACE_EXISTING would throw on an existing target, so a name
            // already taken gets a nanoTime suffix instead.
            if (Files.exists(dest)) {
                dest = dir.resolve("connections-" + ts + "-" + System.nanoTime() + ".json");
            }

            // COPY_ATTRIBUTES carries over the source's modification time, so listing and rotation
            // order copies by when the connections were last saved rather than when each copy was
            // taken.
            Files.copy(file, dest, StandardCopyOption.COPY_ATTRIBUTES);
            rotateBackups(dir);
        } catch (Exception ignored) {
        }
    }

    /**
     * Sorting is newest first, so indices from MAX_CONNECTION_BACKUPS onward are the oldest; each
     * delete is tried on its own so one failure does not stop the rest. This filter checks only
     * the prefix and suffix.
     */
    private void rotateBackups(Path dir) {
        try {
            if (dir == null || !Files.exists(dir) || !Files.isDirectory(dir)) {
                return;
            }

            try (Stream<Path> files = Files.list(dir)) {
                List<Path> backups = files
                        .filter(p -> {
                            try {
                                return p != null
                                        && Files.isRegularFile(p)
                                        && p.getFileName().toString().startsWith("connections-")
                                        && p.getFileName().toString().endsWith(".json");
                            } catch (Exception ignored) {
                                return false;
                            }
                        })
                        .sorted(Comparator
                                .comparingLong((Path p) -> {
                                    try {
                                        return Files.getLastModifiedTime(p).toMillis();
                                    } catch (Exception ignored) {
                                        return 0L;
                                    }
                                })
                                .reversed())
                        .toList();

                if (backups.size() <= MAX_CONNECTION_BACKUPS) {
                    return;
                }

                for (int i = MAX_CONNECTION_BACKUPS; i < backups.size(); i++) {
                    try {
                        Files.deleteIfExists(backups.get(i));
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Creates missing parent directories as well and does nothing if the directory already exists.
     */
    private void ensureWorkingDir() throws IOException {
        Files.createDirectories(properties.workingDir());
    }

    private Path connectionsFile() {
        return properties.workingDir().resolve(CONNECTIONS_FILE);
    }
}
