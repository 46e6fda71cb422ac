/*
 * Keeps a single license session as pretty-printed JSON in license-session.json under the
 * configured working directory. A missing, blank or unreadable file loads as null, so callers see
 * a corrupt file the same as an absent one. Saving null deletes the file instead of writing it,
 * and write or delete failures surface as IllegalStateException. All public methods are
 * synchronized on the instance, so their file accesses do not interleave within it.
 */
package com.calvilio.kafkastreamyard.api.store;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvilio.kafkastreamyard.api.config.StreamyardProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import org.springframework.stereotype.Component;

@Component
public class LicenseSessionStore
{
    private static final String LICENSE_SESSION_FILE = "license-session.json";

    private final ObjectMapper objectMapper;
    private final StreamyardProperties properties;

    public LicenseSessionStore(ObjectMapper objectMapper, StreamyardProperties properties)
    {
        this.objectMapper = objectMapper;
        this.properties = properties;
    }

    public synchronized StoredLicenseSession load()
    {
        try {
            var file = file();
            if (!Files.exists(file)) {
                return null;
            }
            var json = Files.readString(file, StandardCharsets.UTF_8);
            if (json.isBlank()) {
                return null;
            }
            return objectMapper.readValue(json, StoredLicenseSession.class);
        } catch (Exception ignored) {
            return null;
        }
    }

    public synchronized void save(StoredLicenseSession session)
    {
        if (session == null) {
            clear();
            return;
        }
        try {
            // The working directory is created first, because the file may be written before that
            // directory exists.
            Files.createDirectories(properties.workingDir());
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(file().toFile(), session);
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to persist license session", exception);
        }
    }

    public synchronized void clear()
    {
        try {
            Files.deleteIfExists(file());
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to clear license session", exception);
        }
    }

    /**
     * The path is resolved from the properties on each call rather than cached, so it always
     * reflects the current working directory value.
     */
    Path file()
    {
        return properties.workingDir().resolve(LICENSE_SESSION_FILE);
    }

    public record StoredLicenseSession(
            String email,
            String userId,
            String accessToken,
            Instant accessTokenExpiresAt,
            String refreshToken,
            Instant refreshTokenExpiresAt,
            String deviceId,
            String deviceName,
            String platform,
            String arch,
            String osVersion,
            String appVersion,
            String hostName,
            String status,
            String plan,
            boolean paid,
            Instant trialEndsAt,
            Instant expiresAt,
            Instant lastValidatedAt)
    {
    }
}
