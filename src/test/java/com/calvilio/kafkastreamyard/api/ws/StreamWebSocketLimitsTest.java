/*
 * Checks the stream WebSocket when authentication is on. A handshake without a session cookie
 * fails with 401. A signed-in user may hold one socket at a time: a second socket for that user
 * gets a limit message and is closed with POLICY_VIOLATION, while a different user connects
 * normally. Once the first socket has closed, the same user can connect again. connect opens each
 * socket through Spring's standard client, queues every text frame and completes a future on
 * close, and Socket bundles these so the test can ping a socket or wait for it to close.
 */
package com.calvilio.kafkastreamyard.api.ws;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.calvilio.kafkastreamyard.api.AuthModeTestSupport;
import com.calvilio.kafkastreamyard.api.auth.SessionManager;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/** /api/ws/streams in auth mode: the handshake needs a session, and each user gets one socket. */
class StreamWebSocketLimitsTest extends AuthModeTestSupport {

    /**
     * Holds the random port the embedded server listens on; connect builds the socket URL from it.
     */
    @LocalServerPort
    int port;

    private record Socket(WebSocketSession session, BlockingQueue<String> messages, CompletableFuture<CloseStatus> closed) {
        /**
         * Returns the next queued message, not necessarily the reply to this ping; poll gives null
         * after 5 seconds, and the caller's contains("pong") then fails.
         */
        String ping() throws Exception {
            session.sendMessage(new TextMessage("{\"type\":\"ping\"}"));
            return messages.poll(5, TimeUnit.SECONDS);
        }
    }

    private Socket connect(String token) throws Exception {
        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        CompletableFuture<CloseStatus> closed = new CompletableFuture<>();
        WebSocketHttpHeaders headers = new WebSocketHttpHeaders();
        // With no token, no cookie is sent, which is the case the test expects to be refused at
        // the handshake.
        if (token != null) {
            headers.add("Cookie", SessionManager.COOKIE_NAME + "=" + token);
        }
        // get blocks until the handshake finishes, so a refused handshake surfaces here as an
        // exception whose message the test checks for "401".
        WebSocketSession session = new StandardWebSocketClient().execute(new TextWebSocketHandler() {
            @Override
            protected void handleTextMessage(WebSocketSession s, TextMessage message) {
                messages.add(message.getPayload());
            }

            @Override
            public void afterConnectionClosed(WebSocketSession s, CloseStatus status) {
                // Completing with the server's close status lets a test wait for the close and
                // check its code.
                closed.complete(status);
            }
        }, headers, URI.create("ws://localhost:" + port + "/api/ws/streams")).get(5, TimeUnit.SECONDS);
        return new Socket(session, messages, closed);
    }

    @Test
    void handshakeCarriesTheSignedInUserWhoGetsOneSocket() throws Exception {
        assertThatThrownBy(() -> connect(null)).hasMessageContaining("401");
        String first = newUser("ws-first");
        Socket open = connect(first);
        assertThat(open.ping()).contains("pong");

        // The duplicate socket still passes the handshake: the refusal arrives as a text message,
        // followed by a close with POLICY_VIOLATION.
        Socket refused = connect(first);
        assertThat(refused.messages().poll(5, TimeUnit.SECONDS)).contains("Connection limit reached (1 active sessions)");
        assertThat(refused.closed().get(5, TimeUnit.SECONDS)).isEqualTo(CloseStatus.POLICY_VIOLATION);

        Socket other = connect(newUser("ws-second"));
        assertThat(other.ping()).contains("pong");

        // The test waits for the first socket's close to complete before reconnecting, so the new
        // connect is not made while that socket is still open.
        open.session().close();
        open.closed().get(5, TimeUnit.SECONDS);
        assertThat(connect(first).ping()).contains("pong");
    }
}
