/*
 * Keeps a random UUID text in a file under the configured working directory and returns the same
 * value on later calls. Methods are synchronized, so calls on one instance do not race each other.
 */
package com.calvilio.kafkastreamyard.api.store;

import com.calvilio.kafkastreamyard.api.config.StreamyardProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class LicenseDeviceIdStore {
  private static final String LICENSE_ID_FILE = "license-id.txt";

  private final StreamyardProperties properties;

  public LicenseDeviceIdStore(StreamyardProperties properties) {
    this.properties = properties;
  }

  /**
   * The working directory is created first so the write below cannot fail for a missing parent.
   * Any IOException is rethrown as an unchecked IllegalStateException.
   */
  public synchronized String getOrCreate() {
    try {
      Files.createDirectories(properties.workingDir());
      Path file = file();
      if (Files.exists(file)) {
        String current = Files.readString(file, StandardCharsets.UTF_8).trim();
        // The stored text is trimmed and returned without any UUID check. An empty or
        // whitespace-only file counts as absent.
        if (!current.isBlank()) return current;
      }
      String created = UUID.randomUUID().toString();
      // This overwrites the missing or blank file with the new id.
      Files.writeString(file, created, StandardCharsets.UTF_8);
      return created;
    } catch (IOException e) {
      throw new IllegalStateException("Failed to access license id file", e);
    }
  }

  Path file() {
    return properties.workingDir().resolve(LICENSE_ID_FILE);
  }
}
