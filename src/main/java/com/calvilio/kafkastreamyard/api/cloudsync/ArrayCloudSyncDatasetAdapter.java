/*
 * Converts a dataset stored as a JSON array of objects into an ordered map keyed by each object's
 * UUID id, and back again. Every node is deep-copied in both directions, so the map and the JSON
 * tree never share nodes.
 */
package com.calvilio.kafkastreamyard.api.cloudsync;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class ArrayCloudSyncDatasetAdapter implements CloudSyncDatasetAdapter {

    @Override
    public Map<UUID, JsonNode> readItems(JsonNode aggregate, String sourceName) throws IOException {
        // A missing aggregate reads as an empty, unmodifiable map. Any other non-array shape is an
        // error.
        if (aggregate == null) return Map.of();
        if (!aggregate.isArray()) {
            throw new IOException("Invalid dataset shape in " + sourceName + ": expected an array");
        }
        Map<UUID, JsonNode> result = new LinkedHashMap<>();
        int index = 0;
        for (JsonNode payload : aggregate) {
            // The running index names the item in error texts, for example "x item 2".
            String itemSource = sourceName + " item " + index++;
            if (!payload.isObject()) {
                throw new IOException("Invalid dataset item in " + itemSource + ": expected an object");
            }
            UUID id = CloudSyncDatasetAdapter.strictUuid(payload, itemSource);
            // putIfAbsent returns non-null when an id repeats. The whole read then fails rather
            // than keeping either copy.
            if (result.putIfAbsent(id, payload.deepCopy()) != null) {
                throw new IOException("Duplicate UUID " + id + " in " + sourceName);
            }
        }
        return result;
    }

    @Override
    public JsonNode writeItems(Map<UUID, JsonNode> items) {
        ArrayNode result = JsonNodeFactory.instance.arrayNode();
        // Array order follows the map's iteration order. For a map built by readItems, that is the
        // original array order.
        items.values().forEach(payload -> result.add(payload.deepCopy()));
        return result;
    }

    @Override
    public JsonNode emptyAggregate() {
        return JsonNodeFactory.instance.arrayNode();
    }
}
