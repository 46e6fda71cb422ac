/*
 * Runs Kafka topic scans and live tails for API callers, decodes each record, filters it, keeps
 * recent matches in a bounded buffer and pushes them to Server-Sent Events emitters and WebSocket
 * sinks. Each scan is a StreamSession keyed by connection id, normalized scope id and topic. start
 * creates, replaces or reconfigures the session atomically in the shared map and then starts its
 * worker thread, while stop, status, buffer and the subscribe methods only look sessions up by
 * key. runTaskStream runs the same poll loop on the calling thread for a session kept outside the
 * map. Per-user and total stream caps apply only when auth and limit settings are present, and
 * reapIdleStreams removes map sessions that have had no subscribers for a given time.
 */
package com.calvilio.kafkastreamyard.api.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvilio.kafkastreamyard.api.auth.UserContext;
import com.calvilio.kafkastreamyard.api.config.StreamyardProperties;
import com.calvilio.kafkastreamyard.api.config.WebLimitProperties;
import com.calvilio.kafkastreamyard.api.dto.DetectSchemaTypesRequest;
import com.calvilio.kafkastreamyard.api.dto.DetectSchemaTypesResponse;
import com.calvilio.kafkastreamyard.api.dto.StartStreamRequest;
import com.calvilio.kafkastreamyard.api.dto.StreamStatusResponse;
import com.calvilio.kafkastreamyard.api.filter.MessageFilterEngine;
import com.calvilio.kafkastreamyard.api.kafka.codec.ConsumerOffsetsDecoder;
import com.calvilio.kafkastreamyard.api.kafka.dto.ConnectionDetails;
import com.calvilio.kafkastreamyard.api.kafka.service.KafkaAdminSessionManager;
import com.calvilio.kafkastreamyard.api.kafka.service.SchemaRegistryClient;
import com.calvilio.kafkastreamyard.api.kafka.service.SchemaWireDecoder;
import com.calvilio.kafkastreamyard.api.model.StreamHeader;
import com.calvilio.kafkastreamyard.api.model.StreamKey;
import com.calvilio.kafkastreamyard.api.model.StreamMessage;
import com.calvilio.kafkastreamyard.api.task.service.TaskKafkaClientFactory;
import com.calvilio.kafkastreamyard.api.ws.StreamScanProgress;
import com.calvilio.kafkastreamyard.api.ws.StreamScanSummary;
import com.calvilio.kafkastreamyard.api.ws.StreamWsSink;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndTimestamp;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Spring singleton, so the sessions map and taskSessions set are shared by every request thread
 * and every worker thread. All public methods reject a blank connectionId or topic with
 * IllegalArgumentException through required.
 */
@Service
public class StreamService {
    private static final Logger log = LoggerFactory.getLogger(StreamService.class);
    /**
     * Sessions reachable by key from stop, status, buffer and subscribe. start writes to it only
     * inside compute, and reapIdleStreams removes an entry only if it still maps to the session it
     * checked.
     */
    private final ConcurrentHashMap<StreamKey, StreamSession> sessions = new ConcurrentHashMap<>();
    /**
     * Sessions currently run by runTaskStream. They are never put into the sessions map, so
     * nothing looks them up by key; they are kept here only so that enforceStreamCaps counts them.
     */
    private final Set<StreamSession> taskSessions = ConcurrentHashMap.newKeySet();
    private final MessageFilterEngine filterEngine;
    private final ObjectMapper objectMapper;
    private final KafkaAdminSessionManager sessionManager;
    private final TaskKafkaClientFactory kafkaClientFactory;
    private final SchemaRegistryClient schemaRegistryClient;
    /**
     * Null when the five-argument constructor is used, which turns every stream limit off.
     */
    private final StreamyardProperties properties;
    private final WebLimitProperties webLimits;

    /**
     * Constructor without limit settings: it delegates with null properties and limits, so
     * webLimitsEnabled is always false and enforceStreamCaps never throws.
     */
    public StreamService(
            MessageFilterEngine filterEngine,
            ObjectMapper objectMapper,
            KafkaAdminSessionManager sessionManager,
            TaskKafkaClientFactory kafkaClientFactory,
            SchemaRegistryClient schemaRegistryClient) {
        this(filterEngine, objectMapper, sessionManager, kafkaClientFactory, schemaRegistryClient, null, null);
    }

    /**
     * Constructor Spring injects; the other one exists for callers that build the service by hand.
     */
    @Autowired
    public StreamService(
            MessageFilterEngine filterEngine,
            ObjectMapper objectMapper,
            KafkaAdminSessionManager sessionManager,
            TaskKafkaClientFactory kafkaClientFactory,
            SchemaRegistryClient schemaRegistryClient,
            StreamyardProperties properties,
            WebLimitProperties webLimits) {
        this.filterEngine = filterEngine;
        this.objectMapper = objectMapper;
        this.sessionManager = sessionManager;
        this.kafkaClientFactory = kafkaClientFactory;
        this.schemaRegistryClient = schemaRegistryClient;
        this.properties = properties;
        this.webLimits = webLimits;
    }

    /**
     * Limits apply only when both settings objects were supplied and auth is enabled; otherwise
     * enforceStreamCaps returns at once and any number of streams may run.
     */
    private boolean webLimitsEnabled() {
        return properties != null
                && webLimits != null
                && properties.isAuthEnabled();
    }

    /**
     * Guesses the schema format of a topic's key and value from one recent record. It reads the
     * last record of each selected partition, takes the first record returned, and asks the
     * registry for the schema id framed in its bytes. Each side comes back null when the
     * connection is not a Confluent registry with a URL, the topic has no matching partitions, no
     * record arrives within one poll, or that side's bytes are null or not framed. Registry lookup
     * failures other than IllegalArgumentException from the frame decoder are not caught and reach
     * the caller.
     */
    public DetectSchemaTypesResponse detectSchemaTypes(DetectSchemaTypesRequest req) {
        if (req == null) {
            throw new IllegalArgumentException("Missing request body");
        }

        String connectionId = required(req.connectionId(), "connectionId");
        String topic = required(req.topic(), "topic");
        String bootstrapServers = required(req.bootstrapServers(), "bootstrapServers");

        KafkaAdminSessionManager.Session adminSession = sessionManager.get(connectionId);
        ConnectionDetails connection = adminSession.connection();

        // Null registry settings become empty strings, so a missing type or URL takes the early
        // return instead of throwing.
        String registryType = Objects.toString(connection.schemaRegistryType(), "").trim();
        String schemaUrl = Objects.toString(connection.schemaUrl(), "").trim();
        // The type match ignores case, so "confluent" also qualifies; any other registry type
        // means no detection is tried at all.
        if (!registryType.equalsIgnoreCase("Confluent") || schemaUrl.isEmpty()) {
            return new DetectSchemaTypesResponse(null, null);
        }

        byte[] keyBytes = null;
        byte[] valueBytes = null;

        // The connection's own consumer settings go in first, and the keys set below override
        // them.
        Properties props = new Properties();
        props.putAll(kafkaClientFactory.consumerProps(connection));
        props.put("bootstrap.servers", bootstrapServers);
        // A fresh random group per call keeps detection runs from sharing group state with each
        // other or with stream sessions; with auto commit off, no offsets are ever stored for it.
        props.put("group.id", "kafka_streamyard_detect_schema_" + connectionId + "_" + topic + "_" + UUID.randomUUID());
        props.put("enable.auto.commit", "false");
        // Only used if the explicit seek below points at an invalid position; every assigned
        // partition is seeked before the poll.
        props.put("auto.offset.reset", "latest");
        // At most 50 records per poll, but only the first record is ever inspected.
        props.put("max.poll.records", "50");

        // The consumer is closed by try-with-resources before the registry lookups below, so those
        // lookups never hold a broker connection open.
        try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(props, new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
            List<TopicPartition> partitions = resolveTopicPartitionsForRequest(consumer, topic, req.partitions());
            if (partitions.isEmpty()) {
                return new DetectSchemaTypesResponse(null, null);
            }

            consumer.assign(partitions);
            // The end offset is the offset the next written record will get, so end minus one is
            // the last existing record. Example: end 120 seeks to 119; an empty partition with end
            // 0 seeks to 0, which returns nothing.
            Map<TopicPartition, Long> endOffsets = consumer.endOffsets(new HashSet<>(partitions));
            for (TopicPartition tp : partitions) {
                long end = endOffsets.getOrDefault(tp, 0L);
                long seek = Math.max(0L, end - 1L);
                consumer.seek(tp, seek);
            }

            // A single 750 ms poll with no retry; on a quiet or slow cluster this can return
            // nothing and both formats become null.
            ConsumerRecords<byte[], byte[]> records = consumer.poll(Duration.ofMillis(750));
            // Only the first record of the batch is used, so key and value always come from the
            // same record, whichever partition answered first.
            for (ConsumerRecord<byte[], byte[]> rec : records) {
                keyBytes = rec.key();
                valueBytes = rec.value();
                break;
            }
        }

        // false selects the key side of the registry lookup; the value side below passes true.
        String keyFormat = detectSchemaFormatFromFramedBytes(connection, topic, false, keyBytes);
        String messageFormat = detectSchemaFormatFromFramedBytes(connection, topic, true, valueBytes);
        return new DetectSchemaTypesResponse(keyFormat, messageFormat);
    }

    /**
     * Turns the request's partition list into TopicPartitions for the topic. A missing topic gives
     * an empty list instead of an exception, a null or empty request list means every partition,
     * and requested ids the topic does not have are silently dropped. Example: topic partitions 0,
     * 1 and 2 with request [1, 5] gives only partition 1.
     */
    private List<TopicPartition> resolveTopicPartitionsForRequest(KafkaConsumer<byte[], byte[]> consumer, String topic, List<Integer> partitions) {
        List<PartitionInfo> infos = consumer.partitionsFor(topic);
        if (infos == null || infos.isEmpty()) {
            return List.of();
        }
        if (partitions == null || partitions.isEmpty()) {
            List<TopicPartition> out = new ArrayList<>();
            for (PartitionInfo info : infos) {
                out.add(new TopicPartition(topic, info.partition()));
            }
            return out;
        }
        // A set makes the membership test constant time and ignores duplicate ids in the request.
        Set<Integer> allowed = new HashSet<>(partitions);
        List<TopicPartition> out = new ArrayList<>();
        for (PartitionInfo info : infos) {
            if (allowed.contains(info.partition())) {
                out.add(new TopicPartition(topic, info.partition()));
            }
        }
        return out;
    }

    /**
     * Maps the registry's schema type for framed bytes to one of the format names the stream loops
     * understand. Null bytes and bytes that decodeMagicAndId rejects with IllegalArgumentException
     * both give null, meaning the format is unknown. The lookup uses the topic and the key/value
     * side together with the decoded numeric id.
     */
    private String detectSchemaFormatFromFramedBytes(ConnectionDetails connection, String topic, boolean isValue, byte[] bytes) {
        if (bytes == null) return null;
        SchemaWireDecoder.Decoded decoded;
        try {
            decoded = SchemaWireDecoder.decodeMagicAndId(bytes);
        } catch (IllegalArgumentException ex) {
            return null;
        }

        // The framed schema id is passed to the registry client as its decimal string, the same
        // way decodeSide does it.
        SchemaRegistryClient.SchemaItem item = schemaRegistryClient.fetchSchema(connection, topic, isValue, Integer.toString(decoded.schemaId()));
        // The type is trimmed and upper-cased, so "protobuf" and " PROTOBUF " match the same way.
        String t = Objects.toString(item.schemaType(), "").trim().toUpperCase();
        // An absent or blank type counts as AVRO, the same rule decodeSide uses when decoding
        // records.
        if (t.isEmpty()) t = "AVRO";

        if (t.equals("AVRO")) return "Schema-Avro";
        if (t.equals("PROTOBUF")) return "Schema-Protobuf";
        // All three spellings of the JSON schema type map to the same format name; any other type
        // gives null.
        if (t.equals("JSON") || t.equals("JSON_SCHEMA") || t.equals("JSONSCHEMA")) return "Schema-Json";
        return null;
    }

    /**
     * Starts or reconfigures the session for (connectionId, scope, topic) and returns its status.
     * All create, replace and update decisions run inside ConcurrentHashMap.compute, so concurrent
     * starts for the same key run one after the other. The worker is started after compute
     * returns, outside the map lock, so thread start-up never blocks other keys that share the
     * lock.
     */
    public StreamStatusResponse start(StartStreamRequest req) {
        validateStartRequest(req);

        String connectionId = required(req.connectionId(), "connectionId");
        String topic = required(req.topic(), "topic");
        // A blank or missing scope becomes the literal scope "empty", so callers that omit the
        // scope all share one session per connection and topic.
        String scopeId = normalizeScopeId(req.scopeId());
        StreamKey key = new StreamKey(connectionId, scopeId, topic);

        // The admin session is resolved before compute, so a failing lookup never touches the map.
        KafkaAdminSessionManager.Session adminSession = sessionManager.get(key.connectionId());
        ConnectionDetails connection = adminSession.connection();
        // The bootstrap servers come from the request, not from the stored connection, and a
        // change in them forces a new session below.
        String bootstrapServers = required(req.bootstrapServers(), "bootstrapServers");

        log.info(
                "Starting stream for connectionId={} topic={} securityOption={}",
                key.connectionId(),
                key.topic(),
                Objects.toString(connection.securityOption(), "")
        );

        // Three outcomes: no session yet creates one, changed bootstrap servers replaces the
        // session, and otherwise the existing session is updated in place. If the lambda throws,
        // compute leaves the map unchanged and the exception reaches the caller.
        StreamSession session = sessions.compute(key, (k, existing) -> {
            if (existing == null) {
                // The cap check runs only when a new key is added; replacing or updating an
                // existing session never counts as an extra stream. sessions.size() does not yet
                // include the session being created here.
                enforceStreamCaps();
                // A non-positive buffer size from the request means the default of 10000 messages.
                int bufferSize = req.maxBufferSize() > 0 ? req.maxBufferSize() : 10000;
                StreamSession created = new StreamSession(filterEngine, objectMapper, key, connection, bootstrapServers, bufferSize, req.fromBeginning(), req.partitions());
                // The owner is the user of the request thread; enforceStreamCaps counts sessions
                // per user by this id.
                created.ownerId = UserContext.current().id();
                // Every scan setting from the request is copied onto the session;
                // applyRequestToSession, the replacement branch and the comparison list below copy
                // the same fields, so a new request field has to be added in all of them.
                created.live = req.live();
                created.keepLatestOnly = req.keepLatestOnly();
                created.startTimestampMs = req.startTimestampMs();
                created.endTimestampMs = req.endTimestampMs();
                created.startOffset = req.startOffset();
                created.endOffset = req.endOffset();
                created.startOffsets = req.startOffsets();
                created.filter = req.filter();
                created.filterLanguage = req.filterLanguage();
                created.keyFormat = req.keyFormat();
                created.messageFormat = req.messageFormat();
                created.keySchemaId = req.keySchemaId();
                created.messageSchemaId = req.messageSchemaId();
                created.maxResults = req.maxResults();
                created.progressEvery = req.progressEvery();
                created.kafkaConsumerPollTime = req.kafkaConsumerPollTime();
                created.kafkaMaxPollRecords = req.kafkaMaxPollRecords();
                created.kafkaConsumerRequestTimeoutMs = req.kafkaConsumerRequestTimeoutMs();
                created.kafkaConsumerDefaultApiTimeoutMs = req.kafkaConsumerDefaultApiTimeoutMs();
                created.kafkaConsumerFetchMaxWaitMs = req.kafkaConsumerFetchMaxWaitMs();
                return created;
            }

            // If bootstrapServers changed, replace the session with a new one.
            if (bootstrapServers != null && !bootstrapServers.isBlank() && !Objects.equals(existing.bootstrapServers, bootstrapServers)) {
                // The old session is only signalled, not joined: its worker finishes on its own
                // while the new session gets its own consumer group and empty buffer. Its
                // WebSocket sinks receive done from stop(), and its subscribers are not moved to
                // the new session.
                existing.stop();
                int bufferSize = req.maxBufferSize() > 0 ? req.maxBufferSize() : 10000;
                StreamSession created = new StreamSession(filterEngine, objectMapper, key, connection, bootstrapServers, bufferSize, req.fromBeginning(), req.partitions());
                created.ownerId = UserContext.current().id();
                created.live = req.live();
                created.keepLatestOnly = req.keepLatestOnly();
                created.startTimestampMs = req.startTimestampMs();
                created.endTimestampMs = req.endTimestampMs();
                created.startOffset = req.startOffset();
                created.endOffset = req.endOffset();
                created.startOffsets = req.startOffsets();
                created.filter = req.filter();
                created.filterLanguage = req.filterLanguage();
                created.keyFormat = req.keyFormat();
                created.messageFormat = req.messageFormat();
                created.keySchemaId = req.keySchemaId();
                created.messageSchemaId = req.messageSchemaId();
                created.maxResults = req.maxResults();
                created.progressEvery = req.progressEvery();
                created.kafkaConsumerPollTime = req.kafkaConsumerPollTime();
                created.kafkaMaxPollRecords = req.kafkaMaxPollRecords();
                created.kafkaConsumerRequestTimeoutMs = req.kafkaConsumerRequestTimeoutMs();
                created.kafkaConsumerDefaultApiTimeoutMs = req.kafkaConsumerDefaultApiTimeoutMs();
                created.kafkaConsumerFetchMaxWaitMs = req.kafkaConsumerFetchMaxWaitMs();
                return created;
            }

            // A non-positive size keeps the session's current limit here, unlike new sessions,
            // which fall back to 10000. A smaller limit takes effect the next time append trims
            // the buffer.
            if (req.maxBufferSize() > 0) {
                existing.maxBufferSize = req.maxBufferSize();
            }

            // Any difference in a scan setting means the buffered messages no longer match the
            // request, so the scan must restart. Buffer size and bootstrap servers are not part of
            // this list; the servers are handled above.
            boolean shouldClearBuffer = false;
            if (existing.fromBeginning != req.fromBeginning()) shouldClearBuffer = true;
            if (existing.live != req.live()) shouldClearBuffer = true;
            if (existing.keepLatestOnly != req.keepLatestOnly()) shouldClearBuffer = true;
            if (!Objects.equals(existing.partitions, req.partitions())) shouldClearBuffer = true;
            if (!Objects.equals(existing.startTimestampMs, req.startTimestampMs())) shouldClearBuffer = true;
            if (!Objects.equals(existing.endTimestampMs, req.endTimestampMs())) shouldClearBuffer = true;
            if (!Objects.equals(existing.startOffset, req.startOffset())) shouldClearBuffer = true;
            if (!Objects.equals(existing.endOffset, req.endOffset())) shouldClearBuffer = true;
            if (!Objects.equals(existing.startOffsets, req.startOffsets())) shouldClearBuffer = true;
            if (!Objects.equals(existing.filter, req.filter())) shouldClearBuffer = true;
            if (!Objects.equals(existing.filterLanguage, req.filterLanguage())) shouldClearBuffer = true;
            if (!Objects.equals(existing.keyFormat, req.keyFormat())) shouldClearBuffer = true;
            if (!Objects.equals(existing.messageFormat, req.messageFormat())) shouldClearBuffer = true;
            if (!Objects.equals(existing.keySchemaId, req.keySchemaId())) shouldClearBuffer = true;
            if (!Objects.equals(existing.messageSchemaId, req.messageSchemaId())) shouldClearBuffer = true;
            if (!Objects.equals(existing.maxResults, req.maxResults())) shouldClearBuffer = true;
            if (!Objects.equals(existing.progressEvery, req.progressEvery())) shouldClearBuffer = true;
            if (!Objects.equals(existing.kafkaConsumerPollTime, req.kafkaConsumerPollTime())) shouldClearBuffer = true;
            if (!Objects.equals(existing.kafkaMaxPollRecords, req.kafkaMaxPollRecords())) shouldClearBuffer = true;
            if (!Objects.equals(existing.kafkaConsumerRequestTimeoutMs, req.kafkaConsumerRequestTimeoutMs())) shouldClearBuffer = true;
            if (!Objects.equals(existing.kafkaConsumerDefaultApiTimeoutMs, req.kafkaConsumerDefaultApiTimeoutMs())) shouldClearBuffer = true;
            if (!Objects.equals(existing.kafkaConsumerFetchMaxWaitMs, req.kafkaConsumerFetchMaxWaitMs())) shouldClearBuffer = true;
            // The new values are written before the old worker stops. The worker reads filter,
            // filter language, formats and schema ids again for each record, so records it handles
            // before stopping may already use the new settings.
            existing.live = req.live();
            existing.fromBeginning = req.fromBeginning();
            existing.keepLatestOnly = req.keepLatestOnly();
            existing.partitions = req.partitions();
            existing.startTimestampMs = req.startTimestampMs();
            existing.endTimestampMs = req.endTimestampMs();
            existing.startOffset = req.startOffset();
            existing.endOffset = req.endOffset();
            existing.startOffsets = req.startOffsets();
            existing.filter = req.filter();
            existing.filterLanguage = req.filterLanguage();
            existing.keyFormat = req.keyFormat();
            existing.messageFormat = req.messageFormat();
            existing.keySchemaId = req.keySchemaId();
            existing.messageSchemaId = req.messageSchemaId();
            existing.maxResults = req.maxResults();
            existing.progressEvery = req.progressEvery();
            existing.kafkaConsumerPollTime = req.kafkaConsumerPollTime();
            existing.kafkaMaxPollRecords = req.kafkaMaxPollRecords();
            existing.kafkaConsumerRequestTimeoutMs = req.kafkaConsumerRequestTimeoutMs();
            existing.kafkaConsumerDefaultApiTimeoutMs = req.kafkaConsumerDefaultApiTimeoutMs();
            existing.kafkaConsumerFetchMaxWaitMs = req.kafkaConsumerFetchMaxWaitMs();
            // Changed settings: stop the worker, wait up to 2 s for it to exit, then clear the
            // buffer so the run started by ensureRunning below begins with an empty buffer.
            if (shouldClearBuffer) {
                existing.stopAndAwait(2000);
                existing.clearBuffer();
            } else if (!existing.running.get()) {
                existing.clearBuffer();
            }
            return existing;
        });

        // Starts a worker only if none is running; with a live worker for unchanged settings this
        // does nothing.
        session.ensureRunning();
        return session.status();
    }

    /**
     * Runs the stream loop synchronously on the caller thread.
     *
     * Differences from {@link #start(StartStreamRequest)}:
     * - Does not register the session in the shared session map
     * - Executes on the caller thread
     * - A failure of the provided sink aborts the run
     */
    public void runTaskStream(ConnectionDetails connection, StartStreamRequest req, StreamWsSink sink) {
        if (connection == null) {
            throw new IllegalArgumentException("Missing connection details");
        }
        validateStartRequest(req);

        // A request without a connection id or servers falls back to the connection's name and
        // server list; if both are blank, required throws.
        String connectionId = required(firstNonBlank(req.connectionId(), connection.name()), "connectionId");
        String topic = required(req.topic(), "topic");
        String scopeId = normalizeScopeId(req.scopeId());
        String bootstrapServers = required(firstNonBlank(req.bootstrapServers(), connection.servers()), "bootstrapServers");

        StreamKey key = new StreamKey(connectionId, scopeId, topic);

        // Caps are checked before the session exists, and both the map and the task set count
        // toward them. The task session never enters the map, so a mapped stream and a task run
        // with the same key do not replace each other.
        enforceStreamCaps();
        int bufferSize = req.maxBufferSize() > 0 ? req.maxBufferSize() : 10000;
        StreamSession session = new StreamSession(filterEngine, objectMapper, key, connection, bootstrapServers, bufferSize, req.fromBeginning(), req.partitions());
        session.ownerId = UserContext.current().id();
        // Copies every scan setting except the buffer size, which the constructor already
        // received, and the owner, set just above.
        applyRequestToSession(session, req);

        // Registered before anything can fail so the cap count includes this run; the finally
        // block removes it again on every exit path.
        taskSessions.add(session);
        if (sink != null) {
            // Fail-fast: when this sink fails, emit, emitProgress, emitSummary and emitError
            // rethrow instead of only dropping it. That exception ends the poll loop through the
            // loop's catch, which passes it to emitError for the remaining sinks.
            session.addWsSink(sink, true);
        }

        // The flags are set by hand because ensureRunning would start a worker thread; worker
        // stays null, so stopAndAwait on this session returns right after stop().
        session.running.set(true);
        session.done = false;
        session.stopRequested.set(false);
        try {
            // Blocks the caller until the scan ends by its end bound, maxResults, a stop, an empty
            // topic or an error. A live run without bounds only ends on stop or error.
            session.runLoop();
        } finally {
            // The buffer is dropped after the run because no one can read a task session's buffer
            // by key.
            session.running.set(false);
            session.clearBuffer();
            taskSessions.remove(session);
        }
    }

    /**
     * Throws 429 TOO_MANY_REQUESTS when a new stream would exceed the server total or the current
     * user's share. Example with a total of 10: 9 open streams pass, 10 open streams throw.
     * Callers run it before the new session is added, which is why the counts use >=.
     */
    private void enforceStreamCaps() {
        if (!webLimitsEnabled()) return;
        int total = sessions.size() + taskSessions.size();
        if (total >= webLimits.maxTotalStreams()) {
            throw new ResponseStatusException(
                    HttpStatus.TOO_MANY_REQUESTS,
                    "Server stream limit reached (" + webLimits.maxTotalStreams() + ")"
            );
        }
        String ownerId = UserContext.current().id();
        // Matches by owner id equality across both collections; sessions whose owner is null count
        // together for a caller whose id is null.
        long mine = sessions.values().stream().filter(s -> Objects.equals(ownerId, s.ownerId)).count()
                + taskSessions.stream().filter(s -> Objects.equals(ownerId, s.ownerId)).count();
        if (mine >= webLimits.maxStreamsPerUser()) {
            throw new ResponseStatusException(
                    HttpStatus.TOO_MANY_REQUESTS,
                    "You already have " + webLimits.maxStreamsPerUser() + " active streams"
            );
        }
    }

    /**
     * Stops and removes streams that have had no subscribers (SSE/WS) for at least idleTimeout.
     * Returns the number of streams reaped.
     */
    public int reapIdleStreams(Duration idleTimeout) {
        // A null, zero or negative timeout reaps nothing, so a bad setting can never stop every
        // stream at once.
        if (idleTimeout == null || idleTimeout.isNegative() || idleTimeout.isZero()) return 0;
        long now = System.currentTimeMillis();
        long timeoutMs = idleTimeout.toMillis();
        int reaped = 0;
        // Iterating a ConcurrentHashMap is weakly consistent, so concurrent starts and removals
        // during the sweep do not throw; task sessions are not in the map and are never reaped.
        for (Map.Entry<StreamKey, StreamSession> entry : sessions.entrySet()) {
            StreamSession session = entry.getValue();
            if (session.subscriberCount() > 0) continue;
            // emptySince is 0 while at least one subscriber is attached. A session that never had
            // a subscriber keeps its creation time, so it is reaped once the timeout has passed
            // since it was created.
            if (session.emptySince <= 0) continue;
            // Example with a 60000 ms timeout and emptySince T: at T+59999 the session stays, at
            // T+60000 it is reaped.
            if (now - session.emptySince < timeoutMs) continue;
            // The two-argument remove succeeds only if the key still maps to this same session, so
            // a session that a concurrent start put in its place survives.
            if (sessions.remove(entry.getKey(), session)) {
                log.info("Reaping idle stream. connectionId={} topic={} idleForMs={}",
                        entry.getKey().connectionId(), entry.getKey().topic(), now - session.emptySince);
                // stop() only signals the worker and sends done to WebSocket sinks; SSE emitters
                // are not completed here.
                session.stop();
                reaped++;
            }
        }
        return reaped;
    }

    /**
     * Shared checks for start and runTaskStream, all thrown as IllegalArgumentException. Time
     * bounds and offset bounds are mutually exclusive, where a non-empty per-partition start map
     * counts as an offset bound. Keep-latest only works for playback, and the filter text must
     * pass the engine's validation for its language. seekStartPosition repeats the bounds check
     * because the values can be set again on a running session.
     */
    private void validateStartRequest(StartStreamRequest req) {
        boolean hasTimeBounds = req.startTimestampMs() != null || req.endTimestampMs() != null;
        boolean hasOffsetBounds = req.startOffset() != null
                || req.endOffset() != null
                || (req.startOffsets() != null && !req.startOffsets().isEmpty());
        if (hasTimeBounds && hasOffsetBounds) {
            throw new IllegalArgumentException("Cannot combine timestamp bounds with offset bounds");
        }
        if (req.live() && req.keepLatestOnly()) {
            throw new IllegalArgumentException("Keep latest only is available for playback streams only");
        }
        filterEngine.validate(req.filter(), req.filterLanguage());
    }

    /**
     * Copies the request's scan settings onto a session; runTaskStream uses it, while start writes
     * the same fields inline.
     */
    private void applyRequestToSession(StreamSession session, StartStreamRequest req) {
        session.live = req.live();
        session.fromBeginning = req.fromBeginning();
        session.keepLatestOnly = req.keepLatestOnly();
        session.partitions = req.partitions();
        session.startTimestampMs = req.startTimestampMs();
        session.endTimestampMs = req.endTimestampMs();
        session.startOffset = req.startOffset();
        session.endOffset = req.endOffset();
        session.startOffsets = req.startOffsets();
        session.filter = req.filter();
        session.filterLanguage = req.filterLanguage();
        session.keyFormat = req.keyFormat();
        session.messageFormat = req.messageFormat();
        session.keySchemaId = req.keySchemaId();
        session.messageSchemaId = req.messageSchemaId();
        session.maxResults = req.maxResults();
        session.progressEvery = req.progressEvery();
        session.kafkaConsumerPollTime = req.kafkaConsumerPollTime();
        session.kafkaMaxPollRecords = req.kafkaMaxPollRecords();
        session.kafkaConsumerRequestTimeoutMs = req.kafkaConsumerRequestTimeoutMs();
        session.kafkaConsumerDefaultApiTimeoutMs = req.kafkaConsumerDefaultApiTimeoutMs();
        session.kafkaConsumerFetchMaxWaitMs = req.kafkaConsumerFetchMaxWaitMs();
    }

    /**
     * Returns the first argument that is not blank, trimmed, or null when both are blank. Example:
     * (" ", " host:9092 ") gives "host:9092".
     */
    private static String firstNonBlank(String a, String b) {
        String left = Objects.toString(a, "").trim();
        if (!left.isEmpty()) return left;
        String right = Objects.toString(b, "").trim();
        return right.isEmpty() ? null : right;
    }

    /**
     * The scope-less overload; "" normalizes to the scope "empty", the same key start uses when no
     * scope is given.
     */
    public StreamStatusResponse stop(String connectionId, String topic) {
        return stop(connectionId, "", topic);
    }

    /**
     * Stops the scan and clears its buffer but leaves the session in the map, so status and
     * subscribe still find it and a later start with any settings reuses it. An unknown key gives
     * a not-running status that echoes the caller's raw ids, not the normalized key.
     */
    public StreamStatusResponse stop(String connectionId, String scopeId, String topic) {
        StreamKey key = new StreamKey(required(connectionId, "connectionId"), normalizeScopeId(scopeId), required(topic, "topic"));
        StreamSession session = sessions.get(key);
        if (session == null) {
            return new StreamStatusResponse(connectionId, topic, false, 0, 0);
        }
        // Waits at most 2 s for the worker to leave its loop; if it takes longer, this method
        // returns anyway and the worker finishes later.
        session.stopAndAwait(2000);
        session.clearBuffer();
        return session.status();
    }

    public StreamStatusResponse status(String connectionId, String topic) {
        return status(connectionId, "", topic);
    }

    /**
     * Reports whether the worker is running, the buffered message count and the number of SSE plus
     * WebSocket subscribers; an unknown key gives a not-running status with zero counts.
     */
    public StreamStatusResponse status(String connectionId, String scopeId, String topic) {
        StreamKey key = new StreamKey(required(connectionId, "connectionId"), normalizeScopeId(scopeId), required(topic, "topic"));
        StreamSession session = sessions.get(key);
        if (session == null) {
            return new StreamStatusResponse(connectionId, topic, false, 0, 0);
        }
        return session.status();
    }

    public List<StreamMessage> buffer(String connectionId, String topic) {
        return buffer(connectionId, "", topic);
    }

    /**
     * Returns a copy of the buffered messages, oldest first, so callers can iterate it while the
     * worker keeps appending; an unknown key gives an empty immutable list.
     */
    public List<StreamMessage> buffer(String connectionId, String scopeId, String topic) {
        StreamKey key = new StreamKey(required(connectionId, "connectionId"), normalizeScopeId(scopeId), required(topic, "topic"));
        StreamSession session = sessions.get(key);
        if (session == null) {
            return List.of();
        }
        return session.snapshotBuffer();
    }

    public SseEmitter subscribe(String connectionId, String topic) {
        return subscribe(connectionId, "", topic);
    }

    /**
     * Opens an SSE stream for a session. For an unknown key the emitter gets a single "error"
     * event and is completed before being returned. For a known key the emitter is registered
     * before the first send so it sees every record emitted after that point.
     */
    public SseEmitter subscribe(String connectionId, String scopeId, String topic) {
        StreamKey key = new StreamKey(required(connectionId, "connectionId"), normalizeScopeId(scopeId), required(topic, "topic"));
        StreamSession session = sessions.get(key);
        if (session == null) {
            SseEmitter emitter = new SseEmitter(0L);
            try {
                // Send failures are ignored because the client may already be gone; the finally
                // block completes the emitter either way.
                emitter.send(SseEmitter.event().name("error").data("Stream not started for connectionId/topic"));
            } catch (Exception e) {
                // Broken pipe / client gone. Ignore.
                return emitter;
            } finally {
                emitter.complete();
            }
            return emitter;
        }

        SseEmitter emitter = new SseEmitter(0L);
        // Registering updates emptySince, so a subscribed session is not reaped while this emitter
        // stays attached.
        session.addEmitter(emitter);
        try {
            // Initial comment helps some proxies establish the stream quickly.
            emitter.send(SseEmitter.event().comment("connected").reconnectTime(500));
        } catch (Exception e) {
            // Client may have gone away immediately. Ignore.
            session.removeEmitter(emitter);
            try {
                emitter.complete();
            } catch (Exception _ignore) {
            }
            return emitter;
        }
        // Each lifecycle callback deregisters the emitter, which updates emptySince so the
        // reaper's idle clock starts when the last subscriber leaves.
        emitter.onCompletion(() -> session.removeEmitter(emitter));
        emitter.onTimeout(() -> {
            session.removeEmitter(emitter);
            try {
                emitter.complete();
            } catch (Exception _ignore) {
                // Already completed/disconnected.
            }
        });
        // Completing again after an error may throw if the emitter is already finished, hence the
        // swallowed exception.
        emitter.onError(e -> {
            session.removeEmitter(emitter);
            try {
                emitter.complete();
            } catch (Exception _ignore) {
                // Already completed/disconnected.
            }
        });
        return emitter;
    }

    public boolean subscribeWs(String connectionId, String topic, StreamWsSink sink) {
        return subscribeWs(connectionId, "", topic, sink);
    }

    /**
     * Attaches a WebSocket sink that is dropped, not rethrown, if it fails. Returns false for an
     * unknown key so the caller can report that no stream exists. If the session has already
     * finished, addWsSink replays the last summary and done to the sink and does not keep it
     * registered.
     */
    public boolean subscribeWs(String connectionId, String scopeId, String topic, StreamWsSink sink) {
        StreamKey key = new StreamKey(required(connectionId, "connectionId"), normalizeScopeId(scopeId), required(topic, "topic"));
        StreamSession session = sessions.get(key);
        if (session == null) {
            return false;
        }
        session.addWsSink(sink);
        return true;
    }

    public void unsubscribeWs(String connectionId, String topic, StreamWsSink sink) {
        unsubscribeWs(connectionId, "", topic, sink);
    }

    /**
     * Detaches a sink; unknown keys and unknown sinks are ignored.
     */
    public void unsubscribeWs(String connectionId, String scopeId, String topic, StreamWsSink sink) {
        StreamKey key = new StreamKey(required(connectionId, "connectionId"), normalizeScopeId(scopeId), required(topic, "topic"));
        StreamSession session = sessions.get(key);
        if (session == null) {
            return;
        }
        session.removeWsSink(sink);
    }

    /**
     * Blank strings count as missing; the value is returned untrimmed, so surrounding spaces stay
     * part of the key.
     */
    private static String required(String value, String name) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Missing required field: " + name);
        }
        return value;
    }

    /**
     * Example: null, "" and "  " all map to "empty", while " a " maps to "a".
     */
    private static String normalizeScopeId(String scopeId) {
        String s = Objects.toString(scopeId, "").trim();
        return s.isEmpty() ? "empty" : s;
    }

    /**
     * One scan with its Kafka consumer, buffer and subscribers. Request threads write its settings
     * through volatile fields while a single worker thread reads them, and the buffer has its own
     * lock. Subscribers sit in copy-on-write sets so broadcasts can iterate while other threads
     * add or remove. running allows only one loop per session at a time, and stopRequested
     * together with consumer.wakeup is how other threads end that loop.
     */
    private final class StreamSession {
        /**
         * Records of this internal topic are decoded with ConsumerOffsetsDecoder by runOffsetsLoop
         * instead of the string or byte loops.
         */
        private static final String OFFSETS_TOPIC = "__consumer_offsets";
        private final MessageFilterEngine filterEngine;
        private final ObjectMapper objectMapper;
        private final StreamKey key;
        private final ConnectionDetails connection;
        private final String bootstrapServers;
        /**
         * SSE subscribers; they receive records, keepalives, errors and done events, but never
         * progress or summary.
         */
        private final Set<SseEmitter> emitters = new CopyOnWriteArraySet<>();
        private final Set<StreamWsSink> wsSinks = new CopyOnWriteArraySet<>();
        /**
         * Subset of wsSinks whose send failures are rethrown; every path that drops a sink removes
         * it from both sets.
         */
        private final Set<StreamWsSink> failFastWsSinks = new CopyOnWriteArraySet<>();
        /**
         * ArrayDeque is not thread-safe, so append, snapshotBuffer and clearBuffer all synchronize
         * on it.
         */
        private final Deque<StreamMessage> ringBuffer = new ArrayDeque<>();
        /**
         * Set to true by ensureRunning's compare-and-set or by runTaskStream, and back to false in
         * runLoop's finally block.
         */
        private final AtomicBoolean running = new AtomicBoolean(false);
        /**
         * Checked before every poll; set by stop() and by the loop itself when it reaches an end
         * bound, maxResults or the end of the data.
         */
        private final AtomicBoolean stopRequested = new AtomicBoolean(false);
        /**
         * The consumer of the current run, so stop() on another thread can call wakeup on it;
         * cleared in runLoop's finally block.
         */
        private final AtomicReference<KafkaConsumer<?, ?>> consumerRef = new AtomicReference<>(null);
        // Partitions of the current run whose records have passed the end bound; used by the worker only.
        private final Set<Integer> pastEndPartitions = new HashSet<>();
        /**
         * Created once per session with a random suffix, so every run of the same session reuses
         * it; offsets are never committed because auto commit is off.
         */
        private final String consumerGroupId;
        /**
         * The last summary sent, kept so that sinks attaching after the scan finished can still
         * receive it.
         */
        private volatile StreamScanSummary lastSummary;
        /**
         * True once the scan has finished or been stopped; addWsSink uses it to replay instead of
         * waiting for records.
         */
        private volatile boolean done;
        /**
         * 0 means no keepalive has been sent yet, so the first check sends one at once.
         */
        private volatile long lastKeepAliveAt = 0L;
        /**
         * The thread started by ensureRunning; stays null for task sessions, which run on the
         * caller's thread.
         */
        private volatile Thread worker;

        /**
         * The settings below are volatile because start rewrites them from request threads while
         * the worker reads them.
         */
        private volatile int maxBufferSize;
        private volatile boolean live;
        private volatile boolean fromBeginning;
        private volatile boolean keepLatestOnly;
        private volatile List<Integer> partitions;
        private volatile Long startTimestampMs;
        private volatile Long endTimestampMs;
        private volatile Long startOffset;
        private volatile Long endOffset;
        /**
         * Start offset per partition id; it takes precedence over startOffset for partitions that
         * appear in it.
         */
        private volatile Map<Integer, Long> startOffsets;
        /**
         * Begin offsets by partition id, filled by seekStartPosition on the offset, time and tail
         * paths and reported in progress and summary messages. The live-tail and fromBeginning
         * paths do not set it.
         */
        private volatile Map<Integer, Long> beginningOffsets;
        private volatile String filter;
        private volatile String filterLanguage;
        private volatile String keyFormat;
        private volatile String messageFormat;
        private volatile String keySchemaId;
        private volatile String messageSchemaId;
        private volatile Integer maxResults;
        private volatile Integer progressEvery;
        private volatile Integer kafkaConsumerPollTime;
        private volatile Integer kafkaMaxPollRecords;
        private volatile Integer kafkaConsumerRequestTimeoutMs;
        private volatile Integer kafkaConsumerDefaultApiTimeoutMs;
        private volatile Integer kafkaConsumerFetchMaxWaitMs;
        private volatile String ownerId;
        /**
         * Starts at the creation time, becomes 0 while any subscriber is attached, and is set to
         * the current time whenever the last one leaves.
         */
        private volatile long emptySince = System.currentTimeMillis();

        private StreamSession(MessageFilterEngine filterEngine, ObjectMapper objectMapper, StreamKey key, ConnectionDetails connection, String bootstrapServers, int maxBufferSize, boolean fromBeginning, List<Integer> partitions) {
            this.filterEngine = filterEngine;
            this.objectMapper = objectMapper;
            this.key = key;
            this.connection = connection;
            this.bootstrapServers = bootstrapServers;
            this.maxBufferSize = maxBufferSize;
            this.fromBeginning = fromBeginning;
            this.partitions = partitions;
            // The connection id, scope and topic go into the group id before the random part.
            this.consumerGroupId = "kafka_streamyard_" + key.connectionId() + "_" + key.scopeId() + "_" + key.topic() + "_" + UUID.randomUUID();
        }

        /**
         * True only for the JSON schema format, written with a hyphen or a space, in any case.
         */
        private static boolean isSchemaJsonFormat(String format) {
            String f = Objects.toString(format, "").trim();
            if (f.isEmpty()) return false;
            return f.equalsIgnoreCase("Schema-Json")
                    || f.equalsIgnoreCase("Schema Json")
                    || f.equalsIgnoreCase("schema-json")
                    || f.equalsIgnoreCase("schema json");
        }

        /**
         * True for any of the three schema formats, with a hyphen or a space separator and in any
         * case. Such formats make runLoop read raw bytes and decode them through the registry.
         */
        private static boolean isSchemaFormat(String format) {
            String f = Objects.toString(format, "").trim();
            if (f.isEmpty()) return false;
            return f.equalsIgnoreCase("Schema-Json")
                    || f.equalsIgnoreCase("Schema Json")
                    || f.equalsIgnoreCase("schema-json")
                    || f.equalsIgnoreCase("schema json")
                    || f.equalsIgnoreCase("Schema-Avro")
                    || f.equalsIgnoreCase("Schema Avro")
                    || f.equalsIgnoreCase("schema-avro")
                    || f.equalsIgnoreCase("schema avro")
                    || f.equalsIgnoreCase("Schema-Protobuf")
                    || f.equalsIgnoreCase("Schema Protobuf")
                    || f.equalsIgnoreCase("schema-protobuf")
                    || f.equalsIgnoreCase("schema protobuf");
        }

        /**
         * Formats whose decoded text is JSON: plain Json plus the three schema formats, which
         * decodeSide turns into JSON text. Only the hyphen or single-space spellings are
         * recognised, in any case.
         */
        private static boolean isJsonLikeFormat(String format) {
            String f = Objects.toString(format, "").trim();
            if (f.isEmpty()) return false;
            if (f.equalsIgnoreCase("Json")) return true;
            if (f.equalsIgnoreCase("Schema-Json") || f.equalsIgnoreCase("Schema JSON")) return true;
            if (f.equalsIgnoreCase("Schema-Avro") || f.equalsIgnoreCase("Schema Avro")) return true;
            if (f.equalsIgnoreCase("Schema-Protobuf") || f.equalsIgnoreCase("Schema Protobuf")) return true;
            return false;
        }

        /**
         * Rewrites JSON text into compact form so that records with different whitespace look
         * alike in the buffer and in filters. Non-JSON formats, blank text and text that fails to
         * parse are returned unchanged. Example: a Json value "{ \"a\" : 1 }" becomes "{\"a\":1}".
         */
        private String normalizeJsonString(String format, String value) {
            if (value == null) return null;
            if (!isJsonLikeFormat(format)) return value;
            String trimmed = value.trim();
            if (trimmed.isEmpty()) return value;
            try {
                Object parsed = objectMapper.readValue(trimmed, Object.class);
                return objectMapper.writeValueAsString(parsed);
            } catch (Exception ignored) {
                return value;
            }
        }

        /**
         * The subscriber count here counts SSE emitters plus WebSocket sinks, the same sum
         * subscriberCount uses.
         */
        private StreamStatusResponse status() {
            return new StreamStatusResponse(
                    key.connectionId(),
                    key.topic(),
                    running.get(),
                    ringBuffer.size(),
                    emitters.size() + wsSinks.size()
            );
        }

        /**
         * The compare-and-set makes sure only one worker per session ever runs. done, lastSummary
         * and stopRequested are reset before the thread starts, so a rerun after stop() does not
         * exit at once or replay the previous summary.
         */
        private void ensureRunning() {
            if (running.compareAndSet(false, true)) {
                done = false;
                lastSummary = null;
                stopRequested.set(false);
                worker = new Thread(this::runLoop, "stream-" + key.connectionId() + "-" + key.topic());
                // Daemon threads do not keep the JVM alive at shutdown.
                worker.setDaemon(true);
                worker.start();
            }
        }

        /**
         * Signals the worker to end and tells WebSocket sinks the stream is done; it does not
         * wait. The worker may still be finishing a batch when this returns, so callers that need
         * it gone use stopAndAwait. SSE emitters are not told here.
         */
        private void stop() {
            log.info(
                    "Stream stop requested. connectionId={} topic={} live={} fromBeginning={} emitterCount={} wsSinkCount={} running={} stopRequestedWas={}",
                    key.connectionId(),
                    key.topic(),
                    live,
                    fromBeginning,
                    emitters.size(),
                    wsSinks.size(),
                    running.get(),
                    stopRequested.get()
            );
            // done is set before the sinks are notified, so a sink that attaches meanwhile takes
            // the replay path instead of waiting for records.
            done = true;
            stopRequested.set(true);
            KafkaConsumer<?, ?> consumer = consumerRef.get();
            if (consumer != null) {
                try {
                    // Wakes up a blocked poll()/network call so stop is immediate.
                    consumer.wakeup();
                } catch (Exception ex) {
                    // Best-effort; the loop also observes stopRequested.
                }
            }

            // Notify subscribers that the stream has ended.
            for (StreamWsSink sink : wsSinks) {
                try {
                    sink.sendDone();
                } catch (Exception ex) {
                    wsSinks.remove(sink);
                    boolean failFast = failFastWsSinks.remove(sink);
                    if (failFast) {
                        // A failing fail-fast sink turns stop() itself into a throwing call, after
                        // the stop signal has already been set.
                        throw ex instanceof RuntimeException re ? re : new IllegalStateException("Stream task sink failed", ex);
                    }
                }
            }
        }

        /**
         * Progress goes only to WebSocket sinks; SSE clients get no progress events.
         */
        private void emitProgress(StreamScanProgress progress) {
            if (progress == null) return;
            for (StreamWsSink sink : wsSinks) {
                try {
                    sink.sendProgress(progress);
                } catch (Exception ex) {
                    wsSinks.remove(sink);
                    boolean failFast = failFastWsSinks.remove(sink);
                    if (failFast) {
                        throw ex instanceof RuntimeException re ? re : new IllegalStateException("Stream task sink failed", ex);
                    }
                }
            }
        }

        private void emitSummary(StreamScanSummary summary) {
            if (summary == null) return;
            // Stored before sending, so late subscribers can replay it even if every current sink
            // fails.
            lastSummary = summary;
            for (StreamWsSink sink : wsSinks) {
                try {
                    sink.sendSummary(summary);
                } catch (Exception ex) {
                    wsSinks.remove(sink);
                    boolean failFast = failFastWsSinks.remove(sink);
                    if (failFast) {
                        throw ex instanceof RuntimeException re ? re : new IllegalStateException("Stream task sink failed", ex);
                    }
                }
            }
        }

        /**
         * stop() followed by a bounded join. There is no join when no worker was ever started, as
         * for task sessions, or when it is called on the worker itself, where joining would wait
         * on its own end. A finished worker from an earlier run makes join return at once.
         */
        private void stopAndAwait(long maxWaitMs) {
            stop();
            Thread t = worker;
            if (t == null) return;
            if (t == Thread.currentThread()) return;
            try {
                t.join(Math.max(0L, maxWaitMs));
            } catch (InterruptedException e) {
                // The interrupt flag is set again so the calling thread can still see that it was
                // interrupted.
                Thread.currentThread().interrupt();
            }
        }

        private int subscriberCount() {
            return emitters.size() + wsSinks.size();
        }

        private void touchSubscribers() {
            // Called after every change to emitters or sinks. Example: the last emitter leaves at
            // time T, so emptySince becomes T; a new subscriber resets it to 0.
            emptySince = subscriberCount() == 0 ? System.currentTimeMillis() : 0L;
        }

        private void addEmitter(SseEmitter emitter) {
            emitters.add(emitter);
            touchSubscribers();
        }

        private void removeEmitter(SseEmitter emitter) {
            emitters.remove(emitter);
            touchSubscribers();
        }

        private void addWsSink(StreamWsSink sink) {
            addWsSink(sink, false);
        }

        /**
         * Adds a WebSocket sink. When the scan has already finished, the sink instead gets the
         * stored summary, if any, and then done, and is removed again, because no more records
         * will come. A sink that fails during replay is dropped without an exception, even when it
         * is fail-fast.
         */
        private void addWsSink(StreamWsSink sink, boolean failFast) {
            if (sink == null) return;
            // If the stream already finished, send summary/done and don't keep the sink registered.
            boolean replay = done;
            StreamScanSummary replaySummary = replay ? lastSummary : null;

            wsSinks.add(sink);
            touchSubscribers();
            // Re-adding a known sink as non-fail-fast removes any earlier fail-fast marking.
            if (failFast) {
                failFastWsSinks.add(sink);
            } else {
                failFastWsSinks.remove(sink);
            }

            if (replay) {
                try {
                    if (replaySummary != null) {
                        sink.sendSummary(replaySummary);
                    }
                } catch (Exception ex) {
                    // Best-effort; client may be gone.
                    wsSinks.remove(sink);
                    failFastWsSinks.remove(sink);
                    return;
                }
                try {
                    sink.sendDone();
                } catch (Exception ex) {
                    // Best-effort; client may be gone.
                    wsSinks.remove(sink);
                    failFastWsSinks.remove(sink);
                    return;
                }
                wsSinks.remove(sink);
                failFastWsSinks.remove(sink);
            }
        }

        private void removeWsSink(StreamWsSink sink) {
            if (sink == null) return;
            wsSinks.remove(sink);
            failFastWsSinks.remove(sink);
            touchSubscribers();
        }

        /**
         * The copy is made under the buffer lock, so it never sees a half-done append or eviction.
         */
        private List<StreamMessage> snapshotBuffer() {
            synchronized (ringBuffer) {
                return new ArrayList<>(ringBuffer);
            }
        }

        /**
         * Adds a message at the tail and drops the oldest ones above the limit. Example with limit
         * 3 holding a, b, c: appending d leaves b, c, d. After start lowers the limit, one append
         * can evict several messages.
         */
        private void append(StreamMessage msg) {
            synchronized (ringBuffer) {
                ringBuffer.addLast(msg);
                while (ringBuffer.size() > maxBufferSize) {
                    ringBuffer.removeFirst();
                }
            }
        }

        private void clearBuffer() {
            synchronized (ringBuffer) {
                ringBuffer.clear();
            }
        }

        /**
         * Wraps a decoded message with its headers and the formats in effect, so
         * flushLatestRecords can filter it later with the same inputs the immediate path would
         * have used. The headers are copied into a list so the wrapper no longer depends on the
         * record's header object.
         */
        private LatestStreamRecord latestRecord(
                StreamMessage message,
                Headers headers,
                String currentKeyFormat,
                String currentMessageFormat
        ) {
            List<Header> filterHeaders = new ArrayList<>();
            if (headers != null) {
                for (Header header : headers) {
                    filterHeaders.add(header);
                }
            }
            return new LatestStreamRecord(message, filterHeaders, currentKeyFormat, currentMessageFormat);
        }

        /**
         * Runs the filter over the latest record per key collected during a keep-latest scan and
         * returns the found count. In count-unique mode the count is the number of distinct
         * non-null values of the aggregate expression. In normal mode each matching record is
         * buffered and emitted; in other aggregate modes matches are only counted. The order of
         * records comes from the accumulator.
         */
        private long flushLatestRecords(
                LatestValueAccumulator accumulator,
                MessageFilterEngine.FilterMode filterMode,
                String aggregateExpr,
                long maxResults
        ) {
            long foundCount = 0L;
            Set<String> uniqueValues = filterMode == MessageFilterEngine.FilterMode.COUNT_UNIQUE
                    ? new HashSet<>()
                    : null;
            // Normal mode filters with the full filter text; aggregate modes filter with the
            // expression unwrapped from it.
            String currentFilter = filterMode == MessageFilterEngine.FilterMode.NORMAL ? filter : aggregateExpr;
            for (LatestStreamRecord latest : accumulator.records()) {
                StreamMessage msg = latest.message();
                if (filterMode == MessageFilterEngine.FilterMode.COUNT_UNIQUE) {
                    Object value = filterEngine.evalValue(
                            aggregateExpr,
                            msg.key(),
                            msg.value(),
                            msg.timestamp(),
                            msg.partition(),
                            msg.offset(),
                            latest.headers(),
                            latest.keyFormat(),
                            latest.messageFormat()
                    );
                    if (value != null && uniqueValues != null) {
                        uniqueValues.add(String.valueOf(value));
                        foundCount = uniqueValues.size();
                    }
                } else if (shouldIncludeRecord(currentFilter, filterLanguage, msg.key(), msg.value(), msg.timestamp(), msg.partition(), msg.offset(), latest.headers(), latest.keyFormat(), latest.messageFormat())) {
                    foundCount++;
                    if (filterMode == MessageFilterEngine.FilterMode.NORMAL) {
                        append(msg);
                        emit(msg);
                    }
                }
                // Checked after every record, matching or not. Example: maxResults 2 with three
                // matching records stops after the second; maxResults 0 stops after the first
                // record with a count of 0.
                if (foundCount >= maxResults) break;
            }
            return foundCount;
        }

        /**
         * Worker body for one run: builds consumer settings, picks the loop by topic and formats,
         * and always clears consumerRef and running at the end so ensureRunning can start a new
         * run. Setup or poll failures are handled inside each loop, so this method normally
         * returns without throwing.
         */
        private void runLoop() {
            Properties props = new Properties();
            if (connection != null) {
                // The connection's consumer settings are the base, and the keys set below override
                // them.
                props.putAll(kafkaClientFactory.consumerProps(connection));
            }
            props.put("bootstrap.servers", bootstrapServers);
            props.put("group.id", consumerGroupId);
            props.put("enable.auto.commit", "false");
            props.put("auto.offset.reset", "latest");
            // The per-session value wins over the connection's, clamped to 1 to 10000 by
            // resolveConsumerMaxPollRecords.
            props.put("max.poll.records", Integer.toString(resolveConsumerMaxPollRecords()));
            // Three cases for each timeout: null removes any connection-level value so the Kafka
            // client default applies, a positive value overrides it, and zero or negative keeps
            // the connection's own setting.
            if (kafkaConsumerRequestTimeoutMs == null) {
                props.remove("request.timeout.ms");
            } else if (kafkaConsumerRequestTimeoutMs > 0) {
                props.put("request.timeout.ms", Integer.toString(kafkaConsumerRequestTimeoutMs));
            }

            if (kafkaConsumerDefaultApiTimeoutMs == null) {
                props.remove("default.api.timeout.ms");
            } else if (kafkaConsumerDefaultApiTimeoutMs > 0) {
                props.put("default.api.timeout.ms", Integer.toString(kafkaConsumerDefaultApiTimeoutMs));
            }

            if (kafkaConsumerFetchMaxWaitMs == null) {
                props.remove("fetch.max.wait.ms");
            } else if (kafkaConsumerFetchMaxWaitMs > 0) {
                props.put("fetch.max.wait.ms", Integer.toString(kafkaConsumerFetchMaxWaitMs));
            }

            boolean offsetsTopic = OFFSETS_TOPIC.equals(key.topic());
            // Paused end-bound partitions from a previous run of this session must not carry over
            // into this one.
            pastEndPartitions.clear();
            try {
                if (offsetsTopic) {
                    runOffsetsLoop(props);
                } else {
                    // Formats are read once here to choose the loop; the loops read them again for
                    // each record.
                    String currentKeyFormat = keyFormat;
                    String currentMessageFormat = messageFormat;
                    // Either side using a schema format switches the whole run to raw bytes, so
                    // the other side is decoded as UTF-8 by decodeSide.
                    boolean useBytes = (isSchemaFormat(currentKeyFormat) || isSchemaFormat(currentMessageFormat));

                    if (useBytes) {
                        runBytesLoop(props);
                    } else {
                        runStringLoop(props);
                    }
                }
            } finally {
                consumerRef.set(null);
                running.set(false);
            }
        }

        /**
         * Poll loop for runs where the key or value uses a schema format. Each record is decoded
         * from raw bytes, normalized, then either collected per key for keep-latest playback or
         * filtered, counted, buffered and broadcast. Playback ends at the end bound in every
         * partition, at maxResults, or after three empty polls once every partition has reached
         * its end. Errors end the run with emitError unless a stop was requested.
         */
        private void runBytesLoop(Properties props) {
            try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(props, new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
                // Published right after construction, so stop() can wake the consumer even during
                // partition lookup and seeking.
                consumerRef.set(consumer);
                // Throws if the topic is missing or the partition selection matches nothing; the
                // catch at the bottom reports it through emitError.
                List<TopicPartition> topicPartitions = resolvePartitions(consumer);
                consumer.assign(topicPartitions);
                seekStartPosition(consumer, topicPartitions);
                logStreamStart("bytes", consumer, topicPartitions);
                // These two flags decide whether the final progress, summary and done messages are
                // sent after the loop.
                boolean reachedEndBound = false;
                boolean reachedMaxResults = false;

                // Counts consecutive empty polls and is reset by any non-empty batch.
                int emptyPolls = 0;
                long startedAtMs = System.currentTimeMillis();
                long consumedCount = 0L;
                long foundCount = 0L;
                // Highest consumed offset per partition id, reported in progress and summary
                // messages.
                Map<Integer, Long> consumedOffsets = new HashMap<>();
                // The filter mode is fixed when the run starts; a later start that changes the
                // filter also clears the buffer and stops the run, so the mode always matches the
                // run's filter.
                MessageFilterEngine.FilterMode filterMode = filterEngine.modeOf(filter);
                boolean emitRecords = filterMode == MessageFilterEngine.FilterMode.NORMAL;
                String aggregateExpr = filterEngine.unwrapAggregateExpression(filter);
                // Only allocated in count-unique mode, where it holds the string form of every
                // distinct aggregate value.
                Set<String> uniqueValues = filterMode == MessageFilterEngine.FilterMode.COUNT_UNIQUE
                        ? new HashSet<>()
                        : null;

                long lastProgressEmittedAtConsumed = 0L;
                // Example: null gives a progress message every 500 consumed records; 0 or a
                // negative value gives one for every record.
                long progressEvery = Math.max(1L, this.progressEvery == null ? 500 : this.progressEvery);
                // No maxResults means no limit; a negative value becomes 0, which ends the scan at
                // its first match.
                long maxResults = this.maxResults == null ? Long.MAX_VALUE : Math.max(0L, this.maxResults);
                // Keep-latest only works for playback; validateStartRequest already rejects it for
                // live runs.
                boolean collectLatest = keepLatestOnly && !live;
                LatestValueAccumulator latestValues = collectLatest ? new LatestValueAccumulator() : null;

                // Per-partition quota so that bounded early-stop scans sample across partitions.
                boolean perPartitionQuotaEnabled = !collectLatest
                        && emitRecords
                        && !live
                        && this.maxResults != null
                        && startTimestampMs == null
                        && endTimestampMs == null
                        && startOffset == null
                        && endOffset == null
                        && topicPartitions.size() > 1
                        && (fromBeginning || (!fromBeginning && maxBufferSize > this.maxResults));
                int perPartitionQuotaPartitionCount = Math.max(1, topicPartitions.size());
                // Ceiling division of the cap over the partition count, never below 1. Example:
                // maxResults 10 over 3 partitions gives (10 + 2) / 3 = 4 per partition; the global
                // cap still stops the scan at 10, so 12 is never reached.
                long perPartitionQuota = perPartitionQuotaEnabled
                        ? Math.max(1L, (maxResults + (long) perPartitionQuotaPartitionCount - 1L) / (long) perPartitionQuotaPartitionCount)
                        : Long.MAX_VALUE;
                Map<TopicPartition, Long> emittedByPartition = perPartitionQuotaEnabled ? new HashMap<>() : null;
                // Maps a record's partition id to the assigned TopicPartition, so
                // emittedByPartition uses the same keys as the pause and resume loop below.
                Map<Integer, TopicPartition> tpByPartitionId = perPartitionQuotaEnabled ? new HashMap<>() : null;
                if (perPartitionQuotaEnabled) {
                    for (TopicPartition tp : topicPartitions) {
                        tpByPartitionId.put(tp.partition(), tp);
                    }
                }

                // stopRequested is checked only between batches; inside a batch the loop checks it
                // by breaking out of the record loop.
                while (!stopRequested.get()) {
                    ConsumerRecords<byte[], byte[]> records;
                    try {
                        records = consumer.poll(Duration.ofMillis(resolveConsumerPollMs()));
                    } catch (WakeupException e) {
                        if (stopRequested.get()) break;
                        throw e;
                    }
                    // Called after every poll, empty or not, so SSE keepalives continue even when
                    // no data arrives.
                    maybeKeepAlive();
                    if (records.isEmpty()) {
                        emptyPolls++;
                        // The end-of-data check ignores partitions that met their quota in quota
                        // mode, since those are paused and will not advance.
                        boolean doneNoMoreData = perPartitionQuotaEnabled
                                ? isBoundedDoneNoMoreDataPerPartitionQuota(consumer, topicPartitions, emittedByPartition, perPartitionQuota)
                                : isBoundedDoneNoMoreData(consumer, topicPartitions);
                        // Three consecutive empty polls are needed before ending, so one short
                        // poll does not end a scan early. isBoundedDoneNoMoreData is always false
                        // for live runs, so live runs never end here.
                        if (emptyPolls >= 3 && doneNoMoreData) {
                            logStopReasonNoMoreData(consumer, topicPartitions, emptyPolls, consumedCount, foundCount);
                            reachedEndBound = true;
                            stopRequested.set(true);
                            break;
                        }
                        continue;
                    }
                    emptyPolls = 0;
                    for (ConsumerRecord<byte[], byte[]> rec : records) {
                        consumedCount++;
                        // Keeps the highest offset seen per partition even if batches arrive out
                        // of order.
                        consumedOffsets.merge(rec.partition(), rec.offset(), Math::max);
                        // Example with progressEvery 500: progress goes out at records 500, 1000,
                        // 1500 of a playback scan; live runs send none.
                        if (!live && consumedCount - lastProgressEmittedAtConsumed >= progressEvery) {
                            lastProgressEmittedAtConsumed = consumedCount;
                            emitProgress(new StreamScanProgress(
                                    consumedCount,
                                    foundCount,
                                    Math.max(0L, System.currentTimeMillis() - startedAtMs),
                                    Map.copyOf(consumedOffsets),
                                    beginningOffsets == null ? null : Map.copyOf(beginningOffsets)
                            ));
                        }
                        // Records past the end bound are never decoded, filtered or counted. Once
                        // a partition is marked, every later record from it is skipped here, even
                        // one still inside the range.
                        if (!live && isPastEndBound(rec.partition(), rec.timestamp(), rec.offset())) {
                            // The end bound holds per partition: this one is paused, the others read on.
                            if (passEndBound(consumer, rec.partition(), topicPartitions)) {
                                logStopReasonPastEndBound(rec.timestamp(), rec.offset(), consumedCount, foundCount);
                                reachedEndBound = true;
                                stopRequested.set(true);
                                break;
                            }
                            continue;
                        }
                        // The volatile settings are read once per record, so decoding, filtering
                        // and the message of one record all use the same values.
                        String currentFilter = emitRecords ? filter : aggregateExpr;
                        String currentFilterLanguage = filterLanguage;
                        String currentKeyFormat = keyFormat;
                        String currentMessageFormat = messageFormat;
                        String currentKeySchemaId = keySchemaId;
                        String currentMessageSchemaId = messageSchemaId;

                        // decodeSide may throw for schema payloads, for example without a valid
                        // frame or on a failed registry lookup. Nothing catches it per record, so
                        // one undecodable record ends the whole run through the catch at the
                        // bottom.
                        String outKey = decodeSide(currentKeyFormat, false, rec.headers(), rec.key(), currentKeySchemaId);
                        String outValue = decodeSide(currentMessageFormat, true, rec.headers(), rec.value(), currentMessageSchemaId);

                        outKey = normalizeJsonString(currentKeyFormat, outKey);
                        outValue = normalizeJsonString(currentMessageFormat, outValue);

                        // In keep-latest mode nothing is filtered, counted or emitted during the
                        // scan; flushLatestRecords handles the collected records after the run
                        // reaches its end.
                        if (collectLatest && latestValues != null) {
                            StreamMessage msg = new StreamMessage(
                                    rec.timestamp(),
                                    rec.partition(),
                                    rec.offset(),
                                    outKey,
                                    outValue,
                                    headersModel(rec.headers()),
                                    rec.serializedKeySize() < 0 ? null : rec.serializedKeySize(),
                                    rec.serializedValueSize() < 0 ? null : rec.serializedValueSize()
                            );
                            // Raw key bytes are Base64-encoded so binary keys compare by content
                            // as strings; a null key gives a null identity.
                            String keyIdentity = rec.key() == null ? null : Base64.getEncoder().encodeToString(rec.key());
                            // The second argument tells the accumulator whether the record is a
                            // tombstone, meaning a null value.
                            latestValues.update(keyIdentity, rec.value() == null, latestRecord(msg, rec.headers(), currentKeyFormat, currentMessageFormat));
                            continue;
                        }

                        // Count-unique mode: records whose aggregate value is null are ignored,
                        // and the found count is the size of the distinct set rather than the
                        // number of matches.
                        if (filterMode == MessageFilterEngine.FilterMode.COUNT_UNIQUE) {
                            Object v = filterEngine.evalValue(aggregateExpr, outKey, outValue, rec.timestamp(), rec.partition(), rec.offset(), rec.headers(), currentKeyFormat, currentMessageFormat);
                            if (v == null || uniqueValues == null) {
                                continue;
                            }
                            uniqueValues.add(String.valueOf(v));
                            foundCount = uniqueValues.size();
                            // Example with maxResults 5: the scan stops at the record that brings
                            // the fifth distinct value.
                            if (!live && foundCount >= maxResults) {
                                logStopReasonReachedMaxResults(consumedCount, foundCount, maxResults);
                                reachedMaxResults = true;
                                stopRequested.set(true);
                                break;
                            }
                        } else if (shouldIncludeRecord(currentFilter, currentFilterLanguage, outKey, outValue, rec.timestamp(), rec.partition(), rec.offset(), rec.headers(), currentKeyFormat, currentMessageFormat)) {
                            TopicPartition currentTp = null;
                            long currentTpEmitted = 0L;
                            // A match from a partition already at its quota is skipped without
                            // counting, so the global count and cap only count kept matches.
                            if (perPartitionQuotaEnabled) {
                                currentTp = tpByPartitionId.get(rec.partition());
                                // Falls back to a TopicPartition built from the record, which is
                                // equal to the assigned one for the same topic and partition.
                                if (currentTp == null) {
                                    currentTp = new TopicPartition(rec.topic(), rec.partition());
                                }
                                currentTpEmitted = emittedByPartition.getOrDefault(currentTp, 0L);
                                if (currentTpEmitted >= perPartitionQuota) {
                                    // Skip this record; we're sampling.
                                    continue;
                                }
                            }
                            // Counted in every mode that gets here, so aggregate modes like a
                            // plain count still report their total through progress and summary
                            // messages.
                            foundCount++;
                            if (perPartitionQuotaEnabled) {
                                emittedByPartition.put(currentTp, currentTpEmitted + 1);
                            }
                            // Only normal mode buffers and broadcasts the message; in the other
                            // modes, found counts are the only output.
                            if (emitRecords) {
                                StreamMessage msg = new StreamMessage(
                                        rec.timestamp(),
                                        rec.partition(),
                                        rec.offset(),
                                        outKey,
                                        outValue,
                                        headersModel(rec.headers()),
                                        rec.serializedKeySize() < 0 ? null : rec.serializedKeySize(),
                                        rec.serializedValueSize() < 0 ? null : rec.serializedValueSize()
                                );
                                append(msg);
                                emit(msg);
                            }
                            if (!live && foundCount >= maxResults) {
                                logStopReasonReachedMaxResults(consumedCount, foundCount, maxResults);
                                reachedMaxResults = true;
                                stopRequested.set(true);
                                break;
                            }
                        }
                    }

                    // After each non-empty batch, partitions at their quota are paused so later
                    // polls fetch only from the others, and the rest are resumed. Quota mode never
                    // has end bounds, so this resume never undoes a pause made by passEndBound.
                    if (perPartitionQuotaEnabled) {
                        Set<TopicPartition> toPause = new HashSet<>();
                        Set<TopicPartition> toResume = new HashSet<>();
                        for (TopicPartition tp : topicPartitions) {
                            long emitted = emittedByPartition.getOrDefault(tp, 0L);
                            if (emitted >= perPartitionQuota) {
                                toPause.add(tp);
                            } else {
                                toResume.add(tp);
                            }
                        }
                        if (!toPause.isEmpty()) {
                            consumer.pause(toPause);
                        }
                        if (!toResume.isEmpty()) {
                            consumer.resume(toResume);
                        }
                    }
                }

                // Latest values are published only when the scan reached its end bound or the end
                // of the data; a stopped or failed run drops them. The found count and maxResults
                // flag then describe the published records.
                if (collectLatest && latestValues != null && reachedEndBound) {
                    foundCount = flushLatestRecords(latestValues, filterMode, aggregateExpr, maxResults);
                    reachedMaxResults = foundCount >= maxResults;
                }
                logStreamLoopExit("bytes", reachedEndBound, reachedMaxResults, emptyPolls, consumedCount, foundCount);
                // Live runs and runs that were stopped send no final progress, summary or done
                // here; for stops, stop() itself has already sent done to WebSocket sinks.
                if (!live && (reachedEndBound || reachedMaxResults)) {
                    emitProgress(new StreamScanProgress(
                            consumedCount,
                            foundCount,
                            Math.max(0L, System.currentTimeMillis() - startedAtMs),
                            Map.copyOf(consumedOffsets),
                            beginningOffsets == null ? null : Map.copyOf(beginningOffsets)
                    ));
                    emitSummary(new StreamScanSummary(
                            consumedCount,
                            foundCount,
                            Math.max(0L, System.currentTimeMillis() - startedAtMs),
                            Map.copyOf(consumedOffsets),
                            beginningOffsets == null ? null : Map.copyOf(beginningOffsets)
                    ));
                    emitDone();
                }
            } catch (WakeupException e) {
                // Expected during stop(); only reported otherwise.
                if (!stopRequested.get()) {
                    emitError(e);
                }
            } catch (Exception e) {
                if (!stopRequested.get()) {
                    emitError(e);
                }
            }
        }

        /**
         * Only whole runs of ASCII digits match, as the whole-string matches() call requires.
         */
        private static final Pattern INT_PATTERN = Pattern.compile("\\d+");

        /**
         * Turns raw bytes into display text. Non-schema formats are decoded as UTF-8, with invalid
         * bytes replaced. Avro and Protobuf need the registry frame, and decoding follows the type
         * the registry reports for the framed id, not the requested format; an unknown type gives
         * the payload as Base64. The JSON schema format accepts unframed bytes and then returns
         * them as UTF-8 text.
         */
        private String decodeSide(String format, boolean isValue, Headers headers, byte[] rawBytes, String configuredSchemaIdOrSubject) {
            if (rawBytes == null) return null;

            if (!isSchemaFormat(format)) {
                return new String(rawBytes, StandardCharsets.UTF_8);
            }

            // Frame decoding and registry lookups here throw straight to the caller, so a record
            // that is not framed ends the run in the byte loop.
            if (!isSchemaJsonFormat(format)) {
                SchemaWireDecoder.Decoded decoded = SchemaWireDecoder.decodeMagicAndId(rawBytes);
                SchemaRegistryClient.SchemaItem item = schemaRegistryClient.fetchSchema(connection, key.topic(), isValue, Integer.toString(decoded.schemaId()));

                String t = Objects.toString(item.schemaType(), "").trim().toUpperCase();
                // An absent or blank type is treated as AVRO, matching
                // detectSchemaFormatFromFramedBytes.
                if (t.isEmpty()) t = "AVRO";
                // A Schema-Avro or Schema-Protobuf request still yields plain JSON text when the
                // registry says the framed schema is JSON.
                if (t.equals("JSON") || t.equals("JSON_SCHEMA") || t.equals("JSONSCHEMA")) {
                    return SchemaWireDecoder.decodeJsonPayloadUtf8(decoded.payload());
                }
                if (t.equals("AVRO")) {
                    return SchemaWireDecoder.decodeAvroPayloadJson(item.schema(), decoded.payload());
                }
                if (t.equals("PROTOBUF")) {
                    return SchemaWireDecoder.decodeProtobufPayloadJson(item.schema(), decoded.payload());
                }
                return Base64.getEncoder().encodeToString(decoded.payload());
            }

            // Schema-Json path: framed bytes are checked against the registry, and the payload
            // after the frame is returned as text.
            try {
                SchemaWireDecoder.Decoded decoded = SchemaWireDecoder.decodeMagicAndId(rawBytes);
                // Validate that the schema exists/accessible via registry.
                schemaRegistryClient.fetchSchema(connection, key.topic(), isValue, Integer.toString(decoded.schemaId()));
                return SchemaWireDecoder.decodeJsonPayloadUtf8(decoded.payload());
            } catch (IllegalArgumentException ex) {
                // Payload is not wire-framed; still look up the schema from header/config if available.
                String schemaRef = firstNonBlank(findSchemaRefFromHeaders(headers, isValue), configuredSchemaIdOrSubject);
                if (schemaRef != null) {
                    schemaRegistryClient.fetchSchema(connection, key.topic(), isValue, schemaRef);
                }

                // Fall back to the raw payload as UTF-8 text.
                return new String(rawBytes, StandardCharsets.UTF_8);
            }
        }

        /**
         * Same rule as the outer class's firstNonBlank: first argument that is not blank, trimmed,
         * else null.
         */
        private static String firstNonBlank(String a, String b) {
            String x = Objects.toString(a, "").trim();
            if (!x.isEmpty()) return x;
            String y = Objects.toString(b, "").trim();
            return y.isEmpty() ? null : y;
        }

        /**
         * Looks up a schema reference in the record headers, using the last header for each name.
         * Generic names come first, then key- or value-specific ones. The first non-blank value is
         * returned trimmed, numeric or not. Example: value side with header "valueSchemaId" = " 42
         * " and no generic header gives "42"; a header with a null value counts as blank.
         */
        private static String findSchemaRefFromHeaders(Headers headers, boolean isValue) {
            if (headers == null) return null;
            String side = isValue ? "value" : "key";
            String[] candidates = new String[]{
                    "schemaId",
                    "schema_id",
                    "schema-id",
                    "schema.id",
                    "confluent.schema.id",
                    side + "SchemaId",
                    side + "-schema-id",
                    side + "_schema_id",
                    side + ".schema.id"
            };
            for (String name : candidates) {
                Header h = headers.lastHeader(name);
                if (h == null) continue;
                String raw = h.value() == null ? "" : new String(h.value(), StandardCharsets.UTF_8);
                String trimmed = Objects.toString(raw, "").trim();
                if (trimmed.isEmpty()) continue;
                if (INT_PATTERN.matcher(trimmed).matches()) return trimmed;
                return trimmed;
            }
            return null;
        }

        /**
         * Same loop as runBytesLoop, but the consumer decodes keys and values to strings itself,
         * so no registry lookup happens and no per-record decode error can end the run. It runs
         * when neither side uses a schema format.
         */
        private void runStringLoop(Properties props) {
            // StringDeserializer decodes UTF-8 by default, so text matches what decodeSide
            // produces for non-schema formats in the byte loop.
            try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
                // Published before partition lookup and seeking so stop() can interrupt those
                // calls too.
                consumerRef.set(consumer);
                List<TopicPartition> topicPartitions = resolvePartitions(consumer);
                consumer.assign(topicPartitions);
                seekStartPosition(consumer, topicPartitions);
                logStreamStart("string", consumer, topicPartitions);
                boolean reachedEndBound = false;
                boolean reachedMaxResults = false;

                int emptyPolls = 0;
                long startedAtMs = System.currentTimeMillis();
                long consumedCount = 0L;
                long foundCount = 0L;
                Map<Integer, Long> consumedOffsets = new HashMap<>();
                // The filter mode is fixed for the run, as in the byte loop.
                MessageFilterEngine.FilterMode filterMode = filterEngine.modeOf(filter);
                boolean emitRecords = filterMode == MessageFilterEngine.FilterMode.NORMAL;
                String aggregateExpr = filterEngine.unwrapAggregateExpression(filter);
                Set<String> uniqueValues = filterMode == MessageFilterEngine.FilterMode.COUNT_UNIQUE
                        ? new HashSet<>()
                        : null;

                long lastProgressEmittedAtConsumed = 0L;
                long progressEvery = Math.max(1L, this.progressEvery == null ? 500 : this.progressEvery);
                long maxResults = this.maxResults == null ? Long.MAX_VALUE : Math.max(0L, this.maxResults);
                boolean collectLatest = keepLatestOnly && !live;
                LatestValueAccumulator latestValues = collectLatest ? new LatestValueAccumulator() : null;

                // Same quota conditions and ceiling division as in the byte loop; see there for a
                // worked example.
                boolean perPartitionQuotaEnabled = !collectLatest
                        && emitRecords
                        && !live
                        && this.maxResults != null
                        && startTimestampMs == null
                        && endTimestampMs == null
                        && startOffset == null
                        && endOffset == null
                        && topicPartitions.size() > 1
                        && (fromBeginning || (!fromBeginning && maxBufferSize > this.maxResults));
                int perPartitionQuotaPartitionCount = Math.max(1, topicPartitions.size());
                long perPartitionQuota = perPartitionQuotaEnabled
                        ? Math.max(1L, (maxResults + (long) perPartitionQuotaPartitionCount - 1L) / (long) perPartitionQuotaPartitionCount)
                        : Long.MAX_VALUE;
                Map<TopicPartition, Long> emittedByPartition = perPartitionQuotaEnabled ? new HashMap<>() : null;
                Map<Integer, TopicPartition> tpByPartitionId = perPartitionQuotaEnabled ? new HashMap<>() : null;
                if (perPartitionQuotaEnabled) {
                    for (TopicPartition tp : topicPartitions) {
                        tpByPartitionId.put(tp.partition(), tp);
                    }
                }

                while (!stopRequested.get()) {
                    ConsumerRecords<String, String> records;
                    try {
                        records = consumer.poll(Duration.ofMillis(resolveConsumerPollMs()));
                    } catch (WakeupException e) {
                        if (stopRequested.get()) break;
                        throw e;
                    }
                    maybeKeepAlive();
                    if (records.isEmpty()) {
                        emptyPolls++;
                        boolean doneNoMoreData = perPartitionQuotaEnabled
                                ? isBoundedDoneNoMoreDataPerPartitionQuota(consumer, topicPartitions, emittedByPartition, perPartitionQuota)
                                : isBoundedDoneNoMoreData(consumer, topicPartitions);
                        // Three consecutive empty polls and every partition at its end, excluding
                        // partitions that met their quota.
                        if (emptyPolls >= 3 && doneNoMoreData) {
                            logStopReasonNoMoreData(consumer, topicPartitions, emptyPolls, consumedCount, foundCount);
                            reachedEndBound = true;
                            stopRequested.set(true);
                            break;
                        }
                        continue;
                    }
                    emptyPolls = 0;
                    for (ConsumerRecord<String, String> rec : records) {
                        consumedCount++;
                        consumedOffsets.merge(rec.partition(), rec.offset(), Math::max);
                        if (!live && consumedCount - lastProgressEmittedAtConsumed >= progressEvery) {
                            lastProgressEmittedAtConsumed = consumedCount;
                            emitProgress(new StreamScanProgress(
                                    consumedCount,
                                    foundCount,
                                    Math.max(0L, System.currentTimeMillis() - startedAtMs),
                                    Map.copyOf(consumedOffsets),
                                    beginningOffsets == null ? null : Map.copyOf(beginningOffsets)
                            ));
                        }
                        // Per-partition end bound as in the byte loop: the partition is paused and
                        // only when all have passed does the scan end.
                        if (!live && isPastEndBound(rec.partition(), rec.timestamp(), rec.offset())) {
                            // The end bound holds per partition: this one is paused, the others read on.
                            if (passEndBound(consumer, rec.partition(), topicPartitions)) {
                                logStopReasonPastEndBound(rec.timestamp(), rec.offset(), consumedCount, foundCount);
                                reachedEndBound = true;
                                stopRequested.set(true);
                                break;
                            }
                            continue;
                        }
                        // Per-record reads of the volatile settings; schema ids are not needed in
                        // this loop.
                        String currentFilter = emitRecords ? filter : aggregateExpr;
                        String currentFilterLanguage = filterLanguage;
                        String currentKeyFormat = keyFormat;
                        String currentMessageFormat = messageFormat;
                        // Keys and values are already strings here, so only JSON normalization
                        // applies.
                        String outKey = normalizeJsonString(currentKeyFormat, rec.key());
                        String outValue = normalizeJsonString(currentMessageFormat, rec.value());

                        if (collectLatest && latestValues != null) {
                            StreamMessage msg = new StreamMessage(
                                    rec.timestamp(),
                                    rec.partition(),
                                    rec.offset(),
                                    outKey,
                                    outValue,
                                    headersModel(rec.headers()),
                                    rec.serializedKeySize() < 0 ? null : rec.serializedKeySize(),
                                    rec.serializedValueSize() < 0 ? null : rec.serializedValueSize()
                            );
                            // The string key itself is the identity; a null key gives a null
                            // identity.
                            latestValues.update(rec.key(), rec.value() == null, latestRecord(msg, rec.headers(), currentKeyFormat, currentMessageFormat));
                            continue;
                        }

                        // Distinct-value counting, identical to the byte loop.
                        if (filterMode == MessageFilterEngine.FilterMode.COUNT_UNIQUE) {
                            Object v = filterEngine.evalValue(aggregateExpr, outKey, outValue, rec.timestamp(), rec.partition(), rec.offset(), rec.headers(), currentKeyFormat, currentMessageFormat);
                            if (v == null || uniqueValues == null) {
                                continue;
                            }
                            uniqueValues.add(String.valueOf(v));
                            foundCount = uniqueValues.size();
                            if (!live && foundCount >= maxResults) {
                                logStopReasonReachedMaxResults(consumedCount, foundCount, maxResults);
                                reachedMaxResults = true;
                                stopRequested.set(true);
                                break;
                            }
                        } else if (shouldIncludeRecord(currentFilter, currentFilterLanguage, outKey, outValue, rec.timestamp(), rec.partition(), rec.offset(), rec.headers(), currentKeyFormat, currentMessageFormat)) {
                            TopicPartition currentTp = null;
                            long currentTpEmitted = 0L;
                            if (perPartitionQuotaEnabled) {
                                currentTp = tpByPartitionId.get(rec.partition());
                                if (currentTp == null) {
                                    currentTp = new TopicPartition(rec.topic(), rec.partition());
                                }
                                currentTpEmitted = emittedByPartition.getOrDefault(currentTp, 0L);
                                // Matches beyond the partition's quota are skipped without being
                                // counted.
                                if (currentTpEmitted >= perPartitionQuota) {
                                    continue;
                                }
                            }
                            foundCount++;
                            if (perPartitionQuotaEnabled) {
                                emittedByPartition.put(currentTp, currentTpEmitted + 1);
                            }
                            if (emitRecords) {
                                StreamMessage msg = new StreamMessage(
                                        rec.timestamp(),
                                        rec.partition(),
                                        rec.offset(),
                                        outKey,
                                        outValue,
                                        headersModel(rec.headers()),
                                        rec.serializedKeySize() < 0 ? null : rec.serializedKeySize(),
                                        rec.serializedValueSize() < 0 ? null : rec.serializedValueSize()
                                );
                                append(msg);
                                emit(msg);
                            }
                            if (!live && foundCount >= maxResults) {
                                logStopReasonReachedMaxResults(consumedCount, foundCount, maxResults);
                                reachedMaxResults = true;
                                stopRequested.set(true);
                                break;
                            }
                        }
                    }

                    // Pause and resume per quota after each batch, as in the byte loop.
                    if (perPartitionQuotaEnabled) {
                        Set<TopicPartition> toPause = new HashSet<>();
                        Set<TopicPartition> toResume = new HashSet<>();
                        for (TopicPartition tp : topicPartitions) {
                            long emitted = emittedByPartition.getOrDefault(tp, 0L);
                            if (emitted >= perPartitionQuota) {
                                toPause.add(tp);
                            } else {
                                toResume.add(tp);
                            }
                        }
                        if (!toPause.isEmpty()) {
                            consumer.pause(toPause);
                        }
                        if (!toResume.isEmpty()) {
                            consumer.resume(toResume);
                        }
                    }
                }

                // Latest-per-key records are published only after a natural end of the scan.
                if (collectLatest && latestValues != null && reachedEndBound) {
                    foundCount = flushLatestRecords(latestValues, filterMode, aggregateExpr, maxResults);
                    reachedMaxResults = foundCount >= maxResults;
                }
                logStreamLoopExit("string", reachedEndBound, reachedMaxResults, emptyPolls, consumedCount, foundCount);
                // Final progress, summary and done only for playback that reached a bound or
                // maxResults.
                if (!live && (reachedEndBound || reachedMaxResults)) {
                    emitProgress(new StreamScanProgress(
                            consumedCount,
                            foundCount,
                            Math.max(0L, System.currentTimeMillis() - startedAtMs),
                            Map.copyOf(consumedOffsets),
                            beginningOffsets == null ? null : Map.copyOf(beginningOffsets)
                    ));
                    emitSummary(new StreamScanSummary(
                            consumedCount,
                            foundCount,
                            Math.max(0L, System.currentTimeMillis() - startedAtMs),
                            Map.copyOf(consumedOffsets),
                            beginningOffsets == null ? null : Map.copyOf(beginningOffsets)
                    ));
                    emitDone();
                }
            } catch (WakeupException e) {
                // Expected during stop(); only reported otherwise.
                if (!stopRequested.get()) {
                    emitError(e);
                }
            } catch (Exception e) {
                // Errors during a requested stop are dropped; any other error goes to emitError.
                if (!stopRequested.get()) {
                    emitError(e);
                }
            }
        }

        /**
         * Loop for the consumer offsets topic: each record's raw bytes are decoded into JSON key
         * and value text with ConsumerOffsetsDecoder, and then filtered and emitted as in the
         * other loops. There is no per-partition quota here, so the end-of-data check always
         * requires every partition not past its bound to reach its end.
         */
        private void runOffsetsLoop(Properties props) {
            try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(props, new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
                // Published right away so stop() can wake the consumer during setup.
                consumerRef.set(consumer);
                List<TopicPartition> topicPartitions = resolvePartitions(consumer);
                consumer.assign(topicPartitions);
                seekStartPosition(consumer, topicPartitions);
                logStreamStart("offsets", consumer, topicPartitions);
                boolean reachedEndBound = false;
                boolean reachedMaxResults = false;

                int emptyPolls = 0;
                long startedAtMs = System.currentTimeMillis();
                long consumedCount = 0L;
                long foundCount = 0L;
                Map<Integer, Long> consumedOffsets = new HashMap<>();
                MessageFilterEngine.FilterMode filterMode = filterEngine.modeOf(filter);
                boolean emitRecords = filterMode == MessageFilterEngine.FilterMode.NORMAL;
                String aggregateExpr = filterEngine.unwrapAggregateExpression(filter);
                Set<String> uniqueValues = filterMode == MessageFilterEngine.FilterMode.COUNT_UNIQUE
                        ? new HashSet<>()
                        : null;

                long lastProgressEmittedAtConsumed = 0L;
                long progressEvery = Math.max(1L, this.progressEvery == null ? 500 : this.progressEvery);
                long maxResults = this.maxResults == null ? Long.MAX_VALUE : Math.max(0L, this.maxResults);
                boolean collectLatest = keepLatestOnly && !live;
                LatestValueAccumulator latestValues = collectLatest ? new LatestValueAccumulator() : null;

                while (!stopRequested.get()) {
                    ConsumerRecords<byte[], byte[]> records;
                    try {
                        records = consumer.poll(Duration.ofMillis(resolveConsumerPollMs()));
                    } catch (WakeupException e) {
                        if (stopRequested.get()) break;
                        throw e;
                    }
                    maybeKeepAlive();
                    if (records.isEmpty()) {
                        emptyPolls++;
                        // Plain end-of-data check, since this loop never pauses partitions for
                        // quotas.
                        if (emptyPolls >= 3 && isBoundedDoneNoMoreData(consumer, topicPartitions)) {
                            logStopReasonNoMoreData(consumer, topicPartitions, emptyPolls, consumedCount, foundCount);
                            reachedEndBound = true;
                            stopRequested.set(true);
                            break;
                        }
                        continue;
                    }
                    emptyPolls = 0;
                    for (ConsumerRecord<byte[], byte[]> rec : records) {
                        consumedCount++;
                        consumedOffsets.merge(rec.partition(), rec.offset(), Math::max);
                        if (!live && consumedCount - lastProgressEmittedAtConsumed >= progressEvery) {
                            lastProgressEmittedAtConsumed = consumedCount;
                            emitProgress(new StreamScanProgress(
                                    consumedCount,
                                    foundCount,
                                    Math.max(0L, System.currentTimeMillis() - startedAtMs),
                                    Map.copyOf(consumedOffsets),
                                    beginningOffsets == null ? null : Map.copyOf(beginningOffsets)
                            ));
                        }
                        // End bound per partition, as in the other loops.
                        if (!live && isPastEndBound(rec.partition(), rec.timestamp(), rec.offset())) {
                            // The end bound holds per partition: this one is paused, the others read on.
                            if (passEndBound(consumer, rec.partition(), topicPartitions)) {
                                logStopReasonPastEndBound(rec.timestamp(), rec.offset(), consumedCount, foundCount);
                                reachedEndBound = true;
                                stopRequested.set(true);
                                break;
                            }
                            continue;
                        }
                        String currentFilter = emitRecords ? filter : aggregateExpr;
                        String currentFilterLanguage = filterLanguage;
                        String currentKeyFormat = keyFormat;
                        String currentMessageFormat = messageFormat;
                        // Decoding failures are not caught per record; they end the run through
                        // the catch at the bottom.
                        ConsumerOffsetsDecoder.Decoded decoded = ConsumerOffsetsDecoder.decode(objectMapper, rec.key(), rec.value());
                        String outKey = normalizeJsonString(currentKeyFormat, decoded.keyJson());
                        // The decoded text is normalized only when the requested format is
                        // JSON-like.
                        String outValue = normalizeJsonString(currentMessageFormat, decoded.valueJson());

                        if (collectLatest && latestValues != null) {
                            StreamMessage msg = new StreamMessage(
                                    rec.timestamp(),
                                    rec.partition(),
                                    rec.offset(),
                                    outKey,
                                    outValue,
                                    headersModel(rec.headers()),
                                    rec.serializedKeySize() < 0 ? null : rec.serializedKeySize(),
                                    rec.serializedValueSize() < 0 ? null : rec.serializedValueSize()
                            );
                            // Raw key bytes as Base64 form the identity, so entries with equal
                            // binary keys collapse to their latest value.
                            String keyIdentity = rec.key() == null ? null : Base64.getEncoder().encodeToString(rec.key());
                            latestValues.update(keyIdentity, rec.value() == null, latestRecord(msg, rec.headers(), currentKeyFormat, currentMessageFormat));
                            continue;
                        }

                        // Distinct-value counting over the decoded JSON text.
                        if (filterMode == MessageFilterEngine.FilterMode.COUNT_UNIQUE) {
                            Object v = filterEngine.evalValue(aggregateExpr, outKey, outValue, rec.timestamp(), rec.partition(), rec.offset(), rec.headers(), currentKeyFormat, currentMessageFormat);
                            if (v == null || uniqueValues == null) {
                                continue;
                            }
                            uniqueValues.add(String.valueOf(v));
                            foundCount = uniqueValues.size();
                            if (!live && foundCount >= maxResults) {
                                logStopReasonReachedMaxResults(consumedCount, foundCount, maxResults);
                                reachedMaxResults = true;
                                stopRequested.set(true);
                                break;
                            }
                        } else if (shouldIncludeRecord(currentFilter, currentFilterLanguage, outKey, outValue, rec.timestamp(), rec.partition(), rec.offset(), rec.headers(), currentKeyFormat, currentMessageFormat)) {
                            foundCount++;
                            // Aggregate filters count matches without emitting individual messages.
                            if (emitRecords) {
                                StreamMessage msg = new StreamMessage(
                                        rec.timestamp(),
                                        rec.partition(),
                                        rec.offset(),
                                        outKey,
                                        outValue,
                                        headersModel(rec.headers()),
                                        rec.serializedKeySize() < 0 ? null : rec.serializedKeySize(),
                                        rec.serializedValueSize() < 0 ? null : rec.serializedValueSize()
                                );
                                append(msg);
                                emit(msg);
                            }
                            if (!live && foundCount >= maxResults) {
                                logStopReasonReachedMaxResults(consumedCount, foundCount, maxResults);
                                reachedMaxResults = true;
                                stopRequested.set(true);
                                break;
                            }
                        }
                    }
                }

                // Keep-latest results are published only after a natural end of the scan.
                if (collectLatest && latestValues != null && reachedEndBound) {
                    foundCount = flushLatestRecords(latestValues, filterMode, aggregateExpr, maxResults);
                    reachedMaxResults = foundCount >= maxResults;
                }
                logStreamLoopExit("offsets", reachedEndBound, reachedMaxResults, emptyPolls, consumedCount, foundCount);
                // Final messages only for playback that reached a bound or maxResults.
                if (!live && (reachedEndBound || reachedMaxResults)) {
                    emitProgress(new StreamScanProgress(
                            consumedCount,
                            foundCount,
                            Math.max(0L, System.currentTimeMillis() - startedAtMs),
                            Map.copyOf(consumedOffsets),
                            beginningOffsets == null ? null : Map.copyOf(beginningOffsets)
                    ));
                    emitSummary(new StreamScanSummary(
                            consumedCount,
                            foundCount,
                            Math.max(0L, System.currentTimeMillis() - startedAtMs),
                            Map.copyOf(consumedOffsets),
                            beginningOffsets == null ? null : Map.copyOf(beginningOffsets)
                    ));
                    emitDone();
                }
            } catch (WakeupException e) {
                // A wakeup outside a stop is reported; during a stop it is expected and dropped.
                if (!stopRequested.get()) {
                    emitError(e);
                }
            } catch (Exception e) {
                if (!stopRequested.get()) {
                    emitError(e);
                }
            }
        }

        /**
         * Assigned partitions for the session's topic. Unlike the detection helper it throws when
         * the topic is missing or when the selection matches nothing. Example: a topic with
         * partitions 0 to 2 and a selection of [3] throws "No matching partitions selected".
         */
        private <K, V> List<TopicPartition> resolvePartitions(KafkaConsumer<K, V> consumer) {
            List<PartitionInfo> partitionsInfo = consumer.partitionsFor(key.topic());
            if (partitionsInfo == null || partitionsInfo.isEmpty()) {
                throw new IllegalStateException("Topic not found or has no partitions: " + key.topic());
            }
            // A null or empty selection means every partition of the topic.
            Set<Integer> allowed = partitions == null || partitions.isEmpty() ? null : Set.copyOf(partitions);
            List<TopicPartition> topicPartitions = partitionsInfo.stream()
                    .filter(p -> allowed == null || allowed.contains(p.partition()))
                    .map(p -> new TopicPartition(p.topic(), p.partition()))
                    .toList();
            if (topicPartitions.isEmpty()) {
                throw new IllegalStateException("No matching partitions selected for topic: " + key.topic());
            }
            return topicPartitions;
        }

        /**
         * Positions every assigned partition. The order of precedence is: live tail, offset
         * bounds, time bounds, fromBeginning, and otherwise a tail sized by the buffer. The bounds
         * checks run again here because start may change the fields after validateStartRequest
         * ran, and a failure ends the run through the loop's catch.
         */
        private <K, V> void seekStartPosition(KafkaConsumer<K, V> consumer, List<TopicPartition> topicPartitions) {
            boolean hasTimeBounds = startTimestampMs != null || endTimestampMs != null;
            boolean hasOffsetBounds = startOffset != null || endOffset != null || (startOffsets != null && !startOffsets.isEmpty());
            if (hasTimeBounds && hasOffsetBounds) {
                throw new IllegalStateException("Cannot combine timestamp bounds with offset bounds");
            }
            if (hasTimeBounds && startTimestampMs != null && endTimestampMs != null && endTimestampMs < startTimestampMs) {
                throw new IllegalStateException("Invalid timestamp range: endTimestampMs must be >= startTimestampMs");
            }
            if (hasOffsetBounds && startOffset != null && endOffset != null && endOffset < startOffset) {
                throw new IllegalStateException("Invalid offset range: endOffset must be >= startOffset");
            }

            // Only a live run without bounds and without fromBeginning jumps to the end; a live
            // run with fromBeginning or with bounds falls through to the paths below.
            if (live && !hasTimeBounds && !hasOffsetBounds && !fromBeginning) {
                consumer.seekToEnd(topicPartitions);
                return;
            }

            // Per partition the start is the partition's own start offset, else startOffset, else
            // a tail of buffer size divided by partition count, clamped into [begin, end].
            // Example: begin 100, end 1000, buffer 10000, 4 partitions gives a tail of 2500, a
            // wanted offset of -1500 and a start of 100; startOffset 5000 clamps to 1000, which
            // only reads new records.
            if (hasOffsetBounds) {
                Map<TopicPartition, Long> beginnings = consumer.beginningOffsets(topicPartitions);
                beginningOffsets = partitionIdOffsets(beginnings);
                Map<TopicPartition, Long> ends = consumer.endOffsets(topicPartitions);
                for (TopicPartition tp : topicPartitions) {
                    long begin = beginnings.getOrDefault(tp, 0L);
                    long end = ends.getOrDefault(tp, 0L);
                    Long partitionOffset = startOffsets == null ? null : startOffsets.get(tp.partition());
                    // Computed per partition but the same for all; at least 1, so an end-only
                    // range still reads the last record.
                    long tailPerPartition = Math.max(1L, (long) maxBufferSize / Math.max(1, topicPartitions.size()));
                    long wanted = partitionOffset != null
                            ? partitionOffset
                            : (startOffset != null ? startOffset : end - tailPerPartition);
                    long start = Math.max(begin, Math.min(wanted, end));
                    consumer.seek(tp, start);
                }
                return;
            }

            // offsetsForTimes returns the earliest offset whose timestamp is at or after the
            // queried time. With only an end time the query uses 0, so the scan starts at each
            // partition's earliest record.
            if (hasTimeBounds) {
                Map<TopicPartition, Long> query = new HashMap<>();
                long wanted = startTimestampMs != null ? startTimestampMs : 0L;
                for (TopicPartition tp : topicPartitions) {
                    query.put(tp, wanted);
                }
                // Waits at most 10 seconds for the timestamp lookup; a timeout throws and ends the
                // run through the loop's catch.
                Map<TopicPartition, OffsetAndTimestamp> offsets = consumer.offsetsForTimes(query, Duration.ofSeconds(10));
                Map<TopicPartition, Long> beginnings = consumer.beginningOffsets(topicPartitions);
                beginningOffsets = partitionIdOffsets(beginnings);
                Map<TopicPartition, Long> ends = consumer.endOffsets(topicPartitions);
                for (TopicPartition tp : topicPartitions) {
                    long begin = beginnings.getOrDefault(tp, 0L);
                    long end = ends.getOrDefault(tp, 0L);
                    OffsetAndTimestamp oat = offsets.get(tp);
                    // A partition with no record at or after the start time starts at its end, so
                    // it contributes only records written later.
                    long pos = oat != null ? oat.offset() : end;
                    long start = Math.max(begin, Math.min(pos, end));
                    consumer.seek(tp, start);
                }
                return;
            }

            // fromBeginning without bounds reads everything from each partition's earliest offset;
            // beginningOffsets is left unchanged on this path.
            if (fromBeginning) {
                consumer.seekToBeginning(topicPartitions);
                return;
            }

            // Start from the tail of each partition, sized by the buffer.
            int partitionCount = Math.max(1, topicPartitions.size());
            long tailPerPartition = Math.max(1L, (long) maxBufferSize / partitionCount);
            Map<TopicPartition, Long> beginnings = consumer.beginningOffsets(topicPartitions);
            beginningOffsets = partitionIdOffsets(beginnings);
            Map<TopicPartition, Long> ends = consumer.endOffsets(topicPartitions);
            for (TopicPartition tp : topicPartitions) {
                long begin = beginnings.getOrDefault(tp, 0L);
                long end = ends.getOrDefault(tp, 0L);
                long start = Math.max(begin, end - tailPerPartition);
                consumer.seek(tp, start);
            }
        }

        /**
         * Rekeys offsets by partition id for the progress and summary messages; null entries are
         * skipped and a null map gives an empty map.
         */
        private static Map<Integer, Long> partitionIdOffsets(Map<TopicPartition, Long> offsets) {
            Map<Integer, Long> out = new HashMap<>();
            if (offsets == null) return out;
            for (Map.Entry<TopicPartition, Long> entry : offsets.entrySet()) {
                TopicPartition tp = entry.getKey();
                Long offset = entry.getValue();
                if (tp == null || offset == null) continue;
                out.put(tp.partition(), offset);
            }
            return out;
        }

        /**
         * Decides whether a playback scan has read everything it should, used after three empty
         * polls. Live runs never count as done, and partitions already past their end bound are
         * skipped. Any exception counts as not done, so a broker hiccup keeps the scan polling
         * instead of ending it.
         */
        private <K, V> boolean isBoundedDoneNoMoreData(KafkaConsumer<K, V> consumer, List<TopicPartition> topicPartitions) {
            if (live) return false;
            try {
                if (endOffset != null) {
                    // endOffset is inclusive: it is the last record offset to include.
                    Map<TopicPartition, Long> ends = consumer.endOffsets(topicPartitions);
                    for (TopicPartition tp : topicPartitions) {
                        if (pastEndPartitions.contains(tp.partition())) continue;
                        long pos = consumer.position(tp);
                        long end = ends.getOrDefault(tp, pos);
                        // Inclusive end offset: example with endOffset 99 and log end 500 gives a
                        // target of 100, so position 100 means done; with log end 50 the target is
                        // 50, since offsets past the log end do not exist yet.
                        long wantedEndPlusOne = Math.min(end, endOffset + 1L);
                        if (pos < wantedEndPlusOne) {
                            return false;
                        }
                    }
                    return true;
                }

                // No endOffset: done when the consumer has reached the current end offsets.
                Map<TopicPartition, Long> ends = consumer.endOffsets(topicPartitions);
                for (TopicPartition tp : topicPartitions) {
                    if (pastEndPartitions.contains(tp.partition())) continue;
                    long pos = consumer.position(tp);
                    long end = ends.getOrDefault(tp, pos);
                    if (pos < end) {
                        return false;
                    }
                }
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }

        /**
         * End-of-data check for quota mode: partitions that met their quota are ignored, and every
         * other partition must have reached its current end. Before any match is counted, it falls
         * back to the plain check. Example: quota 4, partition 0 has 4 matches and partition 1 has
         * 2 at its end, so the scan is done.
         */
        private <K, V> boolean isBoundedDoneNoMoreDataPerPartitionQuota(
                KafkaConsumer<K, V> consumer,
                List<TopicPartition> topicPartitions,
                Map<TopicPartition, Long> emittedByPartition,
                long perPartitionQuota
        ) {
            if (live) return false;
            if (emittedByPartition == null || emittedByPartition.isEmpty()) {
                return isBoundedDoneNoMoreData(consumer, topicPartitions);
            }
            try {
                Map<TopicPartition, Long> ends = consumer.endOffsets(topicPartitions);
                for (TopicPartition tp : topicPartitions) {
                    long emitted = emittedByPartition.getOrDefault(tp, 0L);
                    if (emitted >= perPartitionQuota) continue;

                    long pos = consumer.position(tp);
                    long end = ends.getOrDefault(tp, pos);
                    if (pos < end) {
                        return false;
                    }
                }
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }

        /**
         * A record is past the bound when its partition is already marked, its timestamp is after
         * endTimestampMs, or its offset is after endOffset; both ends are inclusive. Example with
         * endOffset 99: offset 99 is kept and offset 100 is past.
         */
        private boolean isPastEndBound(int partition, long timestamp, long offset) {
            if (pastEndPartitions.contains(partition)) {
                return true;
            }
            if (endTimestampMs != null && timestamp > endTimestampMs) {
                return true;
            }
            if (endOffset != null && offset > endOffset) {
                return true;
            }
            return false;
        }

        /**
         * Pauses a partition whose records have passed the end bound; answers whether every
         * partition of the scan has now passed it.
         */
        private <K, V> boolean passEndBound(KafkaConsumer<K, V> consumer, int partition, List<TopicPartition> topicPartitions) {
            if (pastEndPartitions.add(partition)) {
                consumer.pause(List.of(new TopicPartition(key.topic(), partition)));
            }
            return pastEndPartitions.size() >= topicPartitions.size();
        }

        /**
         * Logs the run's settings and each partition's begin, end and position after the seek. Any
         * failure is only a warning, so logging can never stop a scan; -1 marks a value that could
         * not be read.
         */
        private <K, V> void logStreamStart(String loopKind, KafkaConsumer<K, V> consumer, List<TopicPartition> topicPartitions) {
            try {
                boolean hasFilter = filter != null && !filter.isBlank();
                log.info(
                        "Stream start loopKind={} connectionId={} topic={} live={} fromBeginning={} partitions={} hasFilter={} filterLanguage={} maxBufferSize={} maxResults={} startTimestampMs={} endTimestampMs={} startOffset={} endOffset={}",
                        loopKind,
                        key.connectionId(),
                        key.topic(),
                        live,
                        fromBeginning,
                        topicPartitions.stream().map(TopicPartition::partition).toList(),
                        hasFilter,
                        Objects.toString(filterLanguage, ""),
                        maxBufferSize,
                        Objects.toString(maxResults, ""),
                        Objects.toString(startTimestampMs, ""),
                        Objects.toString(endTimestampMs, ""),
                        Objects.toString(startOffset, ""),
                        Objects.toString(endOffset, "")
                );

                Map<TopicPartition, Long> beginnings = consumer.beginningOffsets(topicPartitions);
                Map<TopicPartition, Long> ends = consumer.endOffsets(topicPartitions);
                for (TopicPartition tp : topicPartitions) {
                    long begin = beginnings.getOrDefault(tp, -1L);
                    long end = ends.getOrDefault(tp, -1L);
                    long pos;
                    try {
                        // position() after an explicit seek returns the sought offset; the
                        // fallback covers partitions whose position cannot be resolved.
                        pos = consumer.position(tp);
                    } catch (Exception ignored) {
                        pos = -1L;
                    }
                    log.info(
                            "Stream start partition={} beginOffset={} endOffset={} positionAfterSeek={}",
                            tp.partition(),
                            begin,
                            end,
                            pos
                    );
                }
            } catch (Exception e) {
                log.warn("Stream start logging failed: {}", e.toString());
            }
        }

        /**
         * Logs why an empty-poll check ended the scan, with position and end per partition; if end
         * offsets cannot be read, a shorter line carries the error text instead.
         */
        private <K, V> void logStopReasonNoMoreData(KafkaConsumer<K, V> consumer, List<TopicPartition> topicPartitions, int emptyPolls, long consumedCount, long foundCount) {
            try {
                Map<TopicPartition, Long> ends = consumer.endOffsets(topicPartitions);
                StringBuilder sb = new StringBuilder();
                for (TopicPartition tp : topicPartitions) {
                    long pos;
                    try {
                        pos = consumer.position(tp);
                    } catch (Exception ignored) {
                        pos = -1L;
                    }
                    long end = ends.getOrDefault(tp, -1L);
                    if (sb.length() > 0) sb.append(" ");
                    sb.append("p=").append(tp.partition())
                            .append(" pos=").append(pos)
                            .append(" end=").append(end);
                }
                log.info(
                        "Stream stopping: no more data ({} empty polls). connectionId={} topic={} consumedCount={} foundCount={} {}",
                        emptyPolls,
                        key.connectionId(),
                        key.topic(),
                        consumedCount,
                        foundCount,
                        sb
                );
            } catch (Exception e) {
                log.info(
                        "Stream stopping: no more data ({} empty polls). connectionId={} topic={} consumedCount={} foundCount={} (failed to read end offsets/positions: {})",
                        emptyPolls,
                        key.connectionId(),
                        key.topic(),
                        consumedCount,
                        foundCount,
                        e.toString()
                );
            }
        }

        private void logStopReasonPastEndBound(long timestamp, long offset, long consumedCount, long foundCount) {
            log.info(
                    "Stream stopping: reached end bound. connectionId={} topic={} consumedCount={} foundCount={} recTimestamp={} recOffset={} endTimestampMs={} endOffset={}",
                    key.connectionId(),
                    key.topic(),
                    consumedCount,
                    foundCount,
                    timestamp,
                    offset,
                    Objects.toString(endTimestampMs, ""),
                    Objects.toString(endOffset, "")
            );
        }

        private void logStopReasonReachedMaxResults(long consumedCount, long foundCount, long maxResults) {
            log.info(
                    "Stream stopping: reached maxResults. connectionId={} topic={} consumedCount={} foundCount={} maxResults={}",
                    key.connectionId(),
                    key.topic(),
                    consumedCount,
                    foundCount,
                    maxResults
            );
        }

        /**
         * Poll timeout in milliseconds: the request value wins, then the connection's, then 500. A
         * non-positive value becomes 500 and the result is clamped to 50 to 60000. Examples: 20
         * gives 50, 0 gives 500, 120000 gives 60000.
         */
        private int resolveConsumerPollMs() {
            int raw = this.kafkaConsumerPollTime != null
                    ? this.kafkaConsumerPollTime
                    : (connection != null ? connection.kafkaConsumerPollTime() : 500);
            if (raw <= 0) raw = 500;
            return Math.max(50, Math.min(60000, raw));
        }

        /**
         * Records per poll: the request value wins, then the connection's, then 500. A
         * non-positive value becomes 500 and the result is clamped to 1 to 10000. Example: 20000
         * gives 10000.
         */
        private int resolveConsumerMaxPollRecords() {
            int raw = this.kafkaMaxPollRecords != null
                    ? this.kafkaMaxPollRecords
                    : (connection != null ? connection.kafkaMaxPollRecords() : 500);
            if (raw <= 0) raw = 500;
            return Math.max(1, Math.min(10000, raw));
        }

        private void logStreamLoopExit(String loopKind, boolean reachedEndBound, boolean reachedMaxResults, int emptyPolls, long consumedCount, long foundCount) {
            log.info(
                    "Stream loop exit. loopKind={} connectionId={} topic={} stopRequested={} reachedEndBound={} reachedMaxResults={} emptyPolls={} consumedCount={} foundCount={}",
                    loopKind,
                    key.connectionId(),
                    key.topic(),
                    stopRequested.get(),
                    reachedEndBound,
                    reachedMaxResults,
                    emptyPolls,
                    consumedCount,
                    foundCount
            );
        }

        /**
         * Marks the run finished and tells every subscriber. done is set first so a sink attaching
         * meanwhile takes the replay path. SSE clients get a "done" event but their emitters are
         * not completed here. Failed WebSocket sinks are removed without being rethrown, even
         * fail-fast ones.
         */
        private void emitDone() {
            done = true;
            for (SseEmitter emitter : emitters) {
                try {
                    emitter.send(SseEmitter.event().name("done").data("done"));
                } catch (Exception ex) {
                    emitters.remove(emitter);
                    try {
                        emitter.complete();
                    } catch (Exception _ignore) {
                    }
                }
            }
            for (StreamWsSink sink : wsSinks) {
                try {
                    sink.sendDone();
                } catch (Exception ex) {
                    wsSinks.remove(sink);
                }
            }
        }

        /**
         * Empty or blank filters let every record through. A filter that throws on a record counts
         * that record as a non-match, so one bad record does not end the scan.
         */
        private boolean shouldIncludeRecord(
                String fil,
                String filLanguage,
                String outKey,
                String outValue,
                long timestamp,
                int partition,
                long offset,
                Iterable<Header> headers,
                String fmtKey,
                String fmtVal
        ) {
            if (fil != null && !fil.isBlank()) {
                try {
                    return filterEngine.matchesForTopic(fil, filLanguage, key.topic(), outKey, outValue, timestamp, partition, offset, headers, fmtKey, fmtVal);
                } catch (Exception e) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Converts record headers for the API. Null headers, headers with blank keys and keys
         * starting with "__" are skipped. Each value is given both as readable text, or hex when
         * binary, and as Base64; a null value gives null for both.
         */
        private static List<StreamHeader> headersModel(Iterable<Header> recHeaders) {
            List<StreamHeader> headers = new ArrayList<>();
            for (Header h : recHeaders) {
                if (h == null) continue;
                String k = h.key();
                if (k == null || k.isBlank()) continue;
                if (k.startsWith("__")) continue;
                byte[] bytes = h.value();
                String utf8 = bytes == null ? null : safeHeaderValueUtf8(bytes);
                String b64 = bytes == null ? null : Base64.getEncoder().encodeToString(bytes);
                headers.add(new StreamHeader(k, utf8, b64));
            }
            return headers;
        }

        /**
         * Example: the bytes 0x00 0x01 are not text and become "0x0001"; plain ASCII bytes are
         * returned as the decoded string.
         */
        private static String safeHeaderValueUtf8(byte[] bytes) {
            if (bytes == null) return null;
            if (!looksLikeText(bytes)) {
                return "0x" + toHex(bytes);
            }
            return new String(bytes, StandardCharsets.UTF_8);
        }

        /**
         * Heuristic for whether header bytes are readable text. Empty input counts as text and any
         * NUL byte does not. Control bytes other than tab, line feed and carriage return are
         * counted against a threshold of max(2, length / 10). Example: a 40-byte value allows 4
         * such bytes, so 5 make it binary. Bytes that decode with a replacement character also
         * count as binary, which includes text that genuinely contains U+FFFD.
         */
        private static boolean looksLikeText(byte[] bytes) {
            if (bytes == null || bytes.length == 0) return true;
            int controlCount = 0;
            for (byte b : bytes) {
                int x = b & 0xFF;
                // Explicitly treat NUL as non-text.
                if (x == 0) return false;
                // Allow common whitespace controls.
                if (x < 0x20 && x != 0x09 && x != 0x0A && x != 0x0D) {
                    controlCount++;
                }
            }
            if (controlCount > 0 && controlCount > Math.max(2, bytes.length / 10)) {
                return false;
            }
            // Last resort: also ensure it decodes without replacement characters.
            String decoded = new String(bytes, StandardCharsets.UTF_8);
            return decoded.indexOf('\uFFFD') < 0;
        }

        /**
         * Lowercase hex, two digits per byte with the high nibble first. Example: 0xAB becomes
         * "ab", and 0x0F becomes "0f".
         */
        private static String toHex(byte[] bytes) {
            char[] out = new char[bytes.length * 2];
            for (int i = 0; i < bytes.length; i++) {
                int v = bytes[i] & 0xFF;
                out[i * 2] = Character.forDigit((v >>> 4) & 0xF, 16);
                out[i * 2 + 1] = Character.forDigit(v & 0xF, 16);
            }
            return new String(out);
        }

        /**
         * Recognises errors from a client that closed its connection: IOExceptions whose message
         * mentions a broken pipe, a reset or an abort, or any throwable whose class name contains
         * ClientAbortException, matched by name only.
         */
        private static boolean isClientDisconnect(Throwable e) {
            if (e == null) return false;
            if (e instanceof IOException) {
                String msg = Objects.toString(e.getMessage(), "").toLowerCase();
                if (msg.contains("broken pipe")) return true;
                if (msg.contains("connection reset")) return true;
                if (msg.contains("was aborted")) return true;
            }
            String name = e.getClass().getName();
            return name != null && name.contains("ClientAbortException");
        }

        /**
         * Broadcasts one message as an SSE "record" event and to every WebSocket sink. A failing
         * SSE emitter is removed and completed without further effect. A failing fail-fast sink
         * rethrows, which ends the calling loop through its catch.
         */
        private void emit(StreamMessage msg) {
            for (SseEmitter emitter : emitters) {
                try {
                    emitter.send(SseEmitter.event().name("record").data(msg));
                } catch (Exception e) {
                    emitters.remove(emitter);
                    try {
                        emitter.complete();
                    } catch (Exception _ignore) {
                    }
                    if (isClientDisconnect(e)) {
                        // Broken pipe is normal when a tab is closed or refreshed.
                    }
                }
            }
            for (StreamWsSink sink : wsSinks) {
                try {
                    sink.sendRecord(msg);
                } catch (Exception ex) {
                    wsSinks.remove(sink);
                    boolean failFast = failFastWsSinks.remove(sink);
                    if (failFast) {
                        throw ex instanceof RuntimeException re ? re : new IllegalStateException("Stream task sink failed", ex);
                    }
                }
            }
        }

        /**
         * Sends an SSE comment at most every 15 seconds, and only when SSE emitters exist;
         * WebSocket sinks get none. Since it runs once per poll, the real interval also depends on
         * the poll timeout. The first call after start sends at once because lastKeepAliveAt is 0.
         */
        private void maybeKeepAlive() {
            if (emitters.isEmpty()) return;
            long now = System.currentTimeMillis();
            if (lastKeepAliveAt != 0 && now - lastKeepAliveAt < 15_000) {
                return;
            }
            lastKeepAliveAt = now;
            for (SseEmitter emitter : emitters) {
                try {
                    emitter.send(SseEmitter.event().comment("keepalive"));
                } catch (Exception e) {
                    emitters.remove(emitter);
                    try {
                        emitter.complete();
                    } catch (Exception _ignore) {
                    }
                }
            }
        }

        /**
         * Logs the error with its stack trace and sends its message to every subscriber; the
         * message may be null. A failing SSE emitter is dropped. A failing fail-fast sink rethrows
         * from here, and since this already runs inside a loop's catch, the exception leaves
         * runLoop after its finally block resets running.
         */
        private void emitError(Exception e) {
            try {
                log.error("Stream error. connectionId={} topic={} message={}", key.connectionId(), key.topic(), Objects.toString(e == null ? null : e.getMessage(), ""), e);
            } catch (Exception _ignore) {
            }
            for (SseEmitter emitter : emitters) {
                try {
                    emitter.send(SseEmitter.event().name("error").data(e.getMessage()));
                } catch (Exception ex) {
                    emitters.remove(emitter);
                    try {
                        emitter.complete();
                    } catch (Exception _ignore) {
                    }
                }
            }
            for (StreamWsSink sink : wsSinks) {
                try {
                    sink.sendError(e.getMessage());
                } catch (Exception ex) {
                    wsSinks.remove(sink);
                    boolean failFast = failFastWsSinks.remove(sink);
                    if (failFast) {
                        throw ex instanceof RuntimeException re ? re : new IllegalStateException("Stream task sink failed", ex);
                    }
                }
            }
        }
    }
}
