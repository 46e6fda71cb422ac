package com.calvilio.kafkastreamyard.api.ws;

/**
 * Client-to-server websocket message.
 *
 * <p>Used for subscribing to a logical stream ({@code connectionId} + {@code topic}),
 * unsubscribing a previous subscription, or pinging the server.</p>
 *
 * @param type One of: subscribe, unsubscribe, ping.
 * @param connectionId Target connection id.
 * @param scopeId Target selection scope; may be blank.
 * @param topic Target topic name.
 */
public record StreamWsClientMessage(
	String type,
	String connectionId,
	String scopeId,
	String topic
) {
}
