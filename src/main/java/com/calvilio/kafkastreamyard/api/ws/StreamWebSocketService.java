/*
 * Hands WebSocket subscribe and unsubscribe requests straight to StreamService without checks of
 * its own. The overloads without a scope id pass an empty string as the scope.
 */
package com.calvilio.kafkastreamyard.api.ws;

import com.calvilio.kafkastreamyard.api.service.StreamService;

import org.springframework.stereotype.Service;

/**
 * Convenience wrapper used by the WebSocket handler.
 */
@Service
public class StreamWebSocketService {
	private final StreamService streamService;

	public StreamWebSocketService(StreamService streamService) {
		this.streamService = streamService;
	}

	public boolean subscribe(String connectionId, String topic, StreamWsSink sink) {
		// Returns whatever StreamService reports for this subscription.
		return streamService.subscribeWs(connectionId, "", topic, sink);
	}

	public boolean subscribe(String connectionId, String scopeId, String topic, StreamWsSink sink) {
		return streamService.subscribeWs(connectionId, scopeId, topic, sink);
	}

	public void unsubscribe(String connectionId, String topic, StreamWsSink sink) {
		streamService.unsubscribeWs(connectionId, "", topic, sink);
	}

	public void unsubscribe(String connectionId, String scopeId, String topic, StreamWsSink sink) {
		streamService.unsubscribeWs(connectionId, scopeId, topic, sink);
	}
}
