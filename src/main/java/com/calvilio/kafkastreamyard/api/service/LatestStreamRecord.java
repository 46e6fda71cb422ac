package com.calvilio.kafkastreamyard.api.service;

import com.calvilio.kafkastreamyard.api.model.StreamMessage;
import java.util.List;
import org.apache.kafka.common.header.Header;

/**
 * A decoded record held back for keep-latest-only playback, with the raw headers and formats the
 * filter needs when the record is finally evaluated.
 */
record LatestStreamRecord(StreamMessage message, List<Header> headers, String keyFormat, String messageFormat) {
}
