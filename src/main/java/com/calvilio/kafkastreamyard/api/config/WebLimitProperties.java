/*
 * Binds streamyard.web.* limits into a record whose compact constructor replaces missing or
 * out-of-range values with defaults, so every field is non-null and positive after construction.
 */
package com.calvilio.kafkastreamyard.api.config;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.bind.ConstructorBinding;

/**
 * Resource limits for web mode. Values fall back to defaults when unset or non-positive.
 */
@ConfigurationProperties(prefix = "streamyard.web")
public record WebLimitProperties(
        Integer maxStreamsPerUser,
        Integer maxWsSessionsPerUser,
        Integer maxSubscriptionsPerSession,
        Integer maxTotalStreams,
        Duration idleStreamTimeout,
        Duration idleReaperInterval) {

    @ConstructorBinding
    public WebLimitProperties {
        // A configured 0 or -3 becomes 8, the same as unset; the other counts fall back to 4, 8
        // and 64.
        if (maxStreamsPerUser == null || maxStreamsPerUser < 1) {
            maxStreamsPerUser = 8;
        }
        if (maxWsSessionsPerUser == null || maxWsSessionsPerUser < 1) {
            maxWsSessionsPerUser = 4;
        }
        if (maxSubscriptionsPerSession == null || maxSubscriptionsPerSession < 1) {
            maxSubscriptionsPerSession = 8;
        }
        if (maxTotalStreams == null || maxTotalStreams < 1) {
            maxTotalStreams = 64;
        }
        // Zero or negative durations fall back too, so the idle timeout is 15 minutes and the
        // reaper interval one minute unless a positive value is set.
        if (idleStreamTimeout == null || idleStreamTimeout.isNegative() || idleStreamTimeout.isZero()) {
            idleStreamTimeout = Duration.ofMinutes(15);
        }
        if (idleReaperInterval == null || idleReaperInterval.isNegative() || idleReaperInterval.isZero()) {
            idleReaperInterval = Duration.ofMinutes(1);
        }
    }
}
