/*
 * Tests the connection rename endpoint, which takes the full saved list as the client would store
 * it, plus the renames, and rewrites every data file that refers to a renamed connection. One test
 * builds presets, views, topic filter presets, a default filter and a task under the old name,
 * then checks that each one appears under the new name. Other tests cover rejected renames leaving
 * everything untouched, a swap of two names in one request, and literal insertion of a new name
 * into playbook scripts.
 */
package com.calvilio.kafkastreamyard.api.kafka.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.calvilio.kafkastreamyard.api.ApiTestSupport;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** Renaming a saved connection rewrites the name in the other data files. */
class ConnectionNameMigrationTest extends ApiTestSupport {

    private static List<String> names(JsonNode connections) {
        List<String> names = new ArrayList<>();
        connections.forEach(c -> names.add(c.get("name").asText()));
        return names;
    }

    /** The saved list with one name changed, as the client sends it. */
    private ArrayNode savedWithRename(String from, String to) throws Exception {
        // Fetches the saved list and edits the matching entry in place in the returned tree, then
        // returns that tree as the request body.
        ArrayNode all = (ArrayNode) get("/api/connections/saved");
        all.forEach(c -> {
            if (c.get("name").asText().equals(from)) {
                ((ObjectNode) c).put("name", to);
            }
        });
        return all;
    }

    /**
     * Returns the tags array as JSON text, or null if no preset of that name exists.
     */
    private String criteriaPresetTags(String name) throws Exception {
        for (JsonNode p : get("/api/criteria-presets")) {
            if (p.get("name").asText().equals(name)) {
                return p.get("tags").toString();
            }
        }
        return null;
    }

    private JsonNode task(String id) throws Exception {
        for (JsonNode t : get("/api/tasks")) {
            if (t.get("id").asText().equals(id)) {
                return t;
            }
        }
        return null;
    }

    @Test
    void renameRewritesPresetsViewsFilterPresetsAndTasks() throws Exception {
        post("/api/connections/saved", Map.of("name", "mig old", "servers", brokers));
        String connectionId = openConnection("mig old");
        post("/api/connections/" + connectionId + "/topics", Map.of("name", "mig-topic"));
        // The tag form uses an underscore where the connection name has a space. The assertion
        // below expects it to become "connection:mig_new".
        post("/api/criteria-presets", Map.of("name", "mig-preset", "filter", "x", "tags", List.of("connection:mig_old")));
        call(HttpMethod.PUT, "/api/views?connectionName=mig old",
                List.of(Map.of("id", UUID.randomUUID().toString(), "name", "Mig view", "topicNames", List.of("mig-topic"))), 200);
        // The response holds the connection's presets, and the id of the first one is made the
        // default just below.
        String presetId = post("/api/connections/saved/mig old/topic-filters/presets",
                Map.of("name", "mig-filter", "connectionNames", List.of("mig old"))).at("/presets/0/id").asText();
        post("/api/connections/saved/mig old/topic-filters/default", Map.of("presetId", presetId));
        String taskId = post("/api/tasks/message-stats", Map.of("connectionName", "mig old", "topic", "mig-topic"))
                .get("id").asText();
        // Wait for the runner to finish, so it cannot write the task back with the old name.
        long deadline = System.currentTimeMillis() + 30_000;
        // The loop gives up after 30 seconds even if the task is still running. Any assertion on
        // the task then runs against whatever state it has reached.
        while (List.of("WAITING", "RUNNING").contains(task(taskId).get("state").asText())
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }

        // The list already carries the new name, and the renames tell the server which data to
        // move from old to new.
        JsonNode saved = post("/api/connection-name-migrations", Map.of(
                "connections", savedWithRename("mig old", "mig new"),
                "renames", List.of(Map.of("from", "mig old", "to", "mig new"))));

        assertThat(names(saved)).contains("mig new").doesNotContain("mig old");
        assertThat(criteriaPresetTags("mig-preset")).isEqualTo("[\"connection:mig_new\"]");
        assertThat(get("/api/views?connectionName=mig new")).hasSize(1);
        assertThat(get("/api/views?connectionName=mig old")).isEmpty();
        JsonNode filters = get("/api/connections/saved/mig new/topic-filters");
        assertThat(filters.get("presets")).hasSize(1);
        assertThat(filters.get("defaultPresetId").asText()).isEqualTo(presetId);
        assertThat(task(taskId).at("/messageStats/connectionName").asText()).isEqualTo("mig new");
    }

    @Test
    void invalidRenamesAreRejectedAndChangeNothing() throws Exception {
        post("/api/connections/saved", Map.of("name", "mig-a", "servers", "localhost:1"));
        post("/api/connections/saved", Map.of("name", "mig-b", "servers", "localhost:1"));
        post("/api/criteria-presets", Map.of("name", "mig-a-preset", "tags", List.of("connection:mig-a")));
        int before = get("/api/connections/saved").size();

        // Taking a name that stays in use (also with both kept in the list), renaming one that
        // does not exist, or leaving the target out.
        ArrayNode withoutA = (ArrayNode) get("/api/connections/saved");
        // mig-a is removed from the list, yet renaming it to "MIG-B" is refused because mig-b is
        // still there. The clash is found despite the different letter case.
        withoutA.remove(names(withoutA).indexOf("mig-a"));
        assertThat(call(HttpMethod.POST, "/api/connection-name-migrations",
                Map.of("connections", withoutA, "renames", List.of(Map.of("from", "mig-a", "to", "MIG-B"))), 400)
                .get("message").asText()).contains("already exists");
        // Both names stay in the list, and the rename target is already taken.
        assertThat(call(HttpMethod.POST, "/api/connection-name-migrations", Map.of("connections", get("/api/connections/saved"),
                "renames", List.of(Map.of("from", "mig-a", "to", "mig-b"))), 400).get("message").asText()).contains("already exists");
        ArrayNode withZ = (ArrayNode) get("/api/connections/saved");
        // mig-z is added to the list, but the rename source mig-x is not a saved connection.
        withZ.addObject().put("name", "mig-z").put("servers", "localhost:1");
        assertThat(call(HttpMethod.POST, "/api/connection-name-migrations",
                Map.of("connections", withZ, "renames", List.of(Map.of("from", "mig-x", "to", "mig-z"))), 400)
                .get("message").asText()).contains("Unknown connection");
        // The list is unchanged, so the target mig-c does not appear in it.
        assertThat(call(HttpMethod.POST, "/api/connection-name-migrations", Map.of("connections", get("/api/connections/saved"),
                "renames", List.of(Map.of("from", "mig-a", "to", "mig-c"))), 400).get("message").asText()).contains("missing");

        // A list the store refuses after the data files were rewritten puts them back.
        ArrayNode tooLong = savedWithRename("mig-a", "mig-a2");
        // A 33-character name makes the store refuse the list after the data files have already
        // been rewritten. The checks below show that those rewrites are undone.
        tooLong.addObject().put("name", "x".repeat(33));
        call(HttpMethod.POST, "/api/connection-name-migrations",
                Map.of("connections", tooLong, "renames", List.of(Map.of("from", "mig-a", "to", "mig-a2"))), 400);

        // The saved list keeps its size and the preset tag still names mig-a, so nothing from the
        // failed attempts remains.
        assertThat(get("/api/connections/saved")).hasSize(before);
        assertThat(criteriaPresetTags("mig-a-preset")).isEqualTo("[\"connection:mig-a\"]");
    }

    @Test
    void swappingTwoNamesMovesTheirData() throws Exception {
        post("/api/connections/saved", Map.of("name", "mig-left", "servers", "localhost:1"));
        post("/api/connections/saved", Map.of("name", "mig-right", "servers", "localhost:2"));
        post("/api/connections/saved/mig-left/topic-filters/last", Map.of("filter", "left*"));

        ArrayNode swapped = (ArrayNode) get("/api/connections/saved");
        swapped.forEach(c -> {
            String name = c.get("name").asText();
            if (name.equals("mig-left") || name.equals("mig-right")) {
                ((ObjectNode) c).put("name", name.equals("mig-left") ? "mig-right" : "mig-left");
            }
        });
        // Both renames are sent in one request. mig-left's last filter must move to mig-right
        // without being overwritten by the reverse move.
        post("/api/connection-name-migrations", Map.of("connections", swapped, "renames",
                List.of(Map.of("from", "mig-left", "to", "mig-right"), Map.of("from", "mig-right", "to", "mig-left"))));

        assertThat(get("/api/connections/saved/mig-right/topic-filters").get("lastFilter").asText()).isEqualTo("left*");
        // mig-right had no last filter, so after the swap mig-left reports null.
        assertThat(get("/api/connections/saved/mig-left/topic-filters").get("lastFilter").isNull()).isTrue();
    }

    @Test
    void playbookScriptsTakeTheNewNameLiterally() throws Exception {
        post("/api/connections/saved", Map.of("name", "mig-pb", "servers", "localhost:1"));
        ArrayNode playbooks = (ArrayNode) get("/api/kafka-playbooks");
        String id = UUID.randomUUID().toString();
        // The script names the connection both as a command argument and as the prefix in
        // "mig-pb:orders".
        playbooks.addObject().put("id", id).put("name", "mig-playbook").put("updatedAt", 1L)
                .put("script", "copy-data orders mig-pb\nmig-pb:orders");
        call(HttpMethod.PUT, "/api/kafka-playbooks", playbooks, 200);

        // The new name holds "$1" and a backslash, both of which are special in a java.util.regex
        // replacement string. The expected script shows they are inserted exactly as written.
        post("/api/connection-name-migrations", Map.of("connections", savedWithRename("mig-pb", "mig$1\\pb"),
                "renames", List.of(Map.of("from", "mig-pb", "to", "mig$1\\pb"))));
        assertThat(get("/api/kafka-playbooks")).anySatisfy(p -> {
            assertThat(p.get("id").asText()).isEqualTo(id);
            assertThat(p.get("script").asText()).isEqualTo("copy-data orders mig$1\\pb\nmig$1\\pb:orders");
        });
    }
}
