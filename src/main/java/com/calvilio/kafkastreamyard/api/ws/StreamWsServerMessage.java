package com.calvilio.kafkastreamyard.api.ws;

import com.calvilio.kafkastreamyard.api.model.StreamMessage;

/**
 * Server-to-client websocket message.
 *
 * <p>The handler emits messages with a {@code type} discriminator and one or more payload fields.
 * Only the field relevant for the given {@code type} should be non-null.</p>
 *
 * @param type Message type (subscribed, unsubscribed, pong, record, progress, summary, done, error).
 * @param connectionId Stream connection id.
 * @param scopeId Selection scope; {@code "empty"} if the client gave none.
 * @param topic Stream topic name.
 * @param message Single consumed message (for <code>type=record</code>).
 * @param progress Scan progress update (for <code>type=progress</code>).
 * @param summary Scan completion summary (for <code>type=summary</code>).
 * @param error Error text (for <code>type=error</code>).
 */
public record StreamWsServerMessage(
	String type,
	String connectionId,
	String scopeId,
	String topic,
	StreamMessage message,
	StreamScanProgress progress,
	StreamScanSummary summary,
	String error
) {
}
