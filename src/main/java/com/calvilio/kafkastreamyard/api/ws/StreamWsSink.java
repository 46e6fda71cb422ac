package com.calvilio.kafkastreamyard.api.ws;

import com.calvilio.kafkastreamyard.api.model.StreamMessage;

/**
 * Callback interface for streaming live stream data/events to WebSocket clients.
 */
public interface StreamWsSink {
	/**
	 * Send a single consumed record.
	 *
	 * @param message Stream message payload.
	 */
	void sendRecord(StreamMessage message);

	/**
	 * Send scan progress.
	 *
	 * @param progress Scan progress snapshot.
	 */
	void sendProgress(StreamScanProgress progress);

	/**
	 * Send a final scan summary.
	 *
	 * @param summary Scan summary snapshot.
	 */
	void sendSummary(StreamScanSummary summary);

	/**
	 * Send a "done" event.
	 */
	void sendDone();
	/**
	 * Send an error event.
	 *
	 * @param message Error description.
	 */
	void sendError(String message);
}
