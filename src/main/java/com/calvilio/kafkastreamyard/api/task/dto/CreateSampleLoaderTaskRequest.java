/*
 * Carries a request to create a sample loader task. It names the target connection and topic, the
 * key, value and header templates, the message count, delay and burst settings, and the partition
 * choice. It also holds session variables and optional driver rows. Two shorter constructors let
 * callers omit the trailing fields; each fills the missing ones with empty or null defaults.
 */
package com.calvilio.kafkastreamyard.api.task.dto;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

public record CreateSampleLoaderTaskRequest(
        String connectionName,
        String topic,
        String sampleName,
        Integer quantity,
        SampleLoaderDelayMode delayMode,
        Long fixedDelayMs,
        Long randomMinDelayMs,
        Long randomMaxDelayMs,
        Integer minBurstCount,
        Integer maxBurstCount,
        String key,
        String value,
        Map<String, String> headers,
        Integer partition,
        String partitionCalculator,
        String producerPartitioner,
        Map<String, SampleLoaderSessionVarDto> sessionVars,
        String driverSource,
        String driverFileName,
        List<JsonNode> driverRows
) {
    /**
     * The sixteen-argument form is for callers without session variables or driver data. It
     * supplies an empty sessionVars map, null driverSource and driverFileName, and an empty
     * driverRows list, so those collections are never null here.
     */
    public CreateSampleLoaderTaskRequest(
            String connectionName,
            String topic,
            String sampleName,
            Integer quantity,
            SampleLoaderDelayMode delayMode,
            Long fixedDelayMs,
            Long randomMinDelayMs,
            Long randomMaxDelayMs,
            Integer minBurstCount,
            Integer maxBurstCount,
            String key,
            String value,
            Map<String, String> headers,
            Integer partition,
            String partitionCalculator,
            String producerPartitioner
    ) {
        this(connectionName, topic, sampleName, quantity, delayMode, fixedDelayMs,
                randomMinDelayMs, randomMaxDelayMs, minBurstCount, maxBurstCount,
                key, value, headers, partition, partitionCalculator, producerPartitioner,
                Map.of(), null, null, List.of());
    }

    /**
     * Keeps the given sessionVars as passed, which may be null. Driver fields get the same
     * defaults as the shorter constructor: null source, null file name and an empty row list.
     */
    public CreateSampleLoaderTaskRequest(
            String connectionName,
            String topic,
            String sampleName,
            Integer quantity,
            SampleLoaderDelayMode delayMode,
            Long fixedDelayMs,
            Long randomMinDelayMs,
            Long randomMaxDelayMs,
            Integer minBurstCount,
            Integer maxBurstCount,
            String key,
            String value,
            Map<String, String> headers,
            Integer partition,
            String partitionCalculator,
            String producerPartitioner,
            Map<String, SampleLoaderSessionVarDto> sessionVars
    ) {
        this(connectionName, topic, sampleName, quantity, delayMode, fixedDelayMs,
                randomMinDelayMs, randomMaxDelayMs, minBurstCount, maxBurstCount,
                key, value, headers, partition, partitionCalculator, producerPartitioner,
                sessionVars, null, null, List.of());
    }
}
