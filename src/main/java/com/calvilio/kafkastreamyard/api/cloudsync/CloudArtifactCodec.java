/*
 * Serializes and parses cloud artifact envelopes with the injected ObjectMapper, and computes
 * payload checksums from that same mapper's output.
 */
package com.calvilio.kafkastreamyard.api.cloudsync;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import java.io.IOException;
import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
public final class CloudArtifactCodec {

    private final ObjectMapper objectMapper;
    private final ObjectReader envelopeReader;

    public CloudArtifactCodec(ObjectMapper objectMapper) {
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper");
        // The reader is built once and reused. It accepts raw control characters inside JSON
        // strings.
        this.envelopeReader = objectMapper.readerFor(CloudArtifactEnvelope.class)
                .with(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS);
    }

    public byte[] writeEnvelope(CloudArtifactEnvelope envelope) throws IOException {
        return objectMapper.writeValueAsBytes(envelope);
    }

    public CloudArtifactEnvelope readEnvelope(byte[] content, String sourceName) throws IOException {
        try {
            return envelopeReader.readValue(content);
        } catch (IOException | RuntimeException error) {
            // Parse errors and failures from the envelope's validating constructor both surface as
            // one IOException that names the source.
            throw new IOException("Invalid cloud artifact envelope in " + sourceName + ": " + error.getMessage(), error);
        }
    }

    public String payloadChecksum(JsonNode payload) throws IOException {
        // The hash covers the exact bytes the mapper writes. Equal content therefore gives an
        // equal checksum only while field order and mapper settings stay the same.
        return JsonDatasetFileManager.sha256(objectMapper.writeValueAsBytes(payload));
    }
}
