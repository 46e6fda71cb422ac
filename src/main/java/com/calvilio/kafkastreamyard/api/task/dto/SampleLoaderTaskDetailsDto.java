/*
 * Describes an existing sample loader task: the settings it was created with, plus progress as a
 * writtenCount total and per-partition entries.
 */
package com.calvilio.kafkastreamyard.api.task.dto;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

/**
 * The fields follow CreateSampleLoaderTaskRequest, with writtenCount and partitions added.
 */
public record SampleLoaderTaskDetailsDto(
        String connectionName,
        String topic,
        String sampleName,
        Integer quantity,
        Long writtenCount,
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
        List<SampleLoaderPartitionProgressDto> partitions,
        String driverSource,
        String driverFileName,
        List<JsonNode> driverRows
) {
}
