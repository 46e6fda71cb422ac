/*
 * Contract for turning a dataset file's JSON aggregate into items keyed by UUID and back again. It
 * also provides a shared, strict id check for implementations.
 */
package com.calvilio.kafkastreamyard.api.cloudsync;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

public interface CloudSyncDatasetAdapter {

    Map<UUID, JsonNode> readItems(JsonNode aggregate, String sourceName) throws IOException;

    JsonNode writeItems(Map<UUID, JsonNode> items);

    JsonNode emptyAggregate();

    static UUID strictUuid(JsonNode payload, String sourceName) throws IOException {
        JsonNode idNode = payload == null ? null : payload.get("id");
        // A missing, non-text or null-payload id becomes an empty string, which fromString
        // rejects. Surrounding whitespace is trimmed first. Uppercase or shortened forms that
        // fromString accepts still fail, because toString yields the canonical lowercase form,
        // which no longer matches.
        String value = idNode != null && idNode.isTextual() ? idNode.textValue().trim() : "";
        try {
            UUID id = UUID.fromString(value);
            if (!id.toString().equals(value)) {
                throw new IllegalArgumentException();
            }
            return id;
        } catch (IllegalArgumentException error) {
            throw new IOException("Invalid UUID id in " + sourceName + ": expected a canonical lowercase UUID");
        }
    }
}
