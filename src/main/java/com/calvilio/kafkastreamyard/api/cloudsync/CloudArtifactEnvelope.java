/*
 * Immutable record of one synced artifact: its identity, timestamps, revision, source device,
 * deletion flag and JSON payload. The compact constructor rejects any other schema version and any
 * missing required field.
 */
package com.calvilio.kafkastreamyard.api.cloudsync;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

public record CloudArtifactEnvelope(
        int schemaVersion,
        UUID id,
        String artifactType,
        Instant createdAtUtc,
        Instant updatedAtUtc,
        UUID revision,
        UUID sourceDeviceId,
        boolean deleted,
        JsonNode payload
) {
    public static final int CURRENT_SCHEMA_VERSION = 1;

    public CloudArtifactEnvelope {
        if (schemaVersion != CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException("Unsupported cloud artifact schemaVersion: " + schemaVersion);
        }
        Objects.requireNonNull(id, "id");
        if (artifactType == null || artifactType.isBlank()) {
            throw new IllegalArgumentException("Cloud artifactType is required");
        }
        Objects.requireNonNull(createdAtUtc, "createdAtUtc");
        Objects.requireNonNull(updatedAtUtc, "updatedAtUtc");
        Objects.requireNonNull(revision, "revision");
        Objects.requireNonNull(sourceDeviceId, "sourceDeviceId");
        // A deleted artifact may carry no payload or an explicit JSON null, but nothing else. An
        // active artifact must carry a JSON object.
        if (deleted && payload != null && !payload.isNull()) {
            throw new IllegalArgumentException("A deleted cloud artifact cannot have a payload");
        }
        if (!deleted && (payload == null || !payload.isObject())) {
            throw new IllegalArgumentException("An active cloud artifact requires an object payload");
        }
        // JSON null is normalized to Java null, so a deleted envelope always holds null. An object
        // payload is deep-copied, so later edits to the caller's node do not reach the record.
        payload = payload == null || payload.isNull() ? null : payload.deepCopy();
    }
}
