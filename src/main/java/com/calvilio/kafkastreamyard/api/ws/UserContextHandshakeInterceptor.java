/*
 * Copies the current user from UserContext into the handshake attributes under ATTR_USER and
 * always lets the handshake proceed; afterHandshake does nothing.
 */
package com.calvilio.kafkastreamyard.api.ws;

import com.calvilio.kafkastreamyard.api.auth.UserContext;

import java.util.Map;

import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.server.HandshakeInterceptor;

/**
 * Captures the requesting user at WebSocket handshake time and stashes it in the session attributes,
 * so the {@link StreamWebSocketHandler} can later apply per-user session limits.
 */
public class UserContextHandshakeInterceptor implements HandshakeInterceptor {

    /**
     * Key shared with StreamWebSocketHandler.sessionUserId, which reads the user back from the
     * session attributes.
     */
    public static final String ATTR_USER = "streamyard.user";

    @Override
    public boolean beforeHandshake(
            ServerHttpRequest request,
            ServerHttpResponse response,
            WebSocketHandler wsHandler,
            Map<String, Object> attributes) {
        // The value is stored as returned; if it is null or not a UserPrincipal, the handler
        // counts the session as "anonymous".
        attributes.put(ATTR_USER, UserContext.current());
        return true;
    }

    @Override
    public void afterHandshake(
            ServerHttpRequest request,
            ServerHttpResponse response,
            WebSocketHandler wsHandler,
            Exception exception) {
        // no-op
    }
}
