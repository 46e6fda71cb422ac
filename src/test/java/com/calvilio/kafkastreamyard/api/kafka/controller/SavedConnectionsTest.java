/*
 * Exercises the saved-connection list, connection tests, session open and close, and
 * per-connection topic-filter presets through the REST API. The saved list lives in
 * connections.json under WORKING_DIR and is shared with other test classes. Tests therefore use
 * sc- names and assert with contains rather than exact lists. One test corrupts that file and
 * restores it in a finally block, and another sets UserContext on the calling thread to act as a
 * plain user. Both rely on MockMvc running requests on the test thread.
 */
package com.calvilio.kafkastreamyard.api.kafka.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;

import com.calvilio.kafkastreamyard.api.ApiTestSupport;
import com.calvilio.kafkastreamyard.api.auth.UserContext;
import com.calvilio.kafkastreamyard.api.auth.UserPrincipal;
import com.calvilio.kafkastreamyard.api.auth.UserRole;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/** Saved connections, connection test, session open/close and per-connection topic-filter presets. */
class SavedConnectionsTest extends ApiTestSupport {

    /**
     * Collects names in list order. The position test compares indexes, so the order must be kept.
     */
    private static List<String> names(JsonNode connections) {
        List<String> names = new ArrayList<>();
        connections.forEach(c -> names.add(c.get("name").asText()));
        return names;
    }

    @Test
    void savedConnectionsUpsertReplaceDeleteAndBackups() throws Exception {
        post("/api/connections/saved", Map.of("name", "sc-one", "servers", "localhost:1"));
        assertThat(names(get("/api/connections/saved"))).contains("sc-one");

        // Replace all with what is there plus one more, so other classes' saved connections stay.
        ArrayNode all = (ArrayNode) get("/api/connections/saved");
        // The whole array, including other classes' entries, is posted back, so nothing they saved
        // is lost.
        all.addObject().put("name", "sc-two").put("servers", "localhost:2");
        assertThat(names(post("/api/connections/saved/all", all))).contains("sc-one", "sc-two");

        // Deleting by SC-TWO removes sc-two, so the name match ignores case. The answer is the
        // remaining list.
        assertThat(names(call(HttpMethod.DELETE, "/api/connections/saved/SC-TWO", null, 200)))
                .contains("sc-one").doesNotContain("sc-two");

        // Every save first backs up the list as it was; at most ten backups are kept.
        JsonNode backups = get("/api/connections/saved/backups");
        assertThat(backups.size()).isBetween(1, 10);
        // sc-two was deleted afterwards, so it can only appear in a backup taken before that
        // delete.
        assertThat(backups).anySatisfy(b ->
                assertThat(names(get("/api/connections/saved/backups/" + b.asText()))).contains("sc-two"));
        // connections.txt is refused as a backup name with 400.
        call(HttpMethod.GET, "/api/connections/saved/backups/connections.txt", null, 400);
    }

    @Test
    void upsertAndDeleteLeaveAnUnreadableFileAsItIs() throws Exception {
        post("/api/connections/saved", Map.of("name", "sc-kept", "servers", "localhost:1"));
        Path file = WORKING_DIR.resolve("connections.json");
        String saved = Files.readString(file);
        // Cutting the saved JSON in half leaves a file that cannot be parsed.
        String truncated = saved.substring(0, saved.length() / 2);
        Files.writeString(file, truncated);
        try {
            // Both the save and the delete fail with 500 rather than replacing the unreadable
            // list.
            call(HttpMethod.POST, "/api/connections/saved", Map.of("name", "sc-new", "servers", "localhost:2"), 500);
            call(HttpMethod.DELETE, "/api/connections/saved/sc-new", null, 500);
            assertThat(Files.readString(file)).isEqualTo(truncated);
        } finally {
            // Restores the file even when an assertion fails, because later tests and other
            // classes read it.
            Files.writeString(file, saved);
        }
        assertThat(names(get("/api/connections/saved"))).contains("sc-kept");
    }

    @Test
    void upsertMatchesNameIgnoringCaseAndKeepsPosition() throws Exception {
        post("/api/connections/saved", Map.of("name", "sc-case", "servers", "localhost:1"));
        int position = names(get("/api/connections/saved")).indexOf("sc-case");
        // Saving SC-Case matches sc-case ignoring case. It replaces the stored spelling and keeps
        // the entry at its old index.
        List<String> after = names(post("/api/connections/saved", Map.of("name", "SC-Case", "servers", "localhost:3")));
        assertThat(after).doesNotContain("sc-case");
        assertThat(after.indexOf("SC-Case")).isEqualTo(position);
    }

    @Test
    void connectionNameIsLimitedTo32BytesAndReplaceAllRejectsDuplicates() throws Exception {
        // 32 single-byte characters are exactly at the limit and are accepted.
        post("/api/connections/saved", Map.of("name", "n".repeat(32), "servers", "localhost:1"));
        // 11 three-byte characters are 33 bytes.
        call(HttpMethod.POST, "/api/connections/saved", Map.of("name", "€".repeat(11), "servers", "x"), 400);
        // A name of only whitespace counts as blank and is refused.
        call(HttpMethod.POST, "/api/connections/saved", Map.of("name", " ", "servers", "x"), 400);
        int before = get("/api/connections/saved").size();
        // dup and " DUP " collide once trimmed and compared ignoring case, so the replace-all is
        // refused. The size check confirms that nothing was written.
        call(HttpMethod.POST, "/api/connections/saved/all",
                List.of(Map.of("name", "dup"), Map.of("name", " DUP ")), 400);
        assertThat(get("/api/connections/saved").size()).isEqualTo(before);
    }

    @Test
    void testReportsGoodAndUnreachableAddresses() throws Exception {
        // Testing a connection answers with ok and a message, and does not need a saved entry.
        JsonNode good = post("/api/connections/test", Map.of("name", "sc-test", "servers", brokers));
        assertThat(good.get("ok").asBoolean()).isTrue();
        // localhost:1 has no broker, so ok is false and message explains why.
        JsonNode bad = post("/api/connections/test", Map.of("name", "sc-test-bad", "servers", "localhost:1"));
        assertThat(bad.get("ok").asBoolean()).isFalse();
        assertThat(bad.get("message").asText()).isNotBlank();
    }

    @Test
    void openReportsProgressUntilReadyAndCloseEndsTheSession() throws Exception {
        // Subscribes to the progress stream before opening, so no event is missed. The request
        // stays async until the open finishes.
        MvcResult progress = mvc.perform(MockMvcRequestBuilders.get("/api/connections/open-progress/sc-progress"))
                .andExpect(request().asyncStarted()).andReturn();
        String connectionId = call(HttpMethod.POST, "/api/connections/open?progressId=sc-progress",
                Map.of("connection", Map.of("name", "sc-open", "servers", brokers)), 200).get("connectionId").asText();

        // By the time open has answered, every event has been written: progress steps as data
        // lines, then a ready event carrying the connection id.
        String events = progress.getResponse().getContentAsString();
        assertThat(events).contains("data:connecting", "data:fetching-topics", "data:ready", "event:ready", "data:" + connectionId);
        // Opening a connection also saves it.
        assertThat(names(get("/api/connections/saved"))).contains("sc-open");

        get("/api/connections/" + connectionId + "/topics");
        // Closing the session makes later calls on its id fail with 400, the same as an id that
        // never existed.
        call(HttpMethod.DELETE, "/api/connections/" + connectionId, null, 200);
        call(HttpMethod.GET, "/api/connections/" + connectionId + "/topics", null, 400);
        call(HttpMethod.GET, "/api/connections/no-such-id/cluster", null, 400);
    }

    @Test
    void openFillsBlankSecretsFromTheSavedCopy() throws Exception {
        post("/api/connections/saved", Map.of("name", "sc-secret", "servers", brokers, "saslPassword", "s3cret"));
        JsonNode opened = post("/api/connections/open",
                Map.of("connection", Map.of("name", "sc-secret", "servers", brokers, "saslPassword", "")));
        assertThat(opened.at("/connection/saslPassword").asText()).isEqualTo("s3cret");
        // A secret that is sent wins over the saved one.
        opened = post("/api/connections/open",
                Map.of("connection", Map.of("name", "sc-secret", "servers", brokers, "saslPassword", "new")));
        assertThat(opened.at("/connection/saslPassword").asText()).isEqualTo("new");
        // Closes the session so it does not outlive the test.
        call(HttpMethod.DELETE, "/api/connections/" + opened.get("connectionId").asText(), null, 200);
    }

    @Test
    void topicFilterLastFilterPresetsAndDefault() throws Exception {
        // Presets are kept per connection name. sc-filters is never saved as a connection here.
        String base = "/api/connections/saved/sc-filters/topic-filters";
        // Recording the last filter answers with the whole filter state for the connection.
        assertThat(post(base + "/last", Map.of("filter", "orders*")).get("lastFilter").asText()).isEqualTo("orders*");

        // One preset is attached to two connections, and the answer lists it under /presets with a
        // generated id.
        JsonNode saved = post(base + "/presets",
                Map.of("name", "Orders", "filter", "orders*", "connectionNames", List.of("sc-filters", "sc-other")));
        String presetId = saved.at("/presets/0/id").asText();
        // sc-other sees the preset because it is named in connectionNames.
        assertThat(get("/api/connections/saved/sc-other/topic-filters").get("presets")).hasSize(1);

        assertThat(post(base + "/default", Map.of("presetId", presetId)).get("defaultPresetId").asText()).isEqualTo(presetId);
        // Deleting the preset that is the default also clears the default, but the last filter is
        // kept.
        JsonNode afterDelete = call(HttpMethod.DELETE, base + "/presets/" + presetId, null, 200);
        assertThat(afterDelete.get("presets")).isEmpty();
        assertThat(afterDelete.get("defaultPresetId").isNull()).isTrue();
        assertThat(afterDelete.get("lastFilter").asText()).isEqualTo("orders*");
    }

    @Test
    void topicFilterPresetRulesRejectAmbiguousNamesAndForeignDefaults() throws Exception {
        String base = "/api/connections/saved/sc-rules/topic-filters";
        String presetId = post(base + "/presets", Map.of("name", "Mine", "connectionNames", List.of("sc-rules")))
                .at("/presets/0/id").asText();
        // MINE clashes with Mine ignoring case on the same connection, so it is refused.
        call(HttpMethod.POST, base + "/presets", Map.of("name", "MINE", "connectionNames", List.of("sc-rules")), 400);
        // The same name on connections that do not overlap is allowed.
        post(base + "/presets", Map.of("name", "MINE", "connectionNames", List.of("sc-rules-2")));
        // A connection's default may only point at a preset attached to that connection. presetId
        // is attached only to sc-rules.
        call(HttpMethod.POST, "/api/connections/saved/sc-rules-2/topic-filters/default", Map.of("presetId", presetId), 400);

        post(base + "/default", Map.of("presetId", presetId));
        // Moving the preset off this connection clears the default that pointed at it.
        JsonNode moved = post(base + "/presets",
                Map.of("id", presetId, "name", "Mine", "connectionNames", List.of("sc-rules-3")));
        assertThat(moved.get("defaultPresetId").isNull()).isTrue();
        assertThat(moved.get("presets")).isEmpty();
    }

    @Test
    void aSignedInUserSeesNoSecretsAndCannotChangeSavedConnections() throws Exception {
        post("/api/connections/saved", Map.of("name", "sc-viewer", "servers", brokers, "saslPassword", "s3cret"));
        // MockMvc runs the request on this thread, so this is the user AuthFilter sets for a session.
        UserContext.set(new UserPrincipal("sc-user", "sc-user", UserRole.USER));
        try {
            // A plain user gets the saved list with every password field null.
            assertThat(get("/api/connections/saved")).allSatisfy(c -> assertThat(c.get("saslPassword").isNull()).isTrue());
            // Saving and deleting saved connections are forbidden with 403 for this role.
            call(HttpMethod.POST, "/api/connections/saved", Map.of("name", "sc-viewer", "servers", "x"), 403);
            call(HttpMethod.DELETE, "/api/connections/saved/sc-viewer", null, 403);
            // Opening still uses the saved secret, but neither answers it nor saves the request.
            JsonNode opened = post("/api/connections/open",
                    Map.of("connection", Map.of("name", "sc-viewer", "servers", brokers, "groupName", "changed")));
            // The saved password is used to connect but is not echoed back to this user.
            assertThat(opened.at("/connection/saslPassword").isNull()).isTrue();
            call(HttpMethod.DELETE, "/api/connections/" + opened.get("connectionId").asText(), null, 200);
        } finally {
            // Clears the thread's user so later requests on this thread run without it.
            UserContext.clear();
        }
        assertThat(get("/api/connections/saved")).anySatisfy(c -> {
            assertThat(c.get("name").asText()).isEqualTo("sc-viewer");
            // The saved entry still has its password, and groupName is still unset, so the user's
            // open changed nothing.
            assertThat(c.get("saslPassword").asText()).isEqualTo("s3cret");
            assertThat(c.get("groupName").isNull()).isTrue();
        });
    }
}
