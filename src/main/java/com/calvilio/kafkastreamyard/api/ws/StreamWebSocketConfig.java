/*
 * Registers the stream handler at /api/ws/streams together with the user-capturing handshake
 * interceptor, so every session arrives with the requesting user already in its attributes.
 */
package com.calvilio.kafkastreamyard.api.ws;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

@Configuration
@EnableWebSocket
public class StreamWebSocketConfig implements WebSocketConfigurer {

    private final StreamWebSocketHandler handler;

    public StreamWebSocketConfig(StreamWebSocketHandler handler) {
        this.handler = handler;
    }

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        // The interceptor runs during the handshake, before the handler's
        // afterConnectionEstablished, which is where the stored user is read for the per-user
        // session limit.
        registry.addHandler(handler, "/api/ws/streams")
                .addInterceptors(new UserContextHandshakeInterceptor())
                .setAllowedOriginPatterns("*");
    }
}
