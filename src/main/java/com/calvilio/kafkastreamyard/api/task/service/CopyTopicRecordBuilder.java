/*
 * Two static factories copy a source record's topic, partition, timestamp, key, value and headers
 * into a new ProducerRecord, one for String payloads and one for raw byte arrays, with identical
 * option handling. A null options object keeps the key, value and headers and leaves the partition
 * unset. The include flags default to on and only an explicit false turns them off, while
 * partition preservation defaults to off and needs an explicit true.
 */
package com.calvilio.kafkastreamyard.api.task.service;

import com.calvilio.kafkastreamyard.api.task.dto.CopyTopicTaskOptionsDto;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;

/**
 * Builds the outgoing {@link ProducerRecord} for one copy/move message, applying the task options:
 * {@link CopyTopicTaskOptionsDto#includeKey()} / {@link CopyTopicTaskOptionsDto#includeMessage()} /
 * {@link CopyTopicTaskOptionsDto#includeHeaders()} (excluded fields are dropped — copied as {@code null}) and
 * {@link CopyTopicTaskOptionsDto#preservePartitioning()} (the source partition is kept, otherwise the producer partitioner
 * decides). The timestamp is always preserved.
 */
public final class CopyTopicRecordBuilder {

    private CopyTopicRecordBuilder() {
    }

    public static ProducerRecord<String, String> buildStringRecord(
            String topic,
            Integer sourcePartition,
            long timestamp,
            String key,
            String value,
            Headers headers,
            CopyTopicTaskOptionsDto opts
    ) {
        // Only Boolean.FALSE drops the key, so an option left unset (null) still copies it;
        // includeKey=false turns key "k1" into a null key.
        String outKey = opts != null && Boolean.FALSE.equals(opts.includeKey()) ? null : key;
        String outValue = opts != null && Boolean.FALSE.equals(opts.includeMessage()) ? null : value;
        // A new header container is built in both branches rather than passing the source Headers
        // object through; an excluded set becomes an empty container, not null.
        RecordHeaders outHeaders = opts != null && Boolean.FALSE.equals(opts.includeHeaders())
                ? new RecordHeaders()
                : new RecordHeaders(headers);
        // A null partition is passed to ProducerRecord when the flag is false, null or opts is
        // absent, so the producer's partitioner picks one; true keeps, for example, partition 3
        // from the source.
        Integer outPartition = opts != null && Boolean.TRUE.equals(opts.preservePartitioning()) ? sourcePartition : null;
        return new ProducerRecord<>(topic, outPartition, timestamp, outKey, outValue, outHeaders);
    }

    /**
     * Applies exactly the same option rules as buildStringRecord, to key and value bytes that are
     * passed through without conversion.
     */
    public static ProducerRecord<byte[], byte[]> buildBytesRecord(
            String topic,
            Integer sourcePartition,
            long timestamp,
            byte[] key,
            byte[] value,
            Headers headers,
            CopyTopicTaskOptionsDto opts
    ) {
        byte[] outKey = opts != null && Boolean.FALSE.equals(opts.includeKey()) ? null : key;
        byte[] outValue = opts != null && Boolean.FALSE.equals(opts.includeMessage()) ? null : value;
        RecordHeaders outHeaders = opts != null && Boolean.FALSE.equals(opts.includeHeaders())
                ? new RecordHeaders()
                : new RecordHeaders(headers);
        Integer outPartition = opts != null && Boolean.TRUE.equals(opts.preservePartitioning()) ? sourcePartition : null;
        return new ProducerRecord<>(topic, outPartition, timestamp, outKey, outValue, outHeaders);
    }
}
