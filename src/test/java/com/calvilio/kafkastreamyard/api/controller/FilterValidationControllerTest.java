/*
 * Posts SL filter text and sample messages to the filter endpoints and checks the JSON they
 * return. Validation reports ok, a message, a hint and the error's place. Evaluation runs each
 * expression against one message, or against every message in a list, and returns one result per
 * expression in request order. The shared message helper supplies the key, value, headers and
 * metadata that the expressions read.
 */
package com.calvilio.kafkastreamyard.api.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.calvilio.kafkastreamyard.api.ApiTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class FilterValidationControllerTest extends ApiTestSupport {

    /**
     * Builds one message in request form with a fixed timestamp, offset 41, a JSON key holding id
     * k-1, and the given partition and value. Headers may be sent as UTF-8 text or as Base64. The
     * evaluation test expects both forms to come back as plain text.
     */
    private static Map<String, Object> message(int partition, String value) {
        return Map.of("timestamp", 1_700_000_000_000L, "partition", partition, "offset", 41, "key", "{\"id\":\"k-1\"}",
                "value", value, "headers", List.of(Map.of("key", "retries", "valueUtf8", "3"),
                        Map.of("key", "src", "valueBase64", "d2Vi")));
    }

    @Test
    void validateReportsAGoodFilterAnUnknownMethodAndAMissingParenthesis() throws Exception {
        assertThat(post("/api/filters/validate", Map.of("filter", "m.a = 1 and h.src == 'web'")).get("ok").asBoolean()).isTrue();

        JsonNode unknown = post("/api/filters/validate", Map.of("filter", "m.items.exist(@.n > 1)"));
        assertThat(unknown.get("ok").asBoolean()).isFalse();
        assertThat(unknown.get("validationMessage").asText()).isEqualTo("Unknown SL method 'exist'.");
        assertThat(unknown.get("validationHint").asText()).isEqualTo("Did you mean 'exists(...)'?");
        // The reported place is one-based. "m.items." is 8 characters, so the bad method starts at
        // position and column 9. The error length is 5, the length of "exist".
        assertThat(List.of(unknown.get("position").asInt(), unknown.get("column").asInt(), unknown.get("errorLength").asInt()))
                .containsExactly(9, 9, 5);

        JsonNode paren = post("/api/filters/validate", Map.of("filter", "(m.a == 1\n&& m.b"));
        assertThat(paren.get("validationMessage").asText()).isEqualTo("A closing parenthesis ')' is missing before the end of the criteria.");
        assertThat(paren.get("validationHint").asText()).contains("matching closing character");
        assertThat(paren.get("line").asInt()).isEqualTo(2);
    }

    @Test
    void evaluateValuesReadsJsonKeyValueHeadersAndMetadata() throws Exception {
        JsonNode results = post("/api/filters/evaluate-values", Map.of(
                "expressions", List.of("m.order.total", "k.id", "h.retries", "h.src", "@partition", "@offset", "@ts",
                        "m.order.lines.sku", "m.nothing", "m.a.exist(1)", " "),
                "message", message(4, "{\"order\":{\"total\":12.5,\"lines\":[{\"sku\":\"x\"},{\"sku\":\"y\"}]}}"),
                "keyFormat", "Json", "messageFormat", "Json")).get("results");

        // Values come back in expression order. The sku path over an array yields a JSON array,
        // which reads as "" through findValuesAsText. A missing path, an unknown method and a
        // blank expression each give a null value. The two failures also carry an error text.
        assertThat(results.findValuesAsText("value")).containsExactly(
                "12.5", "k-1", "3", "web", "4", "41", "1700000000000", "", "null", "null", "null");
        assertThat(results.get(7).get("value").toString()).isEqualTo("[\"x\",\"y\"]");
        assertThat(results.get(9).get("error").asText()).startsWith("Unknown SL method 'exist'.");
        assertThat(results.get(10).get("error").asText()).isEqualTo("SL expression is required");
    }

    @Test
    void evaluateValueRowsEvaluatesEachMessageXmlOrJson() throws Exception {
        // With messageFormat Auto, each message is parsed by its own syntax. The first is XML,
        // where the repeated line elements form a list, so qty.sum() is 2 + 3 = 5. The second is
        // JSON with a single line, so the sum is 4.
        JsonNode rows = post("/api/filters/evaluate-value-rows", Map.of(
                "expressions", List.of("m.order.id", "m.order.line.qty.sum()", "@partition"),
                "messages", List.of(
                        message(1, "<order><id>7</id><line><qty>2</qty></line><line><qty>3</qty></line></order>"),
                        message(2, "{\"order\":{\"id\":8,\"line\":[{\"qty\":4}]}}")),
                "messageFormat", "Auto")).get("rows");

        assertThat(rows.get(0).findValuesAsText("value")).containsExactly("7", "5", "1");
        assertThat(rows.get(1).findValuesAsText("value")).containsExactly("8", "4", "2");
    }

    @Test
    void evaluationRejectsTooManyExpressionsOrMessages() throws Exception {
        // 25 expressions for one message, or 201 messages for one expression, go over the endpoint
        // limits and get 400.
        call(HttpMethod.POST, "/api/filters/evaluate-values", Map.of("expressions", Collections.nCopies(25, "m.a"),
                "message", message(0, "{}")), 400);
        call(HttpMethod.POST, "/api/filters/evaluate-value-rows", Map.of("expressions", List.of("m.a"),
                "messages", Collections.nCopies(201, message(0, "{}"))), 400);
    }
}
