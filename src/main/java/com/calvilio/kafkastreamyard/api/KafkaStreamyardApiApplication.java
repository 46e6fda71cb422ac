/*
 * Boots the Spring application with both property records bound and scheduling enabled, loads
 * stored connections before serving, and prints the API port once startup completes. The port is
 * captured when the web server initializes and read later when the application reports ready, so
 * the two listeners share apiServerPort and rely on Spring publishing those events in that order.
 */
package com.calvilio.kafkastreamyard.api;

import com.calvilio.kafkastreamyard.api.config.StreamyardProperties;
import com.calvilio.kafkastreamyard.api.config.WebLimitProperties;
import com.calvilio.kafkastreamyard.api.kafka.store.KafkaConnectionStore;

import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableConfigurationProperties({ StreamyardProperties.class, WebLimitProperties.class })
@EnableScheduling
public class KafkaStreamyardApiApplication {

    // Stays zero until the web server event arrives, and stays zero if no web server starts, which
    // suppresses the ready line.
    private int apiServerPort;

    public static void main(String[] args) {
        SpringApplication.run(KafkaStreamyardApiApplication.class, args);
    }

    @Bean
    ApplicationRunner ensureWorkingDirAndSeedConnections(KafkaConnectionStore connectionStore) {
        // Runs connectionStore.load() once after the context refreshes, before
        // ApplicationReadyEvent is published.
        return _args -> connectionStore.load();
    }

    @EventListener
    void captureApiServerPort(WebServerInitializedEvent event) {
        this.apiServerPort = event.getWebServer().getPort();
    }

    @EventListener
    void reportApiServerPort(ApplicationReadyEvent _event) {
        // Skips the announcement when no port was captured.
        if (this.apiServerPort > 0) {
            // Announce the bound port on stdout once the application is ready.
            System.out.println("KAFKA_STREAMYARD_API_READY=" + this.apiServerPort);
        }
    }
}
