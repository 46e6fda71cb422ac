/*
 * Reads, writes and deletes a user id file in the configured working directory, and accepts only
 * canonical UUID text. Writes go through a temp file that is then moved over the target, so a
 * reader sees either the old file or the complete new one. Methods that touch the file are
 * synchronized on the instance.
 */
package com.calvilio.kafkastreamyard.api.store;

import com.calvilio.kafkastreamyard.api.config.StreamyardProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class LicenseUserIdStore {
  private static final String LICENSE_USER_ID_FILE = "license-user-id.txt";

  private final StreamyardProperties properties;

  public LicenseUserIdStore(StreamyardProperties properties) {
    this.properties = properties;
  }

  public synchronized String load() {
    Path file = file();
    // A missing, blank or unparsable file all yield null. Only I/O failures are thrown.
    if (!Files.exists(file)) return null;
    try {
      String current = Files.readString(file, StandardCharsets.UTF_8).trim();
      if (current.isBlank()) return null;
      return validate(current);
    } catch (IllegalArgumentException ignored) {
      return null;
    } catch (IOException e) {
      throw new IllegalStateException("Failed to access license user id file", e);
    }
  }

  public synchronized void save(String userId) {
    // Invalid input throws IllegalArgumentException here, before anything on disk is touched.
    String canonical = validate(userId);
    Path temp = properties.workingDir().resolve(LICENSE_USER_ID_FILE + ".tmp");
    try {
      Files.createDirectories(properties.workingDir());
      Files.writeString(temp, canonical, StandardCharsets.UTF_8);
      moveReplacing(temp, file());
    } catch (IOException e) {
      throw new IllegalStateException("Failed to persist license user id", e);
    } finally {
      // After a successful move the temp file is already gone. After a failed write or move, this
      // removes the leftover.
      try {
        Files.deleteIfExists(temp);
      } catch (IOException ignored) {
        // Best-effort cleanup only.
      }
    }
  }

  public synchronized void clear() {
    try {
      // A missing file is not an error, so clearing twice is harmless.
      Files.deleteIfExists(file());
    } catch (IOException e) {
      throw new IllegalStateException("Failed to clear license user id", e);
    }
  }

  public String validate(String userId) {
    // A null input becomes an empty string, which UUID.fromString rejects.
    String value = Objects.toString(userId, "").trim();
    try {
      String canonical = UUID.fromString(value).toString();
      // UUID.fromString accepts short groups such as "1-2-3-4-5", but its canonical form
      // "00000001-0002-0003-0004-000000000005" differs, so such input is rejected. A case-only
      // difference passes, and the lowercase form is returned.
      if (!canonical.equalsIgnoreCase(value)) {
        throw new IllegalArgumentException("Invalid license user id");
      }
      return canonical;
    } catch (IllegalArgumentException ex) {
      throw new IllegalArgumentException("Invalid license user id", ex);
    }
  }

  private static void moveReplacing(Path source, Path target) throws IOException {
    try {
      Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (AtomicMoveNotSupportedException ignored) {
      Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  Path file() {
    return properties.workingDir().resolve(LICENSE_USER_ID_FILE);
  }
}
