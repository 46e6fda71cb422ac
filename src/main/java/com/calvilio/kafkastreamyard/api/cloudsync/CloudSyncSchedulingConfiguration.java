/*
 * Registers the periodic cloud sync with Spring's scheduler. It calls
 * CloudSyncService.scheduledSync and computes each next run from the interval in
 * CloudSyncProperties.
 */
package com.calvilio.kafkastreamyard.api.cloudsync;

import java.time.Duration;
import java.time.Instant;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.TriggerContext;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

@Configuration(proxyBeanMethods = false)
public class CloudSyncSchedulingConfiguration implements SchedulingConfigurer {

    private final CloudSyncService service;
    private final CloudSyncProperties properties;

    public CloudSyncSchedulingConfiguration(CloudSyncService service, CloudSyncProperties properties) {
        this.service = service;
        this.properties = properties;
    }

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        taskRegistrar.addTriggerTask(service::scheduledSync, (TriggerContext context) -> {
            Instant completedAt = context.lastCompletion();
            Instant base = completedAt == null ? Instant.now() : completedAt;
            // The interval is read anew at each scheduling, so a change applies from the next run.
            // Runs are spaced from the previous completion: with 5 minutes set, a run ending at
            // time T is followed by one at T plus 5. The first run waits one interval from when
            // the trigger is first asked.
            return base.plus(Duration.ofMinutes(Math.max(1L, properties.getCheckIntervalMinutes())));
        });
    }
}
