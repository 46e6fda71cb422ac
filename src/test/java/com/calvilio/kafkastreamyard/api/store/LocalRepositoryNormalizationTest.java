/*
 * Drives the file-backed stores through their HTTP endpoints to check how they normalize data. Ids
 * must be canonical UUIDs and unique, broken stored entries are skipped on read, and names,
 * history and column lists are cut to fixed lengths. Each rejection answers 400 with a message,
 * and rejected() returns just that message.
 */
package com.calvilio.kafkastreamyard.api.store;

import static org.assertj.core.api.Assertions.assertThat;

import com.calvilio.kafkastreamyard.api.ApiTestSupport;

import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** How the file-backed repositories normalize what they write and read, seen over HTTP. */
class LocalRepositoryNormalizationTest extends ApiTestSupport {

    private static final String ID = "6a000000-0000-0000-0000-000000000001";

    private String rejected(HttpMethod method, String path, Object body) throws Exception {
        return call(method, path, body, 400).get("message").asText();
    }

    @Test
    void writesRejectIdsThatAreNotCanonicalUuidsAndLeaveTheFileAlone() throws Exception {
        // Stores one valid playbook first, so the final read can show that the rejected writes
        // below left it untouched.
        call(HttpMethod.PUT, "/api/kafka-playbooks", List.of(Map.of("id", ID, "name", "kept")), 200);

        // Upper-case hex is refused, so only the lower-case canonical form is accepted.
        assertThat(rejected(HttpMethod.PUT, "/api/kafka-playbooks", List.of(Map.of("id", ID.toUpperCase(), "name", "x"))))
                .isEqualTo("Invalid UUID: " + ID.toUpperCase());
        // Five dash-separated groups are not enough; the id must have the full canonical shape.
        assertThat(rejected(HttpMethod.PUT, "/api/sample-messages", List.of(Map.of("id", "1-1-1-1-1", "name", "x"))))
                .isEqualTo("Invalid UUID: 1-1-1-1-1");
        assertThat(rejected(HttpMethod.PUT, "/api/ksql-scripts", List.of(Map.of("id", "nope", "name", "x"))))
                .isEqualTo("Invalid UUID: nope");
        // A view with no id gets its own missing-field error rather than an invalid-UUID one.
        assertThat(rejected(HttpMethod.PUT, "/api/views?connectionName=norm", List.of(Map.of("name", "x"))))
                .isEqualTo("Missing required field: id");
        assertThat(rejected(HttpMethod.POST, "/api/criteria-presets", Map.of("id", "nope", "name", "x")))
                .isEqualTo("Invalid UUID: nope");
        // Deleting a preset checks the path id too, with a message of its own.
        assertThat(rejected(HttpMethod.DELETE, "/api/message-list-view-presets/nope", null))
                .isEqualTo("Invalid preset id: nope");

        assertThat(get("/api/kafka-playbooks").findValuesAsText("name")).containsExactly("kept");
    }

    @Test
    void writesRejectTheSameIdTwiceEvenWhenSpacedDifferently() throws Exception {
        // The second id differs only by surrounding spaces; it is trimmed before the duplicate
        // check, and the error names the trimmed id.
        List<Map<String, String>> twice = List.of(Map.of("id", ID, "name", "a"), Map.of("id", " " + ID + " ", "name", "b"));
        for (String path : List.of("/api/sample-messages", "/api/kafka-playbooks", "/api/ksql-scripts", "/api/views?connectionName=norm")) {
            assertThat(rejected(HttpMethod.PUT, path, twice)).as(path).isEqualTo("Duplicate id: " + ID);
        }
    }

    @Test
    void readsDropInvalidAndRepeatedStoredEntries() throws Exception {
        // Written straight to the store file, bypassing the write checks, to see what reads do
        // with what they find there.
        Files.writeString(WORKING_DIR.resolve("ksql-scripts.json"), """
                [{"id":"%s","name":"first"},{"id":"%s","name":"again"},{"id":"bad","name":"x"},{"id":"%s"},null]"""
                .formatted(ID, ID, ID.replace('1', '2')));

        // Of the two entries sharing ID, only the first is returned, and the entry whose id is bad
        // is not returned at all.
        assertThat(get("/api/ksql-scripts").findValuesAsText("name")).containsExactly("first");
    }

    @Test
    void namesHistoryAndColumnsAreCapped() throws Exception {
        String longName = "n".repeat(300);
        call(HttpMethod.PUT, "/api/sample-messages", List.of(Map.of("id", ID, "name", longName)), 200);
        call(HttpMethod.PUT, "/api/views?connectionName=norm", List.of(Map.of("id", ID, "name", longName)), 200);
        // 300 characters are cut to 256 for sample messages and to 64 for views.
        assertThat(get("/api/sample-messages").get(0).get("name").asText()).hasSize(256);
        assertThat(get("/api/views?connectionName=norm").get(0).get("name").asText()).hasSize(64);

        List<String> queries = IntStream.range(0, 60).mapToObj(i -> "m.n == " + i).toList();
        // 60 queries are sent, and the stored history that comes back holds 50.
        assertThat(call(HttpMethod.PUT, "/api/filter-history?scope=topic&connectionName=norm&targetName=t", queries, 200))
                .hasSize(50);

        List<Map<String, Object>> columns = Collections.nCopies(30, Map.of("expr", "m.a"));
        // 30 columns go in and 24 are kept.
        assertThat(post("/api/message-list-view-presets", Map.of("id", ID, "name", "p", "columns", columns,
                "originConnectionName", "c", "originTopicName", "t")).findValue("columns")).hasSize(24);
    }
}
