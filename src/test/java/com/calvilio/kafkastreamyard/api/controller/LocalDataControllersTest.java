/*
 * Each test drives one local data endpoint through the shared support's HTTP helpers and reads the
 * stored result back. Together they show the normalisation the server applies on write: it trims
 * text, drops duplicates and blanks, clamps values and reorders lists. They also show which
 * records are scoped by connection, topic or scope. Records share one working directory, so each
 * test uses its own ids or names.
 */
package com.calvilio.kafkastreamyard.api.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.calvilio.kafkastreamyard.api.ApiTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** The local data endpoints, one job each, against the shared temporary working dir. */
class LocalDataControllersTest extends ApiTestSupport {

    /**
     * Shortcut for a PUT that must answer 200. Several endpoints here replace a whole list on PUT.
     */
    private JsonNode put(String path, Object body) throws Exception {
        return call(HttpMethod.PUT, path, body, 200);
    }

    @Test
    void sampleMessagesAreReplacedAndReadBackNormalized() throws Exception {
        // Replaces the sample list with one entry built to be normalised. The name should be
        // trimmed to "Order". The tags "Prod" and "prod" should collapse to the first spelling.
        // The lint value should be upper-cased, and the negative updatedAt should be clamped to 0.
        put("/api/sample-messages", List.of(Map.of("id", "5a000000-0000-0000-0000-000000000001", "name", " Order ",
                "value", "{\"a\":1}", "tags", List.of("Prod", "prod"), "messageSyntaxLint", "json", "updatedAt", -4)));

        JsonNode sample = get("/api/sample-messages").get(0);
        assertThat(sample.get("name").asText()).isEqualTo("Order");
        assertThat(sample.get("tags").toString()).isEqualTo("[\"Prod\"]");
        assertThat(sample.get("messageSyntaxLint").asText()).isEqualTo("JSON");
        assertThat(sample.get("updatedAt").asLong()).isZero();
    }

    @Test
    void favoriteFoldersKeepOnePermanentAllFolderPerTopic() throws Exception {
        String list = "/api/sample-favorite-folders?connectionName=fav-conn&topicName=fav-topic";
        Map<String, Object> all = Map.of("folderType", "ALL", "name", "All", "connectionName", "fav-conn", "topicName", "fav-topic");
        String allId = post("/api/sample-favorite-folders", all).get("id").asText();
        // Only one ALL folder may exist for this connection and topic, so posting the same ALL
        // folder again gets 400.
        call(HttpMethod.POST, "/api/sample-favorite-folders", all, 400);
        // An ALL folder named Other for topic t2 is refused with 400 as well.
        call(HttpMethod.POST, "/api/sample-favorite-folders", Map.of("folderType", "ALL", "name", "Other",
                "connectionName", "fav-conn", "topicName", "t2"), 400);
        String customId = post("/api/sample-favorite-folders", Map.of("folderType", "CUSTOM", "name", "Mine",
                "connectionName", "fav-conn", "topicName", "fav-topic", "sampleIds", List.of("s1", " s1 "))).get("id").asText();

        JsonNode renamed = call(HttpMethod.PUT, "/api/sample-favorite-folders/" + customId, Map.of("folderType", "CUSTOM",
                "name", "Renamed", "connectionName", "fav-conn", "topicName", "fav-topic", "sortOrder", 2), 200);
        assertThat(renamed.get("name").asText()).isEqualTo("Renamed");
        // The permanent ALL folder cannot be turned into a CUSTOM one or deleted; both get 400.
        // The CUSTOM folder can be deleted, which leaves only the ALL folder in the topic's list.
        call(HttpMethod.PUT, "/api/sample-favorite-folders/" + allId, Map.of("folderType", "CUSTOM", "name", "X",
                "connectionName", "fav-conn", "topicName", "fav-topic"), 400);
        call(HttpMethod.DELETE, "/api/sample-favorite-folders/" + allId, null, 400);
        call(HttpMethod.DELETE, "/api/sample-favorite-folders/" + customId, null, 200);

        assertThat(get(list).findValuesAsText("id")).containsExactly(allId);
    }

    @Test
    void messageListViewPresetsAreSavedReplacedAndDeleted() throws Exception {
        String id = "5b000000-0000-0000-0000-000000000001";
        Map<String, Object> preset = Map.of("id", id, "name", "Wide", "columns", List.of(Map.of("expr", "m.a"), Map.of()),
                "originConnectionName", "c", "originTopicName", "t");
        post("/api/message-list-view-presets", preset);
        // A second POST with the same id replaces the earlier preset, so only "Narrow" remains
        // under that id. The column list with an empty map is still accepted on the first save.
        post("/api/message-list-view-presets", Map.of("id", id, "name", "Narrow", "columns", List.of(Map.of("expr", "m.b")),
                "originConnectionName", "c", "originTopicName", "t"));

        JsonNode saved = get("/api/message-list-view-presets");
        assertThat(saved.findValuesAsText("name")).contains("Narrow").doesNotContain("Wide");
        assertThat(call(HttpMethod.DELETE, "/api/message-list-view-presets/" + id, null, 200).findValuesAsText("id"))
                .doesNotContain(id);
    }

    @Test
    void viewsAreKeptPerConnection() throws Exception {
        // Topic names are trimmed and de-duplicated while keeping their order, so "orders", "
        // orders", "payments" is stored as two names. The view is kept only under connection
        // views-a.
        put("/api/views?connectionName=views-a", List.of(Map.of("id", "5c000000-0000-0000-0000-000000000001",
                "name", "Orders", "topicNames", List.of("orders", " orders", "payments"))));

        assertThat(get("/api/views?connectionName=views-a").get(0).get("topicNames").toString())
                .isEqualTo("[\"orders\",\"payments\"]");
        assertThat(get("/api/views?connectionName=views-b")).isEmpty();
    }

    @Test
    void kafkaPlaybooksAreReplacedAndListedNewestFirst() throws Exception {
        put("/api/kafka-playbooks", List.of(
                Map.of("id", "5d000000-0000-0000-0000-000000000001", "name", "old", "script", "a", "updatedAt", 1),
                Map.of("id", "5d000000-0000-0000-0000-000000000002", "name", "new", "script", "b", "updatedAt", 2)));

        // The list is sorted by updatedAt, highest first, so updatedAt 2 comes before 1 whatever
        // order was sent.
        assertThat(get("/api/kafka-playbooks").findValuesAsText("name")).containsExactly("new", "old");
    }

    @Test
    void ksqlScriptsAreReplacedWithAnObjectFlow() throws Exception {
        put("/api/ksql-scripts", List.of(Map.of("id", "5e000000-0000-0000-0000-000000000001", "name", "s",
                "sql", "SELECT 1;", "flow", List.of(1))));

        JsonNode script = get("/api/ksql-scripts").get(0);
        assertThat(script.get("sql").asText()).isEqualTo("SELECT 1;");
        // A flow sent as a JSON array is stored as an empty object.
        assertThat(script.get("flow").toString()).isEqualTo("{}");
    }

    @Test
    void criteriaPresetsUpsertByIdOrNameAndSortByPicks() throws Exception {
        String first = "5f000000-0000-0000-0000-000000000001";
        String second = "5f000000-0000-0000-0000-000000000002";
        post("/api/criteria-presets", Map.of("id", first, "name", "Big orders", "filter", "m.qty > 10"));
        post("/api/criteria-presets", Map.of("id", second, "name", "Small orders", "filter", "m.qty < 2"));
        // A POST without an id matches an existing preset by name, trimmed and ignoring case. It
        // updates "Big orders" in place, keeping the first id once and replacing its filter.
        JsonNode byName = post("/api/criteria-presets", Map.of("name", " big ORDERS ", "filter", "m.qty > 20"));
        assertThat(byName.findValuesAsText("id")).containsOnlyOnce(first);
        assertThat(byName.findValuesAsText("filter")).contains("m.qty > 20").doesNotContain("m.qty > 10");

        // Each picked call returns the list ordered by pick count. After one pick, second leads.
        // Two picks of first then move it ahead of second. DELETE also returns the remaining list.
        List<String> ids = post("/api/criteria-presets/" + second + "/picked", null).findValuesAsText("id");
        assertThat(ids.indexOf(second)).isLessThan(ids.indexOf(first));
        post("/api/criteria-presets/" + first + "/picked", null);
        ids = post("/api/criteria-presets/" + first + "/picked", null).findValuesAsText("id");
        assertThat(ids.indexOf(first)).isLessThan(ids.indexOf(second));

        assertThat(call(HttpMethod.DELETE, "/api/criteria-presets/" + first, null, 200).findValuesAsText("id"))
                .doesNotContain(first);
    }

    @Test
    void filterHistoryKeepsTopicAndViewSessionScopesApart() throws Exception {
        String topic = "/api/filter-history?scope=topic&connectionName=hist&targetName=orders";
        String view = "/api/filter-history?scope=view-session&connectionName=hist&targetName=orders";
        // Entries are trimmed, empty ones are dropped and duplicates keep their first place. The
        // PUT returns the stored list. Topic and view-session histories for the same connection
        // and target are stored apart. A later PUT replaces the whole list.
        assertThat(put(topic, List.of("m.a == 1", " m.b ", "m.a == 1", "")).toString()).isEqualTo("[\"m.a == 1\",\"m.b\"]");
        put(view, List.of("'text"));

        assertThat(get(topic).toString()).isEqualTo("[\"m.a == 1\",\"m.b\"]");
        assertThat(get(view).toString()).isEqualTo("[\"'text\"]");
        assertThat(put(topic, List.of("m.b", "m.c")).toString()).isEqualTo("[\"m.b\",\"m.c\"]");
    }
}
