/*
 * Runs on a schedule and, only when auth is enabled, asks StreamService to stop streams that have
 * been idle longer than the web idle timeout. It logs how many were stopped whenever that count is
 * positive.
 */
package com.calvilio.kafkastreamyard.api.service;

import com.calvilio.kafkastreamyard.api.config.StreamyardProperties;
import com.calvilio.kafkastreamyard.api.config.WebLimitProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Periodically asks the stream service to stop streams that have been idle
 * longer than the configured idle timeout.
 */
@Component
public class StreamIdleReaper {

    private static final Logger log = LoggerFactory.getLogger(StreamIdleReaper.class);

    private final StreamService streamService;
    private final StreamyardProperties properties;
    private final WebLimitProperties limits;

    public StreamIdleReaper(StreamService streamService, StreamyardProperties properties, WebLimitProperties limits) {
        this.streamService = streamService;
        this.properties = properties;
        this.limits = limits;
    }

    /**
     * One property sets both delays, so the first pass waits a full interval; the default is 60000
     * ms.
     */
    @Scheduled(
            fixedDelayString = "${streamyard.web.idle-reaper-interval:60000}",
            initialDelayString = "${streamyard.web.idle-reaper-interval:60000}"
    )
    public void reap() {
        if (!properties.isAuthEnabled()) {
            // Idle streams are only reaped when auth is enabled.
            return;
        }
        // The returned count only drives the log line; a zero or negative result stays silent.
        int reaped = streamService.reapIdleStreams(limits.idleStreamTimeout());
        if (reaped > 0) {
            log.info("Reaped {} idle stream session(s)", reaped);
        }
    }
}
