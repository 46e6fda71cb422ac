/*
 * Builds assistant context for playbook authoring by combining a fixed description of the playbook
 * language with live Kafka topic metadata, schema registry subjects and small message samples for
 * one connection. callTool maps a tool name to one of five private builders. buildAssistantContext
 * calls the builders in a fixed order: capabilities always, topic listing only when a connection
 * id is given, and describe, schemas and sampling only when topic hints are also present. Every
 * Kafka-backed builder resolves its connection through KafkaAdminSessionManager by trimmed id.
 * Every builder that takes topic names cleans them first with sanitizeTopicNames.
 */
package com.calvilio.kafkastreamyard.api.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvilio.kafkastreamyard.api.kafka.dto.ConfigEntryDto;
import com.calvilio.kafkastreamyard.api.kafka.dto.ConnectionDetails;
import com.calvilio.kafkastreamyard.api.kafka.dto.PartitionDetailsDto;
import com.calvilio.kafkastreamyard.api.kafka.dto.TopicDetailsDto;
import com.calvilio.kafkastreamyard.api.kafka.service.KafkaAdminSessionManager;
import com.calvilio.kafkastreamyard.api.kafka.service.KafkaTopicService;
import com.calvilio.kafkastreamyard.api.kafka.service.SchemaRegistryClient;
import com.calvilio.kafkastreamyard.api.kafka.store.KafkaConnectionStore;
import com.calvilio.kafkastreamyard.api.task.service.TaskKafkaClientFactory;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.springframework.stereotype.Service;

@Service
public class PlaybookMcpService {

    /**
     * Used when list_topics gets a null limit; any given limit is clamped to the range
     * 1..MAX_TOPIC_LIMIT.
     */
    private static final int DEFAULT_TOPIC_LIMIT = 80;
    /**
     * Per-topic sample count when no limit is given; explicit limits are clamped to
     * 1..MAX_SAMPLE_LIMIT.
     */
    private static final int DEFAULT_SAMPLE_LIMIT = 4;
    /**
     * Caps the list_topics result size and also how many distinct names sanitizeTopicNames keeps
     * for each tool.
     */
    private static final int MAX_TOPIC_LIMIT = 200;
    private static final int MAX_SAMPLE_LIMIT = 8;
    /**
     * Limits how many caller-supplied topic hints buildAssistantContext forwards to the tools.
     */
    private static final int MAX_TOPIC_HINTS = 8;
    /**
     * Both buildAssistantContext and sampleTopicMessages take only this many leading names for
     * schemas and samples, which limits schema lookups and consumer sessions per request.
     */
    private static final int MAX_SAMPLED_TOPIC_HINTS = 3;
    /**
     * Text previews and schemas are cut to at most this many characters, counting the trailing
     * "...".
     */
    private static final int MAX_TEXT_PREVIEW = 2400;

    private final ObjectMapper objectMapper;
    private final KafkaAdminSessionManager sessionManager;
    private final KafkaTopicService topicService;
    /**
     * Read only by connectionForRegistry to find a saved connection whose name matches the
     * session's connection.
     */
    private final KafkaConnectionStore connectionStore;
    private final SchemaRegistryClient schemaRegistryClient;
    /**
     * Supplies the base consumer properties that peekLatestMessages extends before creating its
     * short-lived consumer.
     */
    private final TaskKafkaClientFactory kafkaClientFactory;

    public PlaybookMcpService(
            ObjectMapper objectMapper,
            KafkaAdminSessionManager sessionManager,
            KafkaTopicService topicService,
            KafkaConnectionStore connectionStore,
            SchemaRegistryClient schemaRegistryClient,
            TaskKafkaClientFactory kafkaClientFactory
    ) {
        this.objectMapper = objectMapper;
        this.sessionManager = sessionManager;
        this.topicService = topicService;
        this.connectionStore = connectionStore;
        this.schemaRegistryClient = schemaRegistryClient;
        this.kafkaClientFactory = kafkaClientFactory;
    }

    /**
     * Static catalogue whose names must match the cases in callTool. The boolean marks tools that
     * need a connection id; only playbook_capabilities is false, since its builder ignores the
     * connection.
     */
    public List<ToolDefinition> listTools() {
        return List.of(
                new ToolDefinition(
                        "playbook_capabilities",
                        "Describe supported playbook commands, block structures, import formats, and editor conveniences.",
                        false
                ),
                new ToolDefinition(
                        "list_topics",
                        "List safe topic summaries for a connection, including partitions, replication factor, cleanup policy, and internal flags.",
                        true
                ),
                new ToolDefinition(
                        "describe_topics",
                        "Describe specific topics with configs and partition layout for playbook planning.",
                        true
                ),
                new ToolDefinition(
                        "latest_schemas",
                        "Fetch latest key/value schema details for selected topics when schema registry is configured.",
                        true
                ),
                new ToolDefinition(
                        "sample_topic_messages",
                        "Consume a small read-only sample of recent topic messages to inspect likely payload shape and headers.",
                        true
                )
        );
    }

    /**
     * Returns pretty-printed JSON plus the tool names used, in call order. Exceptions thrown by
     * callTool are not caught here and reach the caller; only serialization failures are wrapped.
     */
    public AssistantContext buildAssistantContext(String connectionId, List<String> topicNames) {
        Map<String, Object> context = new LinkedHashMap<>();
        List<String> usedTools = new ArrayList<>();
        context.put("playbookCapabilities", callTool("playbook_capabilities", null, null, null));
        usedTools.add("playbook_capabilities");
        // A null or blank id becomes "", which skips every connection section and leaves just the
        // capabilities.
        String cid = Objects.toString(connectionId, "").trim();
        List<String> hints = sanitizeTopicNames(topicNames, MAX_TOPIC_HINTS);
        if (!cid.isEmpty()) {
            KafkaAdminSessionManager.Session session = sessionManager.get(cid);
            // A session without connection details yields an empty name rather than a null value
            // in the JSON.
            String currentConnectionName = Objects.toString(session.connection() == null ? null : session.connection().name(), "").trim();
            Map<String, Object> connectionContext = new LinkedHashMap<>();
            connectionContext.put("currentConnectionId", cid);
            connectionContext.put("currentConnectionName", currentConnectionName);
            connectionContext.put("defaultRule", "If the user does not explicitly name another connection, default all playbook targets and examples to the current selected connection.");
            connectionContext.put("topicHintCount", hints.size());
            context.put("currentConnection", connectionContext);

            // An empty hint list is passed as null so listTopics applies no name filter and
            // returns up to 80 topics alphabetically.
            context.put("topicList", callTool("list_topics", cid, hints.isEmpty() ? null : hints, DEFAULT_TOPIC_LIMIT));
            usedTools.add("list_topics");

            if (!hints.isEmpty()) {
                context.put("topicDetails", callTool("describe_topics", cid, hints, null));
                usedTools.add("describe_topics");

                // With five hints, describe_topics gets all five but schemas and samples get only
                // the first three.
                List<String> schemaTopics = hints.subList(0, Math.min(hints.size(), MAX_SAMPLED_TOPIC_HINTS));
                context.put("topicSchemas", callTool("latest_schemas", cid, schemaTopics, null));
                usedTools.add("latest_schemas");
                context.put("topicSamples", callTool("sample_topic_messages", cid, schemaTopics, DEFAULT_SAMPLE_LIMIT));
                usedTools.add("sample_topic_messages");
            }
        }
        // Only the serialization step is guarded; a failure becomes an IllegalStateException
        // carrying the cause.
        try {
            return new AssistantContext(
                    objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(context),
                    List.copyOf(usedTools)
            );
        } catch (Exception e) {
            throw new IllegalStateException("Failed to build playbook MCP context", e);
        }
    }

    /**
     * Tool names are trimmed and lowercased, so " List_Topics " dispatches like "list_topics". A
     * null name becomes "" and falls to the default branch, which reports the raw input. The limit
     * is read only by list_topics and sample_topic_messages.
     */
    public Object callTool(String toolRaw, String connectionId, List<String> topicNames, Integer limit) {
        String tool = Objects.toString(toolRaw, "").trim().toLowerCase(Locale.ROOT);
        return switch (tool) {
            case "playbook_capabilities" -> playbookCapabilities();
            case "list_topics" -> listTopics(connectionId, topicNames, limit);
            case "describe_topics" -> describeTopics(connectionId, topicNames);
            case "latest_schemas" -> latestSchemas(connectionId, topicNames);
            case "sample_topic_messages" -> sampleTopicMessages(connectionId, topicNames, limit);
            default -> throw new IllegalArgumentException("Unsupported playbook MCP tool: " + toolRaw);
        };
    }

    /**
     * Builds a fresh, fully static description on each call without touching Kafka. The outer map
     * keeps insertion order. The inner Map.of entries have no defined key order, so their JSON key
     * order may vary.
     */
    private Map<String, Object> playbookCapabilities() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("overview", List.of(
                "Playbooks are line-based scripts. Each non-empty line is one command.",
                "Targets use explicit connection:topicPattern references.",
                "Validation runs before execution.",
                "Use dry run / validation output to catch mistakes before running tasks."
        ));
        out.put("blockStructures", List.of(
                Map.of(
                        "name", "repeat",
                        "syntax", "repeat <count>",
                        "notes", List.of(
                                "The indented block below repeat is expanded count times.",
                                "repeat requires a positive integer count.",
                                "repeat blocks are indentation-based."
                        ),
                        "example", "repeat 3\n  echo Round\n  copy-data dev:orders* stage"
                ),
                Map.of(
                        "name", "for-each-topic",
                        "syntax", "for-each-topic <connectionName>:<topicPattern> as <var>",
                        "notes", List.of(
                                "The indented block below for-each-topic runs once per matched topic.",
                                "Inside the block, @@<var> is replaced with the matched topic name.",
                                "This expansion is editor-side and should stay aligned with the active connection context."
                        ),
                        "example", "for-each-topic dev:orders* as t\n  echo Clearing @@t\n  clear-topics dev:@@t"
                ),
                Map.of(
                        "name", "import-group",
                        "syntax", "import-group ... end-group",
                        "notes", List.of(
                                "Only import-data commands are allowed inside import-group.",
                                "Nested import-group blocks are not supported.",
                                "import-group must contain at least one import-data command.",
                                "import-group and end-group must each be on their own line."
                        ),
                        "example", "import-group\n  import-data \"orders.ndjson\" -topic dev:orders\n  import-data \"payments.ndjson\" -topic dev:payments -delay 250ms-1s -burst 5-10\nend-group"
                )
        ));
        out.put("commands", List.of(
                Map.of("name", "echo", "syntax", "echo <message>", "purpose", "Write a message to task output."),
                Map.of("name", "create-topic", "syntax", "create-topic <conn:topic> -partitions=<n> -replication-factor=<n> [-configs k=v,...]", "purpose", "Create a single topic."),
                Map.of("name", "create-topics", "syntax", "create-topics <sourceConn:topicPattern> <destConn> [-partitions=<n>] [-replication-factor=<n>]", "purpose", "Create destination topics from source topic specs."),
                Map.of("name", "clear-topics", "syntax", "clear-topics <conn:topicPattern>", "purpose", "Empty matching topics without deleting them."),
                Map.of("name", "delete-topics", "syntax", "delete-topics <conn:topicPattern>", "purpose", "Delete matching topics."),
                Map.of("name", "update-configs", "syntax", "update-configs <sourceConn:topicPattern> <destConn> OR update-configs <targetConn:topicPattern> -configs k=v,...", "purpose", "Copy or apply topic configs."),
                Map.of("name", "copy-data", "syntax", "copy-data <sourceConn:topicPattern> <destConn>", "purpose", "Copy records from source topics to destination topics."),
                Map.of("name", "slow-copy", "syntax", "slow-copy <sourceConn:topicPattern> <destConn> <maxDelay>", "purpose", "Copy records with a delay between produces."),
                Map.of("name", "send-sample", "syntax", "send-sample <sampleNameOrId> <conn:topic> [partition:<n|default>]", "purpose", "Send a saved sample message to a topic."),
                Map.of("name", "import-data", "syntax", "import-data \"<filePath>\" -topic <connection:topic> [-delay <duration|range>] [-burst <count|range>]", "purpose", "Load exported message envelopes from disk and produce them to a topic.")
        ));
        out.put("importFormats", List.of(
                "Accepted file shapes are a single JSON object, a JSON array, or NDJSON.",
                "Preferred envelope shape is { headers, key, messageValue, partition }.",
                "headers can be an array or a simple object map.",
                "messageValue may be JSON text or plain text. payload is also accepted.",
                "If a row is just a plain JSON object without envelope fields, it is sent as the message body with automatic partitioning."
        ));
        out.put("editorConveniences", List.of(
                "The playbook editor supports let variables at the top of the draft and @@var replacement before validation/execution.",
                "for-each-topic block expansion also happens from the editor's current topic list before validation/execution.",
                "These conveniences help author drafts, but the runtime commands remain the supported playbook command list above."
        ));
        out.put("examples", List.of(
                "create-topics dev:orders* stage",
                "update-configs dev:orders* stage",
                "copy-data dev:orders* stage",
                "create-topic dev:orders.v1 -partitions=12 -replication-factor=3 -configs cleanup.policy=compact,retention.ms=7d",
                "import-data \"orders.ndjson\" -topic dev:orders -delay 250ms -burst 10"
        ));
        return out;
    }

    /**
     * Topic filtering is an exact, case-insensitive name match, not a pattern match. The count is
     * taken after the limit, so it is never the total topic count.
     */
    private Map<String, Object> listTopics(String connectionId, List<String> topicNames, Integer limit) {
        List<TopicDetailsDto> topics = loadTopics(connectionId);
        List<String> filterNames = sanitizeTopicNames(topicNames, MAX_TOPIC_LIMIT);
        if (!filterNames.isEmpty()) {
            LinkedHashSet<String> wanted = new LinkedHashSet<>();
            for (String name : filterNames) {
                wanted.add(name.toLowerCase(Locale.ROOT));
            }
            // Broker topic names are trimmed and lowercased before lookup, and null topic entries
            // are dropped.
            topics = topics.stream()
                    .filter(Objects::nonNull)
                    .filter(topic -> wanted.contains(Objects.toString(topic.name(), "").trim().toLowerCase(Locale.ROOT)))
                    .toList();
        }
        // Example clamps: null gives 80, 500 gives 200, and 0 or -3 gives 1.
        int effectiveLimit = Math.max(1, Math.min(MAX_TOPIC_LIMIT, limit == null ? DEFAULT_TOPIC_LIMIT : limit));
        List<Map<String, Object>> items = new ArrayList<>();
        // Sorting comes before the limit, so the cap keeps the alphabetically first topics
        // regardless of broker order.
        topics.stream()
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(topic -> Objects.toString(topic.name(), ""), String.CASE_INSENSITIVE_ORDER))
                .limit(effectiveLimit)
                .forEach(topic -> {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("name", Objects.toString(topic.name(), ""));
                    item.put("internal", topic.internal());
                    item.put("cleanupPolicy", topic.cleanupPolicy());
                    item.put("partitionCount", topic.partitionCount());
                    item.put("replicationFactor", topic.replicationFactor());
                    items.add(item);
                });
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("connectionId", Objects.toString(connectionId, "").trim());
        out.put("count", items.size());
        out.put("topics", items);
        return out;
    }

    /**
     * Throws when no usable names remain after cleaning, before any admin call is made. Output
     * follows the order of the requested names, not broker order.
     */
    private Map<String, Object> describeTopics(String connectionId, List<String> topicNames) {
        List<String> requested = sanitizeTopicNames(topicNames, MAX_TOPIC_LIMIT);
        if (requested.isEmpty()) {
            throw new IllegalArgumentException("describe_topics requires at least one topic name");
        }
        // Keyed by trimmed, lowercased name; if two topics differ only by case, the later one in
        // the listing wins.
        Map<String, TopicDetailsDto> byName = new LinkedHashMap<>();
        for (TopicDetailsDto topic : loadTopics(connectionId)) {
            String name = Objects.toString(topic == null ? null : topic.name(), "").trim();
            if (!name.isEmpty()) {
                byName.put(name.toLowerCase(Locale.ROOT), topic);
            }
        }
        List<Map<String, Object>> items = new ArrayList<>();
        for (String requestedName : requested) {
            TopicDetailsDto topic = byName.get(requestedName.toLowerCase(Locale.ROOT));
            if (topic == null) {
                // Unknown names get a missing marker instead of failing the whole request.
                items.add(Map.of("name", requestedName, "missing", true));
                continue;
            }
            List<Map<String, Object>> partitions = new ArrayList<>();
            // A null partition list is treated as empty, and leader, replica and ISR data are
            // reduced to an id and counts.
            for (PartitionDetailsDto partition : topic.partitions() == null ? List.<PartitionDetailsDto>of() : topic.partitions()) {
                Map<String, Object> partitionItem = new LinkedHashMap<>();
                partitionItem.put("partition", partition.partition());
                partitionItem.put("leaderId", partition.leader() == null ? null : partition.leader().id());
                partitionItem.put("replicaCount", partition.replicas() == null ? 0 : partition.replicas().size());
                partitionItem.put("isrCount", partition.isr() == null ? 0 : partition.isr().size());
                partitions.add(partitionItem);
            }
            Map<String, String> configs = new LinkedHashMap<>();
            if (topic.configs() != null) {
                // Blank config keys are dropped, and keys are sorted case-insensitively so the
                // JSON is stable; a null entry yields a null value.
                topic.configs().entrySet().stream()
                        .filter(entry -> entry.getKey() != null && !entry.getKey().isBlank())
                        .sorted(Map.Entry.comparingByKey(String.CASE_INSENSITIVE_ORDER))
                        .forEach(entry -> {
                            ConfigEntryDto dto = entry.getValue();
                            String value = dto == null ? null : dto.value();
                            configs.put(entry.getKey(), value);
                        });
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", Objects.toString(topic.name(), ""));
            item.put("internal", topic.internal());
            item.put("cleanupPolicy", topic.cleanupPolicy());
            item.put("partitionCount", topic.partitionCount());
            item.put("replicationFactor", topic.replicationFactor());
            item.put("configs", configs);
            item.put("partitions", partitions);
            items.add(item);
        }
        return Map.of("connectionId", Objects.toString(connectionId, "").trim(), "topics", items);
    }

    /**
     * Queries the subjects "<topic>-key" and "<topic>-value" for each cleaned name. For "orders"
     * these are "orders-key" and "orders-value".
     */
    private Map<String, Object> latestSchemas(String connectionId, List<String> topicNames) {
        List<String> requested = sanitizeTopicNames(topicNames, MAX_TOPIC_LIMIT);
        if (requested.isEmpty()) {
            throw new IllegalArgumentException("latest_schemas requires at least one topic name");
        }
        ConnectionDetails connection = connectionForRegistry(connectionId);
        List<Map<String, Object>> topics = new ArrayList<>();
        for (String topic : requested) {
            // A LinkedHashMap is used because a missing schema is stored as null, which Map.of
            // would reject.
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("topic", topic);
            item.put("key", fetchLatestSchemaIfExists(connection, topic + "-key"));
            item.put("value", fetchLatestSchemaIfExists(connection, topic + "-value"));
            topics.add(item);
        }
        return Map.of("connectionId", Objects.toString(connectionId, "").trim(), "topics", topics);
    }

    /**
     * Validates names first, then the connection id. Sanitizing keeps up to 200 names, but only
     * the first three are actually consumed.
     */
    private Map<String, Object> sampleTopicMessages(String connectionId, List<String> topicNames, Integer limit) {
        List<String> requested = sanitizeTopicNames(topicNames, MAX_TOPIC_LIMIT);
        if (requested.isEmpty()) {
            throw new IllegalArgumentException("sample_topic_messages requires at least one topic name");
        }
        String cid = Objects.toString(connectionId, "").trim();
        if (cid.isEmpty()) {
            throw new IllegalArgumentException("sample_topic_messages requires a connectionId");
        }
        ConnectionDetails connection = sessionManager.get(cid).connection();
        // A requested limit of 20 becomes 8, and null becomes 4.
        int effectiveLimit = Math.max(1, Math.min(MAX_SAMPLE_LIMIT, limit == null ? DEFAULT_SAMPLE_LIMIT : limit));
        List<Map<String, Object>> topics = new ArrayList<>();
        for (String topic : requested.subList(0, Math.min(requested.size(), MAX_SAMPLED_TOPIC_HINTS))) {
            topics.add(Map.of("topic", topic, "messages", peekLatestMessages(connection, topic, effectiveLimit)));
        }
        return Map.of("connectionId", cid, "limitPerTopic", effectiveLimit, "topics", topics);
    }

    /**
     * Rejects a blank id before any session lookup, so describe and list tools fail with a clear
     * message instead.
     */
    private List<TopicDetailsDto> loadTopics(String connectionId) {
        String cid = Objects.toString(connectionId, "").trim();
        if (cid.isEmpty()) {
            throw new IllegalArgumentException("Missing connectionId");
        }
        KafkaAdminSessionManager.Session session = sessionManager.get(cid);
        return topicService.listTopics(session.adminClient());
    }

    /**
     * Returns the first stored connection whose name equals the session connection's name,
     * ignoring case. It falls back to the session's own connection when that name is blank or
     * nothing matches. Unlike the other tools, a blank id is not rejected here and goes straight
     * to the session manager.
     */
    private ConnectionDetails connectionForRegistry(String connectionId) {
        KafkaAdminSessionManager.Session session = sessionManager.get(Objects.toString(connectionId, "").trim());
        ConnectionDetails sessionConn = session.connection();
        String name = Objects.toString(sessionConn == null ? null : sessionConn.name(), "").trim();
        if (name.isEmpty()) {
            return sessionConn;
        }
        return connectionStore.load().stream()
                .filter(Objects::nonNull)
                .filter(c -> c.name() != null && c.name().equalsIgnoreCase(name))
                .findFirst()
                .orElse(sessionConn);
    }

    /**
     * Returns null instead of throwing when anything goes wrong, so one missing subject does not
     * abort a latest_schemas call.
     */
    private Map<String, Object> fetchLatestSchemaIfExists(ConnectionDetails connection, String subject) {
        try {
            JsonNode json = schemaRegistryClient.fetchSubjectVersion(connection, subject, "latest");
            // A missing id reads as -1, which the validity check below turns into a null result.
            int id = json.path("id").asInt(-1);
            String schema = json.path("schema").asText(null);
            String schemaType = json.path("schemaType").asText(null);
            // A missing or blank type is reported as AVRO.
            if (schemaType == null || schemaType.isBlank()) {
                schemaType = "AVRO";
            }
            // An entry is returned only when it has a positive id and non-blank schema text.
            if (id <= 0 || schema == null || schema.isBlank()) {
                return null;
            }
            return Map.of(
                    "subject", subject,
                    "id", id,
                    "schemaType", schemaType,
                    "schema", truncateText(schema, MAX_TEXT_PREVIEW)
            );
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Uses a throwaway consumer with manual partition assignment, so no group subscription or
     * rebalance is involved. It seeks near the end of each partition, polls briefly, and returns
     * at most limit records across all partitions.
     */
    private List<Map<String, Object>> peekLatestMessages(ConnectionDetails connection, String topic, int limit) {
        Properties props = new Properties();
        props.putAll(kafkaClientFactory.consumerProps(connection));
        // Auto-commit is off and nothing is committed, so sampling never moves any group's stored
        // offsets.
        props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
        props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "latest");
        // With limits capped at 8, limit*2 is at most 16, so each poll returns at most 16 records.
        props.put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, Integer.toString(Math.max(limit * 2, 16)));

        List<ConsumerRecord<byte[], byte[]>> collected = new ArrayList<>();
        try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(props, new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
            // Waits up to ten seconds for metadata; an unknown or empty topic yields an empty
            // list, not an error.
            List<PartitionInfo> infos = consumer.partitionsFor(topic, Duration.ofSeconds(10));
            if (infos == null || infos.isEmpty()) {
                return List.of();
            }
            List<TopicPartition> partitions = new ArrayList<>();
            for (PartitionInfo info : infos) {
                partitions.add(new TopicPartition(topic, info.partition()));
            }
            // The partition list must be assigned before the offset lookups and seeks below.
            consumer.assign(partitions);
            Map<TopicPartition, Long> endOffsets = consumer.endOffsets(new LinkedHashSet<>(partitions));
            Map<TopicPartition, Long> beginningOffsets = consumer.beginningOffsets(new LinkedHashSet<>(partitions));
            for (TopicPartition tp : partitions) {
                long end = endOffsets.getOrDefault(tp, 0L);
                long begin = beginningOffsets.getOrDefault(tp, 0L);
                // Each partition starts at least two records back from its end, but never before
                // its first retained offset. With end 100, begin 0 and limit 4 the seek is 96;
                // with begin 98 it is 98.
                long seek = Math.max(begin, end - Math.max(limit, 2L));
                consumer.seek(tp, seek);
            }
            int polls = 0;
            // Stops after three polls, whether or not they return data, or once limit × partition
            // count records are collected. For limit 4 and 6 partitions that is 24 records.
            while (polls < 3 && collected.size() < limit * Math.max(1, partitions.size())) {
                ConsumerRecords<byte[], byte[]> records = consumer.poll(Duration.ofMillis(400));
                if (records.isEmpty()) {
                    polls++;
                    continue;
                }
                for (ConsumerRecord<byte[], byte[]> record : records) {
                    collected.add(record);
                }
                polls++;
            }
        }
        // Keep the newest records, then return them in chronological order.
        return collected.stream()
                .sorted(Comparator.<ConsumerRecord<byte[], byte[]>>comparingLong(ConsumerRecord::timestamp)
                        .thenComparingInt(ConsumerRecord::partition)
                        .thenComparingLong(ConsumerRecord::offset)
                        .reversed())
                .limit(limit)
                .sorted(Comparator.<ConsumerRecord<byte[], byte[]>>comparingLong(ConsumerRecord::timestamp)
                        .thenComparingInt(ConsumerRecord::partition)
                        .thenComparingLong(ConsumerRecord::offset))
                .map(record -> {
                    // Each record becomes a small map; key, value and header bytes go through
                    // decodePreview, so binary data appears as base64.
                    Map<String, Object> out = new LinkedHashMap<>();
                    out.put("timestamp", record.timestamp());
                    out.put("partition", record.partition());
                    out.put("offset", record.offset());
                    out.put("key", decodePreview(record.key()));
                    out.put("value", decodePreview(record.value()));
                    // Guards against a null header collection by passing an empty array.
                    out.put("headers", decodeHeaders(record.headers() == null ? new Header[0] : record.headers().toArray()));
                    return out;
                })
                .toList();
    }

    /**
     * Headers with null or blank keys are skipped, and a repeated key keeps the last value seen.
     */
    private Map<String, String> decodeHeaders(Header[] headers) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Header header : headers) {
            if (header == null) {
                continue;
            }
            String key = Objects.toString(header.key(), "").trim();
            if (!key.isEmpty()) {
                out.put(key, decodePreview(header.value()));
            }
        }
        return out;
    }

    /**
     * Null or empty bytes give null. Text that looks like UTF-8 is truncated to the preview
     * length. Other bytes are base64-encoded with a "base64:" prefix and are not truncated.
     */
    private static String decodePreview(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        if (looksUtf8(bytes)) {
            return truncateText(new String(bytes, StandardCharsets.UTF_8), MAX_TEXT_PREVIEW);
        }
        return "base64:" + Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Java replaces malformed UTF-8 sequences with U+FFFD, so finding that character is taken to
     * mean binary data. Valid text that already contains U+FFFD is also treated as binary.
     */
    private static boolean looksUtf8(byte[] bytes) {
        try {
            String decoded = new String(bytes, StandardCharsets.UTF_8);
            return decoded.indexOf('\uFFFD') < 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Null becomes an empty string. A 3000-character string with maxLen 2400 becomes its first
     * 2397 characters plus "...", exactly 2400 in total.
     */
    private static String truncateText(String text, int maxLen) {
        String value = Objects.toString(text, "");
        if (value.length() <= maxLen) {
            return value;
        }
        return value.substring(0, Math.max(0, maxLen - 3)) + "...";
    }

    /**
     * Trims names, skips blanks, drops exact duplicates (comparison is case-sensitive) and stops
     * once maxItems distinct names are kept. For example, [" a", "a", "", "B"] with maxItems 8
     * gives [a, B]. The returned list is immutable.
     */
    private static List<String> sanitizeTopicNames(List<String> topicNames, int maxItems) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String topic : (topicNames == null ? List.<String>of() : topicNames)) {
            String clean = Objects.toString(topic, "").trim();
            if (clean.isEmpty()) {
                continue;
            }
            out.add(clean);
            if (out.size() >= maxItems) {
                break;
            }
        }
        return List.copyOf(out);
    }

    /**
     * Entry returned by listTools; requiresConnection tells callers whether callTool needs a
     * connection id for this tool.
     */
    public record ToolDefinition(String name, String description, boolean requiresConnection) {
    }

    /**
     * contextJson is the pretty-printed context map, and usedTools is an immutable copy listing
     * the tools in the order they ran.
     */
    public record AssistantContext(String contextJson, List<String> usedTools) {
    }
}
