/*
 * Serves WebSocket clients that subscribe to running streams: each text frame is parsed as JSON
 * and dispatched by type to subscribe, unsubscribe or ping handling. A subscription wraps the
 * session in a WsSink and hands it to StreamWebSocketService, which then pushes records, progress,
 * summaries and completion through that sink. The handler keeps a per-session map of active sinks
 * and, when limits are enabled, the user behind each session. cleanupSession empties both on close
 * or transport error and unregisters every sink. All outbound frames go through sends that lock on
 * the session object.
 */
package com.calvilio.kafkastreamyard.api.ws;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvilio.kafkastreamyard.api.auth.UserPrincipal;
import com.calvilio.kafkastreamyard.api.config.StreamyardProperties;
import com.calvilio.kafkastreamyard.api.config.WebLimitProperties;
import com.calvilio.kafkastreamyard.api.model.StreamKey;
import com.calvilio.kafkastreamyard.api.model.StreamMessage;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

@Component
public class StreamWebSocketHandler extends TextWebSocketHandler {

    private static final Logger log = LoggerFactory.getLogger(StreamWebSocketHandler.class);

    private final ObjectMapper objectMapper;
    private final StreamWebSocketService wsService;

    private final StreamyardProperties properties;
    private final WebLimitProperties limits;

    // session -> (StreamKey -> sink)
    private final ConcurrentHashMap<String, ConcurrentHashMap<StreamKey, StreamWsSink>> sessionSinks =
            new ConcurrentHashMap<>();

    // session -> userId, cached at connect time
    private final ConcurrentHashMap<String, String> sessionUsers = new ConcurrentHashMap<>();

    /**
     * Leaves properties and limits null, which makes webLimitsEnabled false, so sessions and
     * subscriptions are never capped.
     */
    public StreamWebSocketHandler(ObjectMapper objectMapper, StreamWebSocketService wsService) {
        this(objectMapper, wsService, null, null);
    }

    @Autowired
    public StreamWebSocketHandler(
            ObjectMapper objectMapper,
            StreamWebSocketService wsService,
            StreamyardProperties properties,
            WebLimitProperties limits) {
        this.objectMapper = objectMapper;
        this.wsService = wsService;
        this.properties = properties;
        this.limits = limits;
    }

    private boolean webLimitsEnabled() {
        // Limits only apply in auth-enabled mode; absent props = unlimited.
        return properties != null && limits != null && properties.isAuthEnabled();
    }

    @Override
    public void afterConnectionEstablished(WebSocketSession session) {
        // Counts this user's open sessions by scanning the cached user ids. For example, with
        // maxWsSessionsPerUser 3 and three sessions already cached, 3 >= 3 rejects the fourth.
        // Every session without a principal counts as "anonymous", so those sessions share one
        // quota.
        if (webLimitsEnabled()) {
            String userId = sessionUserId(session);
            long openForUser = sessionUsers.values().stream().filter(userId::equals).count();
            if (openForUser >= limits.maxWsSessionsPerUser()) {
                log.info("Rejecting WebSocket connection for user={} — session limit {} reached", userId, limits.maxWsSessionsPerUser());
                // The error frame goes out before the close so the client learns why it was
                // refused. The session is added to neither map, so cleanup has nothing of its own
                // to unregister.
                safeSend(session, new StreamWsServerMessage("error", null, null, null, null, null, null,
                        "Connection limit reached (" + limits.maxWsSessionsPerUser() + " active sessions)"));
                try {
                    session.close(CloseStatus.POLICY_VIOLATION);
                } catch (Exception ignored) {
                    // no-op
                }
                return;
            }
            // Only sessions admitted while limits are on are cached here, so the count above
            // covers accepted sessions only; cleanupSession removes the entry again.
            sessionUsers.put(session.getId(), userId);
        }
        // An empty sink map marks the session as ready for subscriptions; onSubscribe recreates it
        // with computeIfAbsent if it is missing.
        sessionSinks.put(session.getId(), new ConcurrentHashMap<>());
    }

    /**
     * Falls back to "anonymous" when attributes are absent, when the stored value is not a
     * UserPrincipal, or when its id is null.
     */
    private static String sessionUserId(WebSocketSession session) {
        Map<String, Object> attrs = session.getAttributes();
        if (attrs == null) {
            return "anonymous";
        }
        Object u = attrs.get(UserContextHandshakeInterceptor.ATTR_USER);
        if (u instanceof UserPrincipal p && p.id() != null) {
            return p.id();
        }
        return "anonymous";
    }

    @Override
    protected void handleTextMessage(WebSocketSession session, TextMessage message) throws Exception {
        final StreamWsClientMessage msg;
        try {
            // Any parse failure is answered with an "Invalid JSON" error frame and the frame is
            // otherwise ignored; the session stays open.
            msg = objectMapper.readValue(message.getPayload(), StreamWsClientMessage.class);
        } catch (Exception e) {
            safeSend(session, new StreamWsServerMessage("error", null, null, null, null, null, null, "Invalid JSON"));
            return;
        }

        // Type matching ignores case and surrounding spaces, so " Subscribe " is handled as
        // subscribe; a null type becomes empty and is rejected just below.
        String type = Objects.toString(msg.type(), "").trim().toLowerCase();
        if (type.isEmpty()) {
            safeSend(session, new StreamWsServerMessage("error", null, null, null, null, null, null, "Missing message type"));
            return;
        }

        if ("subscribe".equals(type)) {
            onSubscribe(session, msg);
            return;
        }

        if ("ping".equals(type)) {
            safeSend(session, new StreamWsServerMessage("pong", null, null, null, null, null, null, null));
            return;
        }

        // Anything other than subscribe, ping or unsubscribe gets an error that names the
        // normalized type.
        if (!"unsubscribe".equals(type)) {
            safeSend(session, new StreamWsServerMessage("error", null, null, null, null, null, null,
                    "Unknown message type: " + type));
            return;
        }

        onUnsubscribe(session, msg);
    }

    private void onSubscribe(WebSocketSession session, StreamWsClientMessage msg) {
        // connectionId and topic are trimmed and must be non-blank; scopeId is normalized so that
        // a missing scope still forms a stable key.
        String connectionId = Objects.toString(msg.connectionId(), "").trim();
        String scopeId = normalizeScopeId(msg.scopeId());
        String topic = Objects.toString(msg.topic(), "").trim();

        if (connectionId.isEmpty() || topic.isEmpty()) {
            // Blank fields are echoed as null in the error, so the client sees which ones were
            // missing.
            safeSend(session, new StreamWsServerMessage("error", connectionId.isEmpty() ? null : connectionId, scopeId,
                    topic.isEmpty() ? null : topic, null, null, null, "Missing connectionId/topic"));
            return;
        }

        StreamKey key = new StreamKey(connectionId, scopeId, topic);

        ConcurrentHashMap<StreamKey, StreamWsSink> sinks = sessionSinks.computeIfAbsent(session.getId(),
                _k -> new ConcurrentHashMap<>());

        // A repeated subscribe for the same key sends no reply and does not register a second sink
        // with the service.
        if (sinks.containsKey(key)) {
            // idempotent
            return;
        }

        // Per-session subscription cap (auth-enabled only). Duplicates are not re-registered, so those don't count.
        if (webLimitsEnabled() && sinks.size() >= limits.maxSubscriptionsPerSession()) {
            // Example: with maxSubscriptionsPerSession 5 and five sinks held, a sixth distinct key
            // is refused here and the service is never called.
            safeSend(session, new StreamWsServerMessage("error", connectionId, scopeId, topic, null, null, null,
                    "Subscription limit reached (" + limits.maxSubscriptionsPerSession() + " per session)"));
            return;
        }

        // The sink tags every outbound frame with this key's connectionId, scopeId and topic, so
        // the client can tell concurrent streams on one session apart.
        StreamWsSink sink = new WsSink(session, objectMapper, connectionId, scopeId, topic);

        // The sink is stored only after the service accepts it. On false nothing is kept, so a
        // later unsubscribe for this key is silently ignored.
        boolean ok = wsService.subscribe(connectionId, scopeId, topic, sink);

        if (!ok) {
            safeSend(session, new StreamWsServerMessage("error", connectionId, scopeId, topic, null, null, null,
                    "Stream not started for connectionId/topic"));
            return;
        }

        sinks.put(key, sink);
        safeSend(session, new StreamWsServerMessage("subscribed", connectionId, scopeId, topic, null, null, null, null));
    }

    private void onUnsubscribe(WebSocketSession session, StreamWsClientMessage msg) {
        String connectionId = Objects.toString(msg.connectionId(), "").trim();
        String scopeId = normalizeScopeId(msg.scopeId());
        String topic = Objects.toString(msg.topic(), "").trim();

        if (connectionId.isEmpty() || topic.isEmpty()) {
            safeSend(session, new StreamWsServerMessage("error", connectionId.isEmpty() ? null : connectionId, scopeId,
                    topic.isEmpty() ? null : topic, null, null, null, "Missing connectionId/topic"));
            return;
        }

        StreamKey key = new StreamKey(connectionId, scopeId, topic);
        // A session with no sink map, or no sink for this key, gets no reply at all, unlike the
        // subscribe path.
        ConcurrentHashMap<StreamKey, StreamWsSink> sinks = sessionSinks.get(session.getId());
        if (sinks == null) {
            return;
        }

        // Removing first and passing that same instance to the service means unsubscribe only ever
        // hands back a sink this session registered.
        StreamWsSink sink = sinks.remove(key);
        if (sink == null) {
            return;
        }

        wsService.unsubscribe(connectionId, scopeId, topic, sink);

        safeSend(session, new StreamWsServerMessage("unsubscribed", connectionId, scopeId, topic, null, null, null, null));
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
        // Both close and transport error run cleanup, so it may run twice for one session; the
        // second call finds no map and returns early.
        cleanupSession(session);
    }

    @Override
    public void handleTransportError(WebSocketSession session, Throwable exception) {
        log.debug("WebSocket transport error sessionId={}", session.getId(), exception);
        cleanupSession(session);
    }

    private void cleanupSession(WebSocketSession session) {
        sessionUsers.remove(session.getId());
        // The map is detached from sessionSinks before iterating, so later frames for this session
        // no longer see its sinks.
        Map<StreamKey, StreamWsSink> sinks = sessionSinks.remove(session.getId());
        if (sinks == null || sinks.isEmpty()) {
            return;
        }

        // Each unsubscribe is wrapped on its own, so one failing sink does not stop the rest from
        // being unregistered.
        for (Map.Entry<StreamKey, StreamWsSink> e : sinks.entrySet()) {
            StreamKey key = e.getKey();
            StreamWsSink sink = e.getValue();
            try {
                wsService.unsubscribe(key.connectionId(), key.scopeId(), key.topic(), sink);
            } catch (Exception ignored) {
                // no-op
            }
        }
        try {
            sinks.clear();
        } catch (Exception ignored) {
            // no-op
        }
    }

    /**
     * Null or blank scope ids become the literal "empty": null and "  " both map to "empty", while
     * " a " maps to "a". Subscribe and unsubscribe both call this, so their keys agree.
     */
    private static String normalizeScopeId(String scopeId) {
        String s = Objects.toString(scopeId, "").trim();
        return s.isEmpty() ? "empty" : s;
    }

    /**
     * Checks isOpen before serializing to skip the work, then again under the lock because the
     * session may have closed in between. Locking on the session object, the same monitor WsSink
     * uses, keeps handler replies and stream frames from being written at the same time.
     * Serialization and send errors are swallowed, so a failed reply is silent.
     */
    private void safeSend(WebSocketSession session, StreamWsServerMessage msg) {
        if (session == null || !session.isOpen()) {
            return;
        }
        try {
            String json = objectMapper.writeValueAsString(msg);
            synchronized (session) {
                if (session.isOpen()) {
                    session.sendMessage(new TextMessage(json));
                }
            }
        } catch (Exception ignored) {
            // no-op
        }
    }

    /**
     * Static nested class, so it cannot reach the handler's safeSend and carries its own copy.
     * Each method fills at most one payload slot of StreamWsServerMessage and labels the frame by
     * its type.
     */
    private static final class WsSink implements StreamWsSink {

        private final WebSocketSession session;
        private final ObjectMapper objectMapper;
        private final String connectionId;
        private final String scopeId;
        private final String topic;

        private WsSink(WebSocketSession session, ObjectMapper objectMapper, String connectionId, String scopeId, String topic) {
            this.session = session;
            this.objectMapper = objectMapper;
            this.connectionId = connectionId;
            this.scopeId = scopeId;
            this.topic = topic;
        }

        @Override
        public void sendRecord(StreamMessage msg) {
            safeSend(new StreamWsServerMessage("record", connectionId, scopeId, topic, msg, null, null, null));
        }

        @Override
        public void sendProgress(StreamScanProgress progress) {
            safeSend(new StreamWsServerMessage("progress", connectionId, scopeId, topic, null, progress, null, null));
        }

        @Override
        public void sendSummary(StreamScanSummary summary) {
            safeSend(new StreamWsServerMessage("summary", connectionId, scopeId, topic, null, null, summary, null));
        }

        @Override
        public void sendDone() {
            // Carries no payload; only the type and the key fields are set.
            safeSend(new StreamWsServerMessage("done", connectionId, scopeId, topic, null, null, null, null));
        }

        @Override
        public void sendError(String message) {
            safeSend(new StreamWsServerMessage("error", connectionId, scopeId, topic, null, null, null, message));
        }

        /**
         * Follows the same open-check, lock and swallow rules as the handler's safeSend. Locking
         * the shared session object keeps these frames from interleaving with handler replies.
         */
        private void safeSend(StreamWsServerMessage m) {
            if (session == null || !session.isOpen()) {
                return;
            }
            try {
                String json = objectMapper.writeValueAsString(m);
                synchronized (session) {
                    if (session.isOpen()) {
                        session.sendMessage(new TextMessage(json));
                    }
                }
            } catch (Exception ignored) {
                // no-op
            }
        }
    }
}
