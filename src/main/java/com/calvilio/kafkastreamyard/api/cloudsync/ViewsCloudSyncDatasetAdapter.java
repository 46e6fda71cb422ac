/*
 * Converts a views dataset between its stored shape, an object mapping each connection name to an
 * array of view objects, and a flat map of views keyed by UUID. Reading copies each view, adds its
 * connection name to it, and keys it by its id. When the id fails the strict check, a random id is
 * minted instead. Writing reverses this, grouping payloads back into per-connection arrays and
 * removing the added field.
 */
package com.calvilio.kafkastreamyard.api.cloudsync;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class ViewsCloudSyncDatasetAdapter implements CloudSyncDatasetAdapter {
    public static final String CONNECTION_NAME = "connectionName";

    @Override
    public Map<UUID, JsonNode> readItems(JsonNode aggregate, String sourceName) throws IOException {
        // A missing aggregate reads as no items rather than an error.
        if (aggregate == null) {
            return Map.of();
        }
        if (!aggregate.isObject()) {
            throw new IOException("Invalid dataset shape in " + sourceName + ": expected an object map");
        }

        Map<UUID, JsonNode> result = new LinkedHashMap<>();
        Iterator<Map.Entry<String, JsonNode>> fields = aggregate.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> connection = fields.next();
            if (!connection.getValue().isArray()) {
                throw new IOException("Invalid views array for connection " + connection.getKey() + " in " + sourceName);
            }
            int index = 0;
            for (JsonNode view : connection.getValue()) {
                String itemSource = sourceName + " connection " + connection.getKey() + " item " + index++;
                if (!view.isObject()) {
                    throw new IOException("Invalid view in " + itemSource + ": expected an object");
                }

                // The copy keeps the added connection field out of the caller's tree.
                ObjectNode flattened = ((ObjectNode) view).deepCopy();
                flattened.put(CONNECTION_NAME, connection.getKey());

                UUID id;
                try {
                    id = CloudSyncDatasetAdapter.strictUuid(flattened, itemSource);
                } catch (IOException invalidId) {
                    id = UUID.randomUUID();
                    flattened.put("id", id.toString());
                }
                // Insertion order follows the source, and putIfAbsent rejects a repeated id even
                // across different connections.
                if (result.putIfAbsent(id, flattened) != null) {
                    throw new IOException("Duplicate UUID " + id + " in " + sourceName);
                }
            }
        }
        return result;
    }

    @Override
    public JsonNode writeItems(Map<UUID, JsonNode> items) {
        ObjectNode result = JsonNodeFactory.instance.objectNode();
        items.values().forEach(payload -> {
            // Payloads lacking the field all share the array under the empty key.
            String connectionName = payload.path(CONNECTION_NAME).asText("");
            // withArray creates the array on first use, so views append in map iteration order.
            ArrayNode views = result.withArray(connectionName);
            ObjectNode view = ((ObjectNode) payload).deepCopy();
            view.remove(CONNECTION_NAME);
            views.add(view);
        });
        return result;
    }

    @Override
    public JsonNode emptyAggregate() {
        return JsonNodeFactory.instance.objectNode();
    }
}
