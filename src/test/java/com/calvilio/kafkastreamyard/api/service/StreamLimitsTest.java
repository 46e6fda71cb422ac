/*
 * Covers the per-user stream rules in auth mode, with every call made as a specific user. A live
 * stream that nobody subscribes to is stopped, and a user is refused a second topic while their
 * first stream runs. start() and running() wrap the start and status endpoints with the caller's
 * token and the expected status.
 */
package com.calvilio.kafkastreamyard.api.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.calvilio.kafkastreamyard.api.AuthModeTestSupport;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** Streams in auth mode: one per user, reaped after 2 s without a subscriber. */
class StreamLimitsTest extends AuthModeTestSupport {

    private void start(String token, String connectionId, String topic, int expectedStatus) throws Exception {
        as(token, HttpMethod.POST, "/api/streams/start",
                Map.of("connectionId", connectionId, "bootstrapServers", brokers, "topic", topic, "live", true), expectedStatus);
    }

    private boolean running(String token, String connectionId, String topic) throws Exception {
        return as(token, HttpMethod.GET, "/api/streams/" + connectionId + "/" + topic + "/status", null, 200)
                .get("running").asBoolean();
    }

    @Test
    void idleStreamIsReapedAfterTheTimeout() throws Exception {
        String connectionId = openConnectionAsAdmin("reaper-conn");
        as(adminCookie(), HttpMethod.POST, "/api/connections/" + connectionId + "/topics",
                Map.of("name", "reaper-topic", "partitions", 1, "replicationFactor", 1), 200);
        String user = newUser("reaper-user");
        // Started live and never subscribed to, so only the idle timeout can stop it.
        start(user, connectionId, "reaper-topic", 200);
        assertThat(running(user, connectionId, "reaper-topic")).isTrue();

        // Polls the status every 200 ms for up to 10 s, well past the idle timeout.
        long deadline = System.currentTimeMillis() + 10_000;
        while (running(user, connectionId, "reaper-topic") && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertThat(running(user, connectionId, "reaper-topic")).isFalse();
        // Reaped, so it no longer counts against the user's one stream.
        start(user, connectionId, "reaper-other-topic", 200);
    }

    @Test
    void eachUserMayRunOneStream() throws Exception {
        String connectionId = openConnectionAsAdmin("cap-conn");
        String first = newUser("cap-first");
        String second = newUser("cap-second");
        start(first, connectionId, "cap-a", 200);
        // Starting the same topic again is accepted and does not use up the user's one stream.
        start(first, connectionId, "cap-a", 200);
        // A different topic for the same user is refused with 429.
        start(first, connectionId, "cap-b", 429);
        // The cap is per user: another user may start the very topic the first user was refused.
        start(second, connectionId, "cap-b", 200);
    }
}
