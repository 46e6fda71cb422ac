/*
 * Runs a stream end to end over the WebSocket on the real port. The test creates a connection,
 * produces two records, starts a live stream, opens a JDK WebSocket and checks that ping and
 * subscribe are acknowledged. It then restarts the stream as a bounded scan from the beginning and
 * reads messages until a done arrives after a summary, checking message order and record values.
 * Finally it unsubscribes and checks the status shows no subscribers. Collector joins text
 * fragments into the shared received queue, and next takes from that queue, parsing each message
 * as JSON with a type field.
 */
package com.calvilio.kafkastreamyard.api.ws;

import static org.assertj.core.api.Assertions.assertThat;

import com.calvilio.kafkastreamyard.api.ApiTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpMethod;

/**
 * The stream WebSocket on the real port, through the JDK client.
 */
class StreamWebSocketTest extends ApiTestSupport {

    @LocalServerPort
    int port;

    /**
     * Filled by Collector on the socket's thread and drained by next on the test thread; the
     * blocking queue hands messages between the two.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    @Test
    void subscribeReceivesRecordsProgressSummaryAndDone() throws Exception {
        String id = openConnection("ws-stream");
        call(HttpMethod.POST, "/api/connections/" + id + "/topics/ws-stream/produce-batch",
                List.of(Map.of("value", "1"), Map.of("value", "2")), 200);
        Map<String, Object> start = Map.of("connectionId", id, "bootstrapServers", brokers, "topic", "ws-stream",
                "kafkaConsumerPollTime", 100, "live", true);
        post("/api/streams/start", start);
        // join blocks until the handshake completes; from then on every frame goes to the
        // Collector.
        WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://localhost:" + port + "/api/ws/streams"), new Collector()).join();
        Map<String, String> target = Map.of("connectionId", id, "topic", "ws-stream");

        // The pong shows the socket is answering before any subscription is made.
        send(ws, Map.of("type", "ping"));
        assertThat(next().get("type").asText()).isEqualTo("pong");
        send(ws, Map.of("type", "subscribe", "connectionId", id, "topic", "ws-stream"));
        assertThat(next().get("type").asText()).isEqualTo("subscribed");

        // Restarting the stream as a bounded scan from the beginning plays the records to the subscriber.
        Map<String, Object> scan = new HashMap<>(start);
        // start is built with Map.of and cannot be changed, so it is copied; putAll replaces live
        // and adds fromBeginning, while connection, brokers, topic and poll time carry over.
        scan.putAll(Map.of("live", false, "fromBeginning", true));
        post("/api/streams/start", scan);
        List<String> types = new ArrayList<>();
        List<String> values = new ArrayList<>();
        JsonNode msg;
        // Each next waits up to 20 seconds, so the loop fails if done never comes instead of
        // spinning.
        do {
            msg = next();
            types.add(msg.get("type").asText());
            // Only messages carrying a non-null message field hold a record; their value fields
            // are collected in arrival order.
            if (msg.hasNonNull("message")) {
                values.add(msg.get("message").get("value").asText());
            }
        } while (!(types.contains("summary") && msg.get("type").asText().equals("done")));
        send(ws, Map.of("type", "unsubscribe", "connectionId", id, "topic", "ws-stream"));

        // containsSubsequence lets other messages sit between these types but requires this order.
        assertThat(types).containsSubsequence("record", "record", "progress", "summary", "done").doesNotContain("error");
        assertThat(values).containsExactly("1", "2");
        // This is read only after the loop, so it must be the first message queued after the final
        // done.
        assertThat(next().get("type").asText()).isEqualTo("unsubscribed");
        assertThat(get("/api/streams/" + id + "/ws-stream/status").get("subscribers").asInt()).isZero();
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
    }

    /**
     * join waits for the frame to be sent; the JDK WebSocket allows only one send in progress, so
     * the next send cannot overlap this one.
     */
    private void send(WebSocket ws, Map<String, String> message) throws Exception {
        ws.sendText(json.writeValueAsString(message), true).join();
    }

    private JsonNode next() throws Exception {
        // poll gives null after 20 seconds; the named assertion turns a timeout into a clear
        // failure before readTree sees null.
        String msg = received.poll(20, TimeUnit.SECONDS);
        assertThat(msg).as("WebSocket message").isNotNull();
        return json.readTree(msg);
    }

    private final class Collector implements WebSocket.Listener {
        /**
         * Collects the fragments of one message until a frame marked last arrives; the JDK
         * delivers onText calls one at a time, so the builder is not shared between calls.
         */
        private final StringBuilder text = new StringBuilder();

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            text.append(data);
            if (last) {
                received.add(text.toString());
                text.setLength(0);
            }
            // The JDK listener gets one more message per request; the default onOpen makes the
            // first request, so leaving this out would stop delivery after the first fragment.
            webSocket.request(1);
            // Returning null tells the JDK the data may be reclaimed at once, which is fine
            // because it has already been copied into text.
            return null;
        }
    }
}
