/*
 * Resolves message templates through the API and checks the generated key, value and headers. The
 * tests cover random and time generators, and references to the key, headers and value. They also
 * cover conditions, random-length loops and the searchable list of template options.
 */
package com.calvilio.kafkastreamyard.api.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.calvilio.kafkastreamyard.api.ApiTestSupport;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class MessageTemplateControllerTest extends ApiTestSupport {

    private JsonNode resolve(String key, String value, Map<String, String> headers) throws Exception {
        JsonNode resolved = post("/api/message-template/resolve", Map.of("key", key, "value", value, "headers", headers));
        ObjectNode payload = (ObjectNode) json.readTree(resolved.get("value").asText());
        return payload.put("@key", resolved.get("key").asText()).set("@headers", resolved.get("headers"));
    }

    @Test
    void generatorsFillKeyValueAndHeaders() throws Exception {
        JsonNode v = resolve("@@guid(1)", """
                {"id":"@@guid(1)","upper":"@@guid(2).toUpper()","n":@@rnd(10,20),"padded":"@@rnd(1,9).toPadded(3)",
                 "at":"@@now","ms":@@now.toMillis(),"pick":"@@rndText('a','b')","chars":"@@rndChars(6).toUpper()",
                 "name":"@@person.fullName","first":"@@person.first_name","email":"@@person.email","org":"@@organization.name",
                 "fx":"@@financials.fx.pair","car":"@@vehicles.cars.vin"}""", Map.of("trace", "@@guid(1)"));

        // guid(1) in the key, the value and a header resolves to one GUID, so the same index gives
        // the same value everywhere in a request.
        assertThat(v.get("id").asText()).matches("[0-9a-f-]{36}")
                .isEqualTo(v.get("@key").asText()).isEqualTo(v.get("@headers").get("trace").asText());
        assertThat(v.get("upper").asText()).matches("[0-9A-F-]{36}");
        assertThat(v.get("n").asInt()).isBetween(10, 20);
        // rnd(1,9) gives a single digit, and toPadded(3) left-pads it with zeros to three
        // characters, for example 7 becomes 007.
        assertThat(v.get("padded").asText()).matches("00[1-9]");
        assertThat(v.get("at").asText()).endsWith("Z");
        assertThat(v.get("ms").asLong()).isPositive();
        assertThat(v.get("pick").asText()).isIn("a", "b");
        assertThat(v.get("chars").asText()).matches("[A-Z0-9_-]{6}");
        assertThat(v.toString()).doesNotContain("@@");
        assertThat(v.get("email").asText()).contains("@");
        // The assertion needs text before and after the first name inside the full name.
        assertThat(v.get("name").asText()).contains(" " + v.get("first").asText() + " ");
    }

    @Test
    void referencesConditionsAndLoopsResolveAgainstThePayload() throws Exception {
        JsonNode v = resolve("{\"id\":\"K-9\"}", """
                {"status":"cancelled","amount":7,"fromKey":"@@k.id","fromHeader":"@@h.src","nested":{"x":1},
                 "fromValue":"@@m.nested.x","state":"@@if(m.status,'cancelled','stop','go')",
                 "size":"@@if(m.amount,'>5','big','small')","web":"@@if(h.src,'app','A','B')",
                 "items":@@forRnd(3){"id":"@@guid()","src":"@@h.src"}}""", Map.of("src", "web"));

        assertThat(v.get("fromKey").asText()).isEqualTo("K-9");
        assertThat(v.get("fromHeader").asText()).isEqualTo("web");
        assertThat(v.get("fromValue").asText()).isEqualTo("1");
        // The if(...) calls compare the value at the path with the second argument. status equals
        // 'cancelled', so the result is 'stop'. amount 7 passes '>5', giving 'big'. The src header
        // is web, not app, giving 'B'.
        assertThat(v.get("state").asText()).isEqualTo("stop");
        assertThat(v.get("size").asText()).isEqualTo("big");
        assertThat(v.get("web").asText()).isEqualTo("B");
        // forRnd(3) repeats its body between 1 and 3 times. Each copy still resolves the src
        // header reference.
        assertThat(v.get("items").size()).isBetween(1, 3);
        assertThat(v.get("items").findValuesAsText("src")).containsOnly("web");
        // A loop count of 0 is refused with 400.
        call(HttpMethod.POST, "/api/message-template/resolve", Map.of("value", "[@@forRnd(0) 1]"), 400);
    }

    @Test
    void optionsAreFilteredBySearchIgnoringCase() throws Exception {
        // The search is matched ignoring case: "GUID" finds the guid options but not now. Without
        // a search more than 600 options come back.
        assertThat(get("/api/message-template/options?search=GUID").get("options").toString()).contains("@@guid()", "@@guidUpper")
                .doesNotContain("@@now");
        assertThat(get("/api/message-template/options").get("options").size()).isGreaterThan(600);
    }
}
