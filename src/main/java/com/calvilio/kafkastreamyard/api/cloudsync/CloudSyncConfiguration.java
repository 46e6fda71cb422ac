/*
 * Wires the cloud sync beans: a storage client that combines both provider implementations, and a
 * single-threaded executor for sync work.
 */
package com.calvilio.kafkastreamyard.api.cloudsync;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpClient;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(CloudSyncProperties.class)
public class CloudSyncConfiguration {

    @Bean
    CloudStorageClient cloudStorageClient(CloudSyncProperties properties, ObjectMapper objectMapper) {
        // One HTTP/1.1 client with a 20-second connect timeout is given to
        // BunnyCloudStorageClient. R2CloudStorageClient is built from the properties alone.
        HttpClient httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(20))
                .version(HttpClient.Version.HTTP_1_1)
                .build();
        return new ProviderCloudStorageClient(
                properties,
                new BunnyCloudStorageClient(httpClient, objectMapper, properties),
                new R2CloudStorageClient(properties));
    }

    @Bean(destroyMethod = "shutdown")
    ExecutorService cloudSyncExecutor() {
        // One daemon platform thread runs tasks in submission order and does not keep the JVM
        // alive. shutdown is called when the context closes.
        return Executors.newSingleThreadExecutor(Thread.ofPlatform()
                .name("cloud-sync-")
                .daemon(true)
                .factory());
    }
}
