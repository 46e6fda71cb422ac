/*
 * A base class for API integration tests. It boots the full application on a random port with
 * MockMvc and an embedded Kafka broker, and points the working dir at a fresh temp directory.
 * Subclasses get helpers that send JSON, check the status and parse the answer. The temp dir is
 * created in the static initializer, before Spring asks for dynamic properties, so workingDir can
 * register it. brokers is filled by injection once the context exists, and openConnection relies
 * on it.
 */
package com.calvilio.kafkastreamyard.api;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The application as the program joins it, against one embedded KRaft broker with the ACL
 * authorizer, and one working dir shared by every test class that extends this (so they share one
 * Spring context: use names of your own).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
@EmbeddedKafka(kraft = true, partitions = 1, brokerProperties = {
        "authorizer.class.name=org.apache.kafka.metadata.authorizer.StandardAuthorizer",
        "allow.everyone.if.no.acl.found=true",
        "super.users=User:ANONYMOUS"})
public abstract class ApiTestSupport {

    protected static final Path WORKING_DIR;

    static {
        try {
            // Created once per JVM when the class loads, so every context built from this class
            // shares the same directory.
            WORKING_DIR = Files.createTempDirectory("streamyard-test");
        } catch (IOException e) {
            // A checked exception cannot leave a static initializer, so it is rethrown unchecked
            // and the class fails to load.
            throw new UncheckedIOException(e);
        }
    }

    @DynamicPropertySource
    static void workingDir(DynamicPropertyRegistry registry) {
        // Passed as a supplier, so the value is read when the environment asks for it.
        registry.add("streamyard.working-dir", WORKING_DIR::toString);
        // Nothing listens there: the licence jobs talk to a server of their own tests.
        registry.add("streamyard.license-server-base-url", () -> "http://localhost:9");
    }

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected ObjectMapper json;

    protected String brokers;

    /**
     * From this context's broker, not the JVM-wide spring.embedded.kafka.brokers property, which
     * the broker of another test context overwrites.
     */
    @Autowired
    void brokers(EmbeddedKafkaBroker broker) {
        this.brokers = broker.getBrokersAsString();
    }

    /** Sends body (as JSON, unless null) and checks the status; answers the JSON body or null. */
    protected JsonNode call(HttpMethod method, String path, Object body, int expectedStatus) throws Exception {
        return call(request(method, path), body, expectedStatus);
    }

    /** Like call() above, for a request already built (e.g. with a cookie). */
    protected JsonNode call(MockHttpServletRequestBuilder builder, Object body, int expectedStatus) throws Exception {
        // A null body sends neither a content type nor content, as for a GET.
        if (body != null) {
            builder.contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsString(body));
        }
        // A status mismatch fails the test with an AssertionError before the body is read.
        String response = mvc.perform(builder).andExpect(status().is(expectedStatus))
                .andReturn().getResponse().getContentAsString();
        // An empty or whitespace-only answer, such as a 204, gives null rather than a parse error.
        return response.isBlank() ? null : json.readTree(response);
    }

    /** Opens a session on the embedded broker, as a client does; answers its connectionId. */
    protected String openConnection(String name) throws Exception {
        // The body sent is {"connection":{"name":name,"servers":brokers}}. Map.of rejects a null
        // name.
        return post("/api/connections/open", Map.of("connection", Map.of("name", name, "servers", brokers)))
                .get("connectionId").asText();
    }

    protected JsonNode get(String path) throws Exception {
        // Expects exactly 200; use call for any other status.
        return call(HttpMethod.GET, path, null, 200);
    }

    protected JsonNode post(String path, Object body) throws Exception {
        return call(HttpMethod.POST, path, body, 200);
    }
}
