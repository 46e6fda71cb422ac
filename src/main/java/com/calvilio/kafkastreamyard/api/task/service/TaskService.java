/*
 * Validates requests for background Kafka tasks (message statistics, topic copy, export,
 * repartition, message import, sample loading and playbooks), then stores each one as a WAITING
 * TaskDto in the TaskStore. It also rebuilds stored tasks when progress, logs or state change.
 * Creation methods trim and check the request fields and resolve connections by name through
 * KafkaConnectionStore. Copy, export and repartition also open short-lived AdminClients to inspect
 * topics and brokers, and a copy may create its destination topic. Playbook validation expands
 * repeat blocks, parses each line into a command, resolves and pings the named connections, and
 * only then matches topic patterns to produce warnings. The update methods read a task by id, copy
 * every field into a new immutable TaskDto with one part replaced, and write it back.
 */
package com.calvilio.kafkastreamyard.api.task.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.calvilio.kafkastreamyard.api.dto.CriteriaPresetDto;
import com.calvilio.kafkastreamyard.api.filter.MessageFilterEngine;
import com.calvilio.kafkastreamyard.api.kafka.dto.ConnectionDetails;
import com.calvilio.kafkastreamyard.api.kafka.dto.ProduceMessageRequest;
import com.calvilio.kafkastreamyard.api.kafka.store.KafkaConnectionStore;
import com.calvilio.kafkastreamyard.api.store.CriteriaPresetStore;
import com.calvilio.kafkastreamyard.api.task.dto.CopyTopicPartitionProgressDto;
import com.calvilio.kafkastreamyard.api.task.dto.CopyTopicTaskDetailsDto;
import com.calvilio.kafkastreamyard.api.task.dto.CopyTopicTaskOptionsDto;
import com.calvilio.kafkastreamyard.api.task.dto.CreateCopyTaskRequest;
import com.calvilio.kafkastreamyard.api.task.dto.CreateExportTaskRequest;
import com.calvilio.kafkastreamyard.api.task.dto.CreateImportMessagesTaskRequest;
import com.calvilio.kafkastreamyard.api.task.dto.CreateMessageStatsTaskRequest;
import com.calvilio.kafkastreamyard.api.task.dto.CreatePlaybookTaskRequest;
import com.calvilio.kafkastreamyard.api.task.dto.CreateRepartitionTaskRequest;
import com.calvilio.kafkastreamyard.api.task.dto.CreateSampleLoaderTaskRequest;
import com.calvilio.kafkastreamyard.api.task.dto.ExportTaskDetailsDto;
import com.calvilio.kafkastreamyard.api.task.dto.ImportMessagesTaskDetailsDto;
import com.calvilio.kafkastreamyard.api.task.dto.MessageStatsTaskDetailsDto;
import com.calvilio.kafkastreamyard.api.task.dto.PlaybookSampleMessageDto;
import com.calvilio.kafkastreamyard.api.task.dto.PlaybookTaskDetailsDto;
import com.calvilio.kafkastreamyard.api.task.dto.RepartitionTaskDetailsDto;
import com.calvilio.kafkastreamyard.api.task.dto.SampleLoaderDelayMode;
import com.calvilio.kafkastreamyard.api.task.dto.SampleLoaderPartitionProgressDto;
import com.calvilio.kafkastreamyard.api.task.dto.SampleLoaderSessionVarDto;
import com.calvilio.kafkastreamyard.api.task.dto.SampleLoaderTaskDetailsDto;
import com.calvilio.kafkastreamyard.api.task.dto.TaskDto;
import com.calvilio.kafkastreamyard.api.task.dto.TaskState;
import com.calvilio.kafkastreamyard.api.task.dto.TaskType;
import com.calvilio.kafkastreamyard.api.task.dto.ValidatePlaybookScriptResponse;
import com.calvilio.kafkastreamyard.api.task.store.TaskStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.CreateTopicsResult;
import org.apache.kafka.clients.admin.DescribeConfigsResult;
import org.apache.kafka.clients.admin.DescribeTopicsResult;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;
import org.springframework.stereotype.Service;

/**
 * Spring-managed service. All collaborators come in through the constructor, and the class keeps
 * no mutable state of its own between calls.
 */
@Service
public class TaskService {

	/**
	 * Persistent task storage. Creation methods upsert new WAITING tasks here, and the update
	 * methods read by id and write back rebuilt records.
	 */
	private final TaskStore taskStore;
	/**
	 * Source of the saved connection definitions. connectionByName reloads it on every lookup and
	 * matches names case-insensitively.
	 */
	private final KafkaConnectionStore connectionStore;
	/**
	 * Builds an AdminClient for a ConnectionDetails. Every client created in this class is used
	 * inside try-with-resources, so it is closed right after one check or topic creation.
	 */
	private final TaskKafkaClientFactory kafkaClientFactory;
	/**
	 * Supplies filter presets. Copy tasks look up a preset by id, and export tasks additionally
	 * check the preset's topic and connection tags.
	 */
	private final CriteriaPresetStore criteriaPresetStore;
	/**
	 * Checks copy-task filter syntax and reports whether a filter is a normal or an aggregate
	 * filter.
	 */
	private final MessageFilterEngine filterEngine;

	public TaskService(TaskStore taskStore, KafkaConnectionStore connectionStore,
			TaskKafkaClientFactory kafkaClientFactory, CriteriaPresetStore criteriaPresetStore,
			MessageFilterEngine filterEngine) {
		this.taskStore = taskStore;
		this.connectionStore = connectionStore;
		this.kafkaClientFactory = kafkaClientFactory;
		this.criteriaPresetStore = criteriaPresetStore;
		this.filterEngine = filterEngine;
	}

	/**
	 * Returns every stored task through summarize, so list responses leave out the bulky import
	 * message bodies and sample-loader driver rows.
	 */
	public List<TaskDto> list() {
		return taskStore.load().stream().map(this::summarize).toList();
	}

	/**
	 * Builds a lighter copy of a task for listings. A null task is returned as is. Import details
	 * keep their counts and partition progress but get an empty messages list, with null
	 * partitions turned into an empty list. Sample-loader details get an empty driverRows list.
	 * Example: an import task holding 5,000 messages comes back with totalCount 5000 and no
	 * message bodies.
	 */
	public TaskDto summarize(TaskDto task) {
		if (task == null) {
			return task;
		}
		// No bulky payload can be present, so the stored instance is returned without being
		// copied.
		if (task.importMessages() == null && task.sampleLoader() == null) {
			return task;
		}

		ImportMessagesTaskDetailsDto importSummary = task.importMessages();
		if (importSummary != null) {
			importSummary = new ImportMessagesTaskDetailsDto(importSummary.connectionName(), importSummary.topic(),
					importSummary.batchSize(), importSummary.totalCount(), importSummary.writtenCount(),
					importSummary.partitions() == null ? List.of() : importSummary.partitions(), List.of());
		}

		SampleLoaderTaskDetailsDto loaderSummary = task.sampleLoader();
		// Loader details are copied only when they actually carry driver rows; otherwise the
		// original details object is reused unchanged.
		if (loaderSummary != null && loaderSummary.driverRows() != null && !loaderSummary.driverRows().isEmpty()) {
			loaderSummary = new SampleLoaderTaskDetailsDto(loaderSummary.connectionName(), loaderSummary.topic(),
					loaderSummary.sampleName(), loaderSummary.quantity(), loaderSummary.writtenCount(),
					loaderSummary.delayMode(), loaderSummary.fixedDelayMs(), loaderSummary.randomMinDelayMs(),
					loaderSummary.randomMaxDelayMs(), loaderSummary.minBurstCount(), loaderSummary.maxBurstCount(),
					loaderSummary.key(), loaderSummary.value(), loaderSummary.headers(), loaderSummary.partition(),
					loaderSummary.partitionCalculator(), loaderSummary.producerPartitioner(),
					loaderSummary.sessionVars(), loaderSummary.partitions(), loaderSummary.driverSource(),
					loaderSummary.driverFileName(), List.of());
		}

		// Uses the constructor that includes the import details, so the stripped import summary is
		// carried into the result.
		return new TaskDto(task.id(), task.type(), task.state(), task.title(), task.createdAt(), task.startedAt(), task.finishedAt(),
				task.error(), task.copy(), task.export(), task.repartition(), task.playbook(), loaderSummary, task.messageStats(),
				importSummary);
	}

	/**
	 * Creates a message statistics task for a topic on a known connection. No Kafka call is made
	 * here. The quintile sample size defaults to 10,000 and is clamped to the range
	 * 1,000..100,000; for example, 500 becomes 1,000 and 250,000 becomes 100,000.
	 */
	public TaskDto createMessageStatsTask(CreateMessageStatsTaskRequest request) {
		if (request == null) {
			throw new IllegalArgumentException("Missing request body");
		}
		String connectionName = requiredTrim(request.connectionName(), "connectionName");
		String topic = requiredTrim(request.topic(), "topic");
		// Called only for its check: an unknown connection name throws IllegalArgumentException
		// before anything is stored.
		connectionByName(connectionName);
		int quintileSampleSize = request.quintileSampleSize() == null ? 10_000 : Math.max(1_000, Math.min(100_000, request.quintileSampleSize()));

		String id = UUID.randomUUID().toString();
		long now = System.currentTimeMillis();
		// Starts with zero counters and empty result fields, which a later
		// updateMessageStatsDetails call replaces as a whole.
		MessageStatsTaskDetailsDto details = new MessageStatsTaskDetailsDto(connectionName, topic, quintileSampleSize,
				0L, 0L, 0L, 0L, null, null, null, 0L, null, null, null, List.of());
		TaskDto task = new TaskDto(id, TaskType.MESSAGE_STATS_TASK, TaskState.WAITING, "Message statistics: " + topic,
				now, null, null, null, null, null, null, null, null, details);
		taskStore.upsert(task);
		return task;
	}

	/**
	 * Validates a copy request, resolves the filter options, checks that the source topic exists,
	 * creates the destination topic if it is missing, and stores a WAITING copy task. Topic
	 * creation happens here, before the task is stored, so a later failure in this method can
	 * leave the new destination topic in place.
	 */
	public TaskDto createCopyTask(CreateCopyTaskRequest request) {
		if (request == null) {
			throw new IllegalArgumentException("Missing request body");
		}

		String fromConnName = requiredTrim(request.fromConnectionName(), "fromConnectionName");
		String fromTopic = requiredTrim(request.fromTopic(), "fromTopic");
		String toConnName = requiredTrim(request.toConnectionName(), "toConnectionName");
		String toTopic = requiredTrim(request.toTopic(), "toTopic");
		// Rejects only the exact same trimmed connection name and topic. The names are compared as
		// exact strings here, while connection lookup later ignores case.
		if (Objects.equals(fromConnName, toConnName) && Objects.equals(fromTopic, toTopic)) {
			throw new IllegalArgumentException("Cannot copy a topic to itself");
		}

		Integer destinationPartitionCount = request.destinationPartitionCount();
		Integer destinationReplicationFactor = request.destinationReplicationFactor();
		// Both destination overrides are optional. When given they must be positive, and a missing
		// value means the source topic's value is used.
		if (destinationPartitionCount != null && destinationPartitionCount <= 0) {
			throw new IllegalArgumentException("destinationPartitionCount must be > 0");
		}
		if (destinationReplicationFactor != null && destinationReplicationFactor <= 0) {
			throw new IllegalArgumentException("destinationReplicationFactor must be > 0");
		}

		CopyTopicTaskOptionsDto options;
		// Defaults when no options are sent: no clearing, empty filter and repartitioning, no
		// preset, key and headers included, partitioning not preserved, message included.
		if (request.options() == null) {
			options = new CopyTopicTaskOptionsDto(false, "", "", null, true, true, false, true);
		} else {
			var o = request.options();
			String presetId = o.criteriaPresetId();
			// A blank preset id is treated the same as no preset.
			if (presetId != null && presetId.isBlank()) {
				presetId = null;
			}
			String filter = o.filter() == null ? "" : o.filter();
			// A selected preset replaces any filter text sent in the request. An unknown preset id
			// fails with IllegalArgumentException, and a null preset filter becomes an empty
			// filter.
			if (presetId != null) {
				final String selectedPresetId = presetId;
				CriteriaPresetDto preset = criteriaPresetStore.list().stream()
						.filter(Objects::nonNull)
						.filter(p -> Objects.equals(p.id(), selectedPresetId))
						.findFirst()
						.orElseThrow(() -> new IllegalArgumentException("Unknown criteriaPresetId: " + selectedPresetId));
				filter = Objects.toString(preset.filter(), "");
			}
			Boolean includeKey = o.includeKey();
			Boolean includeHeaders = o.includeHeaders();
			// Each missing flag takes its default: key, headers and message default to true, and
			// preservePartitioning defaults to false.
			if (includeKey == null) includeKey = true;
			if (includeHeaders == null) includeHeaders = true;
			Boolean preservePartitioning = o.preservePartitioning();
			if (preservePartitioning == null) preservePartitioning = false;
			Boolean includeMessage = o.includeMessage();
			if (includeMessage == null) includeMessage = true;
			// A copy has to move either the key or the message; dropping both is rejected. Headers
			// alone are not enough.
			if (Boolean.FALSE.equals(includeKey) && Boolean.FALSE.equals(includeMessage)) {
				throw new IllegalArgumentException("Copy task requires either key or message to be included");
			}
			// A non-blank filter must pass the engine's syntax check for the "criteria" field and
			// must be a NORMAL filter, because aggregate filters cannot be applied to a
			// record-by-record copy.
			if (!filter.isBlank()) {
				filterEngine.validate(filter, "criteria");
				if (filterEngine.modeOf(filter) != MessageFilterEngine.FilterMode.NORMAL) {
					throw new IllegalArgumentException("Aggregate filters are not supported for copy tasks");
				}
			}
			// clearDestinationTopic is passed through as sent, even when it is null.
			options = new CopyTopicTaskOptionsDto(o.clearDestinationTopic(), filter,
					o.repartitioning() == null ? "" : o.repartitioning(), presetId,
					includeKey, includeHeaders, preservePartitioning, includeMessage);
		}

		ConnectionDetails fromConn = connectionByName(fromConnName);
		ConnectionDetails toConn = connectionByName(toConnName);

		// Create the destination topic if missing, based on the source topic spec.
		TopicSpec fromSpec;

		// The source topic is inspected first, so a missing or unreachable source fails before
		// anything is created at the destination. loadTopicSpec also collects the source's
		// non-default configs for reuse.
		try (AdminClient admin = kafkaClientFactory.createAdminClient(fromConn)) {
			fromSpec = loadTopicSpec(admin, fromTopic, true);
		}

		// Preserving partitions needs equal counts. Example: a source with 6 partitions and an
		// explicit destinationPartitionCount of 3 is rejected. When no count is given, the
		// destination is created with the source count, but an existing destination topic is not
		// compared.
		if (Boolean.TRUE.equals(options.preservePartitioning())) {
			if (destinationPartitionCount != null && destinationPartitionCount != fromSpec.partitionCount()) {
				throw new IllegalArgumentException("preservePartitioning requires matching source and destination partition counts");
			}
		}

		// A separate client is opened for the destination connection. An existing destination
		// topic is left untouched; otherwise it is created from the source spec and this call
		// waits for it to appear.
		try (AdminClient admin = kafkaClientFactory.createAdminClient(toConn)) {
			ensureTopicExists(admin, toTopic, fromSpec, destinationPartitionCount, destinationReplicationFactor);
		}

		String id = UUID.randomUUID().toString();
		long now = System.currentTimeMillis();
		CopyTopicTaskDetailsDto details = new CopyTopicTaskDetailsDto(fromConnName, fromTopic, toConnName, toTopic, options,
				List.of());
		TaskDto task = new TaskDto(id, TaskType.COPY_TASK, TaskState.WAITING, "Copy topic data", now, null, null, null,
				details, null, null, null, null, null);
		taskStore.upsert(task);
		return task;
	}

	/**
	 * Validates an export request and stores a WAITING export task. The only Kafka check is that
	 * the topic exists. Format, partitions and offset function are required or normalized, the
	 * boolean options default to false, and the numeric limits, when given, are raised to at least
	 * 1.
	 */
	public TaskDto createExportTask(CreateExportTaskRequest request) {
		if (request == null) {
			throw new IllegalArgumentException("Missing request body");
		}
		String connectionName = requiredTrim(request.connectionName(), "connectionName");
		String topic = requiredTrim(request.topic(), "topic");
		String outputPath = requiredTrim(request.outputPath(), "outputPath");
		// Accepts json, ndjson or csv in any case and stores the format lowercased; any other
		// value is rejected.
		String format = normalizeExportFormat(request.format());
		String offsetFunction = requiredTrim(request.offsetFunction(), "offsetFunction");
		// Removes duplicate partitions but keeps their order, and rejects null or negative
		// numbers. An empty list is allowed.
		List<Integer> partitions = sanitizePartitions(request.partitions());
		boolean fromBeginning = Boolean.TRUE.equals(request.fromBeginning());
		boolean includePartition = Boolean.TRUE.equals(request.includePartition());
		boolean includeKey = Boolean.TRUE.equals(request.includeKey());
		boolean includeHeaders = Boolean.TRUE.equals(request.includeHeaders());

		// The buffer, result and progress limits are optional. A value below 1 is raised to 1; for
		// example, maxResults 0 becomes 1.
		Integer maxBufferSize = request.maxBufferSize() == null ? null : Math.max(1, request.maxBufferSize());
		Integer maxResults = request.maxResults() == null ? null : Math.max(1, request.maxResults());
		Integer progressEvery = request.progressEvery() == null ? null : Math.max(1, request.progressEvery());

		ConnectionDetails connection = connectionByName(connectionName);
		// The topic spec is loaded only to confirm the topic exists; the result is discarded.
		try (AdminClient admin = kafkaClientFactory.createAdminClient(connection)) {
			loadTopicSpec(admin, topic, true);
		} catch (IllegalArgumentException iae) {
			throw iae;
		} catch (Exception e) {
			throw new IllegalStateException("Failed to validate export topic", e);
		}

		// Returns null when no preset id is given. Otherwise the preset must exist and be tagged
		// for this topic, and for this connection if it has any connection tag.
		CriteriaPresetDto preset = requireExportPreset(connectionName, topic, request.criteriaPresetId());
		// Filter text from the request takes priority over the preset's filter. When both are
		// blank the filter is null.
		String filter = firstNonBlank(request.filter(), preset == null ? null : preset.filter());
		String id = UUID.randomUUID().toString();
		long now = System.currentTimeMillis();
		// The preset name comes from the request when one is given, otherwise from the preset. The
		// written, skipped and consumed counters start at zero.
		ExportTaskDetailsDto details = new ExportTaskDetailsDto(connectionName, topic, outputPath, format, partitions,
				offsetFunction, fromBeginning, maxBufferSize, maxResults, progressEvery, request.startTimestampMs(),
				request.endTimestampMs(), request.startOffset(), request.endOffset(), preset == null ? null : preset.id(),
				preset == null ? null : firstNonBlank(request.criteriaPresetName(), preset.name()), filter, includePartition,
				includeKey, includeHeaders, request.keyFormat(), request.messageFormat(), request.keySchemaId(),
				request.messageSchemaId(), request.kafkaConsumerPollTime(), request.kafkaMaxPollRecords(),
				request.kafkaConsumerRequestTimeoutMs(), request.kafkaConsumerDefaultApiTimeoutMs(),
				request.kafkaConsumerFetchMaxWaitMs(), 0L, 0L, 0L);
		TaskDto task = new TaskDto(id, TaskType.EXPORT_TASK, TaskState.WAITING, "Export messages", now, null, null, null,
				null, details, null, null, null, null);
		taskStore.upsert(task);
		return task;
	}

	/**
	 * Validates a request to grow a topic's partition count with explicit replica placement for
	 * the new partitions, confirms it against the live cluster, and stores a WAITING repartition
	 * task. Missing counts become 0, so they fail the positivity checks below.
	 */
	public TaskDto createRepartitionTask(CreateRepartitionTaskRequest request) {
		if (request == null) {
			throw new IllegalArgumentException("Missing request body");
		}

		String connectionName = requiredTrim(request.connectionName(), "connectionName");
		String topic = requiredTrim(request.topic(), "topic");
		int fromPartitionCount = request.fromPartitionCount() == null ? 0 : request.fromPartitionCount();
		int toPartitionCount = request.toPartitionCount() == null ? 0 : request.toPartitionCount();
		int replicationFactor = request.replicationFactor() == null ? 0 : request.replicationFactor();
		if (fromPartitionCount <= 0) {
			throw new IllegalArgumentException("fromPartitionCount must be > 0");
		}
		// Only growth is supported. Example: going from 3 to 3 or from 3 to 2 partitions is
		// rejected.
		if (toPartitionCount <= fromPartitionCount) {
			throw new IllegalArgumentException("toPartitionCount must be > fromPartitionCount");
		}
		if (replicationFactor <= 0) {
			throw new IllegalArgumentException("replicationFactor must be > 0");
		}
		if (request.assignments() == null || request.assignments().isEmpty()) {
			throw new IllegalArgumentException("Missing required field: assignments");
		}

		// Normalizes each assignment entry. Partition keys must be non-negative. Replica lists
		// must be non-empty, and their broker ids must be non-negative. Duplicate brokers are
		// dropped in order before the count check. Example: with replicationFactor 2, [1, 1, 2]
		// becomes [1, 2] and passes, while [1, 1] becomes [1] and fails.
		Map<Integer, List<Integer>> sanitizedAssignments = new HashMap<>();
		for (var e : request.assignments().entrySet()) {
			Integer partition = e.getKey();
			if (partition == null || partition < 0) {
				throw new IllegalArgumentException("assignments keys must be non-negative partition numbers");
			}
			List<Integer> replicas = e.getValue();
			if (replicas == null || replicas.isEmpty()) {
				throw new IllegalArgumentException("assignments partition " + partition + " must contain broker ids");
			}
			List<Integer> uniq = new ArrayList<>();
			for (Integer brokerId : replicas) {
				if (brokerId == null || brokerId < 0) {
					throw new IllegalArgumentException("assignments broker ids must be non-negative integers");
				}
				if (!uniq.contains(brokerId)) {
					uniq.add(brokerId);
				}
			}
			if (uniq.size() != replicationFactor) {
				throw new IllegalArgumentException("assignments partition " + partition + " must have exactly "
						+ replicationFactor + " replica broker ids");
			}
			sanitizedAssignments.put(partition, List.copyOf(uniq));
		}

		// Every newly added partition, from fromPartitionCount up to toPartitionCount minus 1,
		// needs an assignment. Example: going from 3 to 5 requires entries for partitions 3 and 4.
		// Extra entries for existing partitions are accepted as well.
		for (int p = fromPartitionCount; p < toPartitionCount; p++) {
			if (!sanitizedAssignments.containsKey(p)) {
				throw new IllegalArgumentException("Missing assignment for new partition " + p);
			}
		}

		ConnectionDetails conn = connectionByName(connectionName);
		try (AdminClient admin = kafkaClientFactory.createAdminClient(conn)) {
			TopicSpec spec = loadTopicSpec(admin, topic, true);
			// Guards against the topic having changed since the request was built. If the live
			// partition count differs from fromPartitionCount, the request is rejected.
			if (spec.partitionCount() != fromPartitionCount) {
				throw new IllegalArgumentException("Topic partition count has changed; expected " + fromPartitionCount
						+ " but found " + spec.partitionCount());
			}

			// brokerCount returns 0 when the cluster cannot be described. In that case the upper
			// bound on the replication factor is skipped rather than failing.
			int brokers = brokerCount(admin);
			if (brokers > 0 && replicationFactor > brokers) {
				throw new IllegalArgumentException("replicationFactor must be between 1 and " + brokers);
			}

			// Every broker id used in any assignment must belong to a node reported by the cluster
			// within 10 seconds.
			Set<Integer> validBrokerIds = new HashSet<>();
			for (Node n : admin.describeCluster().nodes().get(10, TimeUnit.SECONDS)) {
				validBrokerIds.add(n.id());
			}
			for (var e : sanitizedAssignments.entrySet()) {
				for (Integer id : e.getValue()) {
					if (!validBrokerIds.contains(id)) {
						throw new IllegalArgumentException("Unknown broker id in assignment: " + id);
					}
				}
			}
		} catch (IllegalArgumentException iae) {
			throw iae;
		} catch (Exception e) {
			throw new IllegalStateException("Failed to validate repartition task", e);
		}

		String id = UUID.randomUUID().toString();
		long now = System.currentTimeMillis();
		// The stored assignment map is an unmodifiable copy of the sanitized entries.
		RepartitionTaskDetailsDto details = new RepartitionTaskDetailsDto(connectionName, topic, fromPartitionCount,
				toPartitionCount, replicationFactor, Map.copyOf(sanitizedAssignments));
		TaskDto task = new TaskDto(id, TaskType.REPARTITION_TASK, TaskState.WAITING, "Repartition topic", now, null,
				null, null, null, null, details, null, null, null);
		taskStore.upsert(task);
		return task;
	}

	/**
	 * Validates and stores a WAITING task that will produce the given messages. The batch size
	 * defaults to 100 and must be 1..500. The message list must hold 1..100,000 entries and no
	 * nulls. Only the connection's existence is checked; the topic is not looked up.
	 */
	public TaskDto createImportMessagesTask(CreateImportMessagesTaskRequest request) {
		if (request == null) {
			throw new IllegalArgumentException("Missing request body");
		}

		String connectionName = requiredTrim(request.connectionName(), "connectionName");
		String topic = requiredTrim(request.topic(), "topic");
		connectionByName(connectionName);

		int batchSize = request.batchSize() == null ? 100 : request.batchSize();
		if (batchSize <= 0 || batchSize > 500) {
			throw new IllegalArgumentException("batchSize must be between 1 and 500");
		}

		if (request.messages() == null || request.messages().isEmpty()) {
			throw new IllegalArgumentException("messages must not be empty");
		}
		if (request.messages().size() > 100000) {
			throw new IllegalArgumentException("messages cannot contain more than 100000 records");
		}
		if (request.messages().stream().anyMatch(Objects::isNull)) {
			throw new IllegalArgumentException("messages contains an empty record");
		}

		// A snapshot of the request's messages is stored, so later changes to the request list do
		// not affect the task.
		List<ProduceMessageRequest> messages = List.copyOf(request.messages());
		ImportMessagesTaskDetailsDto details = new ImportMessagesTaskDetailsDto(connectionName, topic, batchSize,
			messages.size(), 0L, List.of(), messages);
		long now = System.currentTimeMillis();
		TaskDto task = new TaskDto(UUID.randomUUID().toString(), TaskType.IMPORT_MESSAGES_TASK, TaskState.WAITING,
			"Import messages: " + topic, now, null, null, null, null, null, null, null, null, null, details);
		taskStore.upsert(task);
		return task;
	}

	/**
	 * Records import progress. A missing task yields null, and a task without import details is
	 * returned as is. The written count is clamped at zero, and the partition list is copied, with
	 * null becoming an empty list. The stored messages and all other fields carry over unchanged.
	 */
	public TaskDto updateImportMessagesProgress(String id, long writtenCount,
			List<SampleLoaderPartitionProgressDto> partitions) {
		TaskDto task = taskStore.getById(id);
		if (task == null || task.importMessages() == null) {
			return task;
		}
		var current = task.importMessages();
		var details = new ImportMessagesTaskDetailsDto(current.connectionName(), current.topic(), current.batchSize(),
				current.totalCount(), Math.max(0L, writtenCount),
				partitions == null ? List.of() : List.copyOf(partitions), current.messages());
		TaskDto next = new TaskDto(task.id(), task.type(), task.state(), task.title(), task.createdAt(), task.startedAt(),
				task.finishedAt(), task.error(), task.copy(), task.export(), task.repartition(), task.playbook(),
				task.sampleLoader(), task.messageStats(), details);
		taskStore.upsert(next);
		return next;
	}

	/**
	 * Records sample-loader progress. A missing task yields null, and a task without loader
	 * details is returned unchanged. Unlike import progress, writtenCount is stored without
	 * clamping. Null headers and session variables are replaced with empty maps while the other
	 * details are copied over.
	 */
	public TaskDto updateSampleLoaderPartitionProgress(String id, long writtenCount,
			List<SampleLoaderPartitionProgressDto> partitions) {
		TaskDto task = taskStore.getById(id);
		if (task == null) {
			return null;
		}
		if (task.sampleLoader() == null) {
			return task;
		}
		var cur = task.sampleLoader();
		var nextDetails = new SampleLoaderTaskDetailsDto(cur.connectionName(), cur.topic(), cur.sampleName(), cur.quantity(),
			writtenCount, cur.delayMode(), cur.fixedDelayMs(), cur.randomMinDelayMs(), cur.randomMaxDelayMs(),
			cur.minBurstCount(), cur.maxBurstCount(), cur.key(), cur.value(), (cur.headers() == null ? Map.of() : cur.headers()),
			cur.partition(), cur.partitionCalculator(), cur.producerPartitioner(), (cur.sessionVars() == null ? Map.of() : cur.sessionVars()),
			partitions == null ? List.of() : List.copyOf(partitions), cur.driverSource(), cur.driverFileName(), cur.driverRows());
		TaskDto next = new TaskDto(task.id(), task.type(), task.state(), task.title(), task.createdAt(), task.startedAt(),
			task.finishedAt(), task.error(), task.copy(), task.export(), task.repartition(), task.playbook(), nextDetails,
			task.messageStats());
		taskStore.upsert(next);
		return next;
	}

	/**
	 * Validates a sample-loader request and stores a WAITING task. Driver rows, when present, fix
	 * the quantity. The delay settings are narrowed to the chosen mode. Burst counts, the
	 * partition, the partitioner class and the partition calculator are checked, and session
	 * variable names are validated.
	 */
	public TaskDto createSampleLoaderTask(CreateSampleLoaderTaskRequest request) {
		if (request == null) {
			throw new IllegalArgumentException("Missing request body");
		}
		String connectionName = requiredTrim(request.connectionName(), "connectionName");
		String topic = requiredTrim(request.topic(), "topic");

		List<JsonNode> driverRows = normalizeSampleLoaderDriverRows(request.driverRows());
		String driverFileName = Objects.toString(request.driverFileName(), "").trim();
		if (driverFileName.isEmpty()) {
			driverFileName = null;
		}
		// A driver source is recorded only when rows exist. The value is "table" when the request
		// says so in any case, and "file" otherwise.
		String driverSource = driverRows.isEmpty() ? null : (
				"table".equalsIgnoreCase(Objects.toString(request.driverSource(), "").trim()) ? "table" : "file"
		);

		// With driver rows, one message is sent per row, so the row count replaces the requested
		// quantity. Example: 250 rows with quantity 10 gives 250. Without rows, -1 means run until
		// stopped, and any other non-positive value is rejected.
		int quantity = request.quantity() == null ? 0 : request.quantity();
		if (!driverRows.isEmpty()) {
			quantity = driverRows.size();
		}
		if (quantity <= 0 && quantity != -1) {
			throw new IllegalArgumentException("quantity must be > 0 or -1 for until stopped");
		}

		// The connection is fetched here, not just checked, because its partition calculator is
		// the fallback when the request gives none.
		ConnectionDetails conn = connectionByName(connectionName);

		SampleLoaderDelayMode delayMode = request.delayMode() == null ? SampleLoaderDelayMode.FIXED : request.delayMode();
		Long fixedDelayMs = request.fixedDelayMs();
		Long randomMinDelayMs = request.randomMinDelayMs();
		Long randomMaxDelayMs = request.randomMaxDelayMs();
		// maxBurstCount defaults to minBurstCount, so setting only a minimum of 3 gives fixed
		// bursts of 3.
		int minBurstCount = request.minBurstCount() == null ? 1 : request.minBurstCount();
		int maxBurstCount = request.maxBurstCount() == null ? minBurstCount : request.maxBurstCount();

		// FIXED mode keeps only a non-negative fixed delay, defaulting to 0. Any other mode keeps
		// a min/max pair, with nulls and negatives turned into 0, and rejects max below min; for
		// example, min 500 and max 200 fail. The fields of the unused mode are stored as null.
		if (delayMode == SampleLoaderDelayMode.FIXED) {
			fixedDelayMs = fixedDelayMs == null ? 0L : Math.max(0L, fixedDelayMs);
			randomMinDelayMs = null;
			randomMaxDelayMs = null;
		} else {
			long min = randomMinDelayMs == null ? 0L : Math.max(0L, randomMinDelayMs);
			long max = randomMaxDelayMs == null ? 0L : Math.max(0L, randomMaxDelayMs);
			if (max < min) {
				throw new IllegalArgumentException("randomMaxDelayMs must be >= randomMinDelayMs");
			}
			randomMinDelayMs = min;
			randomMaxDelayMs = max;
			fixedDelayMs = null;
		}

		if (minBurstCount <= 0) {
			throw new IllegalArgumentException("minBurstCount must be > 0");
		}
		if (maxBurstCount <= 0) {
			throw new IllegalArgumentException("maxBurstCount must be > 0");
		}
		if (maxBurstCount < minBurstCount) {
			throw new IllegalArgumentException("maxBurstCount must be >= minBurstCount");
		}

		String id = UUID.randomUUID().toString();
		long now = System.currentTimeMillis();
		String sampleName = Objects.toString(request.sampleName(), "").trim();
		String title = sampleName.isBlank() ? "Sample loader" : "Sample loader: " + sampleName;

		String key = request.key();
		// A blank key is stored as null rather than as whitespace.
		if (key != null && key.isBlank()) {
			key = null;
		}

		Integer partition = request.partition();
		if (partition != null && partition < 0) {
			throw new IllegalArgumentException("partition must be >= 0");
		}

		// A blank calculator or partitioner means none is given, and is stored as null.
		String partitionCalculator = Objects.toString(request.partitionCalculator(), "").trim();
		if (partitionCalculator.isEmpty()) {
			partitionCalculator = null;
		}

		String producerPartitioner = Objects.toString(request.producerPartitioner(), "").trim();
		if (producerPartitioner.isEmpty()) {
			producerPartitioner = null;
		}
		// Only six values are accepted: the "__kafka_default__" marker and five fully qualified
		// partitioner class names. Anything else, including different letter case, is rejected.
		if (producerPartitioner != null) {
			boolean ok = producerPartitioner.equals("__kafka_default__")
					|| producerPartitioner.equals("org.apache.kafka.clients.producer.RoundRobinPartitioner")
					|| producerPartitioner.equals("com.calvilio.kafkastreamyard.api.kafka.partitioner.RandomPartitioner")
					|| producerPartitioner.equals("com.calvilio.kafkastreamyard.api.kafka.partitioner.JavaHashPartitioner")
					|| producerPartitioner.equals("com.calvilio.kafkastreamyard.api.kafka.partitioner.CRC32Partitioner")
					|| producerPartitioner.equals("com.calvilio.kafkastreamyard.api.kafka.partitioner.Fnv1aPartitioner");
			if (!ok) {
				throw new IllegalArgumentException("Invalid producerPartitioner");
			}
		}

		// Manual partitioning is judged on the effective calculator, which is the request's value
		// or else the connection's default. With "manual" in any case, an explicit partition is
		// required.
		String effectivePartitionCalculator = partitionCalculator;
		if (effectivePartitionCalculator == null) {
			effectivePartitionCalculator = Objects.toString(conn.partitionCalculator(), "").trim();
		}
		String calcLow = Objects.toString(effectivePartitionCalculator, "").trim().toLowerCase();
		if (calcLow.equals("manual") && partition == null) {
			throw new IllegalArgumentException("partition is required for Manual partitioning");
		}

		// Cleans the session variables: blank names are dropped, invalid or repeated names are
		// rejected, and null values become empty strings.
		Map<String, SampleLoaderSessionVarDto> sessionVars = normalizeSampleLoaderSessionVars(request.sessionVars());

		// Stores the request's own partitionCalculator, possibly null, and not the effective one
		// resolved above. The headers are copied into an unmodifiable map, and the value is stored
		// as sent.
		SampleLoaderTaskDetailsDto details = new SampleLoaderTaskDetailsDto(connectionName, topic, sampleName, quantity, 0L,
			delayMode, fixedDelayMs, randomMinDelayMs, randomMaxDelayMs, minBurstCount, maxBurstCount,
			key, request.value(), request.headers() == null ? Map.of() : Map.copyOf(request.headers()),
			partition,
			partitionCalculator,
			producerPartitioner,
			sessionVars,
			List.of(),
			driverSource,
			driverFileName,
			driverRows);
		TaskDto task = new TaskDto(id, TaskType.SAMPLE_LOADER_TASK, TaskState.WAITING, title, now, null, null, null, null,
				null, null, null, details, null);
		taskStore.upsert(task);
		return task;
	}

	/**
	 * Upper bound on driver rows per sample-loader task, matching the 100,000-message limit on
	 * import tasks.
	 */
	private static final int MAX_SAMPLE_LOADER_DRIVER_ROWS = 100_000;

	/**
	 * Returns an unmodifiable list of driver rows. Null or empty input gives an empty list, and
	 * more than MAX_SAMPLE_LOADER_DRIVER_ROWS rows throws. Null rows are replaced by JSON null
	 * nodes, which keeps row positions and the quantity intact and avoids the NullPointerException
	 * that List.copyOf raises on null elements.
	 */
	private static List<JsonNode> normalizeSampleLoaderDriverRows(List<JsonNode> raw) {
		if (raw == null || raw.isEmpty()) {
			return List.of();
		}
		if (raw.size() > MAX_SAMPLE_LOADER_DRIVER_ROWS) {
			throw new IllegalArgumentException("driverRows supports at most " + MAX_SAMPLE_LOADER_DRIVER_ROWS + " rows");
		}
		List<JsonNode> normalized = new ArrayList<>(raw.size());
		for (JsonNode row : raw) {
			normalized.add(row == null ? NullNode.getInstance() : row);
		}
		return List.copyOf(normalized);
	}

	/**
	 * Trims each variable name and skips blank ones. Names must consist of letters, digits,
	 * underscores or hyphens. Names that become equal after trimming, such as "id" and " id ", are
	 * rejected as duplicates. A null definition becomes an empty value with recalculation off. The
	 * result comes from Map.copyOf, so it is unmodifiable and its iteration order is unspecified.
	 */
	private static Map<String, SampleLoaderSessionVarDto> normalizeSampleLoaderSessionVars(
			Map<String, SampleLoaderSessionVarDto> raw) {
		Map<String, SampleLoaderSessionVarDto> normalized = new LinkedHashMap<>();
		for (Map.Entry<String, SampleLoaderSessionVarDto> entry : Objects.requireNonNullElse(raw, Map.<String, SampleLoaderSessionVarDto>of()).entrySet()) {
			String name = Objects.toString(entry.getKey(), "").trim();
			if (name.isEmpty()) {
				continue;
			}
			if (!name.matches("[a-zA-Z0-9_-]+")) {
				throw new IllegalArgumentException("Invalid session variable name: " + name);
			}
			if (normalized.containsKey(name)) {
				throw new IllegalArgumentException("Duplicate session variable name: " + name);
			}
			SampleLoaderSessionVarDto definition = entry.getValue();
			normalized.put(name, definition == null
					? new SampleLoaderSessionVarDto("", false)
					: new SampleLoaderSessionVarDto(Objects.toString(definition.value(), ""), definition.shouldRecalculate()));
		}
		return Map.copyOf(normalized);
	}

	/**
	 * Result of parseConnTopicPattern: a connection name and the topic pattern that followed the
	 * first colon.
	 */
	private record ConnectionTopicPattern(String connectionName, String topicPattern) {}

	/**
	 * One non-blank script line together with its 1-based position in the original script. Lines
	 * copied by repeat blocks keep the position of their source line.
	 */
	private record ScriptLine(int lineNumber, String text) {}

	/**
	 * A comment is any line whose first non-blank character is '#'.
	 */
	private static boolean isCommentLine(String raw) {
		String t = raw == null ? "" : raw.trim();
		return !t.isEmpty() && t.startsWith("#");
	}

	/**
	 * Validates without sample messages, so any send-sample command in the script fails as an
	 * unknown sample.
	 */
	public ValidatePlaybookScriptResponse validatePlaybookScript(String script) {
		return validatePlaybookScript(script, List.of());
	}

	/**
	 * Returns errors and warnings instead of throwing. It works in phases. First the repeat blocks
	 * are expanded, and any failure there is the only error reported. Then every line is parsed,
	 * with import-group nesting tracked, and the referenced connections are resolved and pinged,
	 * collecting all errors found. Topic patterns are matched for warnings only when no errors
	 * were found.
	 */
	public ValidatePlaybookScriptResponse validatePlaybookScript(String script, List<PlaybookSampleMessageDto> sampleMessages) {
		List<String> errors = new ArrayList<>();
		List<String> warnings = new ArrayList<>();

		if (script == null || script.trim().isEmpty()) {
			errors.add("Playbook script is required");
			return new ValidatePlaybookScriptResponse(List.copyOf(errors), List.copyOf(warnings));
		}

		List<ScriptLine> lines;
		try {
			// Expansion errors already carry their "Line N:" prefix, so the message is reported as
			// is.
			lines = expandRepeatBlocksForValidation(script);
		} catch (Exception e) {
			String msg = e.getMessage() == null ? "Invalid script" : e.getMessage();
			errors.add(msg);
			return new ValidatePlaybookScriptResponse(List.copyOf(errors), List.copyOf(warnings));
		}
		if (lines.isEmpty()) {
			errors.add("No commands to run");
			return new ValidatePlaybookScriptResponse(List.copyOf(errors), List.copyOf(warnings));
		}

		// connectionRefs maps each connection name to the script lines that use it, so a single
		// unknown or unreachable connection is reported against every line that mentions it.
		Set<String> connectionsToCheck = new HashSet<>();
		Map<String, Set<Integer>> connectionRefs = new HashMap<>();
		List<ParsedCommand> commands = new ArrayList<>();
		// Kept as stacks, but a second import-group is rejected while one is open, so they hold at
		// most one entry.
		List<Integer> importGroupStartLines = new ArrayList<>();
		List<Integer> importGroupCommandCounts = new ArrayList<>();

		for (ScriptLine scriptLine : lines) {
			String line = scriptLine == null ? null : scriptLine.text();
			int lineNumber = scriptLine == null ? 0 : scriptLine.lineNumber();
			String trimmed = line == null ? "" : line.trim();

			if (PlaybookImportSupport.isImportGroupLine(trimmed)) {
				if (!importGroupStartLines.isEmpty()) {
					errors.add("Line " + lineNumber + ": Nested import-group is not supported");
					continue;
				}
				importGroupStartLines.add(lineNumber);
				importGroupCommandCounts.add(0);
				continue;
			}

			// Closing a group pops its start line. A group with no import-data commands is
			// reported at its start line, not at the end-group line.
			if (PlaybookImportSupport.isEndGroupLine(trimmed)) {
				if (importGroupStartLines.isEmpty()) {
					errors.add("Line " + lineNumber + ": end-group without import-group");
					continue;
				}
				int lastIndex = importGroupStartLines.size() - 1;
				int startLine = importGroupStartLines.remove(lastIndex);
				int commandCount = importGroupCommandCounts.remove(lastIndex);
				if (commandCount <= 0) {
					errors.add("Line " + startLine + ": import-group must contain at least one import-data command");
				}
				continue;
			}

			ParsedCommand cmd;
			try {
				// A parse failure is recorded with the script line number, and checking continues,
				// so one pass reports every bad line.
				cmd = parsePlaybookCommand(line, sampleMessages);
			} catch (Exception e) {
				String msg = e.getMessage() == null ? "Invalid command" : e.getMessage();
				errors.add("Line " + lineNumber + ": " + msg);
				continue;
			}

			// Inside an open group, a line counts only when it is import-data; any other command
			// is an error and is not added to the command list.
			if (!importGroupStartLines.isEmpty()) {
				if (cmd.type != CommandType.IMPORT_DATA) {
					errors.add("Line " + lineNumber + ": Only import-data is allowed inside import-group");
					continue;
				}
				int lastIndex = importGroupCommandCounts.size() - 1;
				importGroupCommandCounts.set(lastIndex, importGroupCommandCounts.get(lastIndex) + 1);
			}

				// The parser returns commands with line number 0, so the real script line is
				// attached here. Error reports and addConnectionRef rely on this number.
				ParsedCommand withLine = new ParsedCommand(cmd.type, cmd.sourceConnection, cmd.sourcePattern, cmd.targetConnection, lineNumber);
			commands.add(withLine);
			if (withLine.sourceConnection != null && !withLine.sourceConnection.isBlank()) {
				addConnectionRef(connectionRefs, withLine.sourceConnection, withLine.lineNumber);
				connectionsToCheck.add(withLine.sourceConnection);
			}
			if (withLine.targetConnection != null && !withLine.targetConnection.isBlank()) {
				addConnectionRef(connectionRefs, withLine.targetConnection, withLine.lineNumber);
				connectionsToCheck.add(withLine.targetConnection);
			}
		}

		// Each group still open at the end of the script is reported at the line where it started.
		if (!importGroupStartLines.isEmpty()) {
			for (Integer startLine : importGroupStartLines) {
				errors.add("Line " + startLine + ": import-group missing end-group");
			}
		}

		// Each distinct name is looked up once. Only resolved connections go into
		// connectionByName, and later steps treat a missing entry as unresolved.
		Map<String, ConnectionDetails> connectionByName = new HashMap<>();
		for (String connName : connectionsToCheck) {
			try {
				ConnectionDetails conn = connectionByName(connName);
				connectionByName.put(connName, conn);
			} catch (Exception e) {
				String msg = e.getMessage() == null ? ("Unknown connection: " + connName) : e.getMessage();
				addLineErrors(errors, connectionRefs.get(connName), msg);
			}
		}

		Map<String, Boolean> reachable = new HashMap<>();
		for (var e : connectionByName.entrySet()) {
			String connName = e.getKey();
			ConnectionDetails conn = e.getValue();
			if (conn == null) {
				continue;
			}
			// Asks the cluster for its nodes with a 10-second limit. Any failure, including a
			// timeout, adds an unreachable-connection error to every line that uses this
			// connection.
			try (AdminClient admin = kafkaClientFactory.createAdminClient(conn)) {
				admin.describeCluster().nodes().get(10, TimeUnit.SECONDS);
				reachable.put(connName, true);
			} catch (Exception ex) {
				reachable.put(connName, false);
				addLineErrors(errors, connectionRefs.get(connName), "Connection not reachable: " + connName);
			}
		}

		// Topic checks need working connections, so any error so far ends validation before topics
		// are listed.
		if (!errors.isEmpty()) {
			return new ValidatePlaybookScriptResponse(List.copyOf(errors), List.copyOf(warnings));
		}

		// Holds the topic list of each connection, so a connection's topics are listed once per
		// validation even when many commands use it.
		Map<String, List<String>> topicNamesCache = new HashMap<>();
		for (ParsedCommand cmd : commands) {
			if (cmd == null) {
				continue;
			}
			// Commands without a source pattern, such as echo, create-topic and import-data, have
			// nothing to match and are skipped.
			if (cmd.sourcePattern == null || cmd.sourcePattern.isBlank()) {
				continue;
			}
			List<String> matches = matchTopics(connectionByName.get(cmd.sourceConnection), cmd.sourceConnection, cmd.sourcePattern,
					topicNamesCache, warnings);

			// A pattern that matches nothing is only a warning, because earlier commands may
			// create the topics at run time.
			if (matches.isEmpty()) {
				warnings.add("Line " + cmd.lineNumber + ": No topics match pattern on " + cmd.sourceConnection + ": " + cmd.sourcePattern);
			}

			// For create-topics, each matched source topic that already exists at the destination
			// gets a warning. Every existence check opens its own AdminClient, and any failure
			// counts as the topic not existing.
			if (cmd.type == CommandType.CREATE_TOPICS && cmd.targetConnection != null && !cmd.targetConnection.isBlank()) {
				for (String t : matches) {
					if (topicExists(connectionByName.get(cmd.targetConnection), cmd.targetConnection, t)) {
						warnings.add("Line " + cmd.lineNumber + ": Destination already has topic: " + cmd.targetConnection + ":" + t);
					}
				}
			}

			// Applies only to the two-connection form of update-configs. The -configs form stores
			// no target connection and is skipped.
			if (cmd.type == CommandType.UPDATE_CONFIGS && cmd.targetConnection != null && !cmd.targetConnection.isBlank()) {
				for (String t : matches) {
					if (!topicExists(connectionByName.get(cmd.targetConnection), cmd.targetConnection, t)) {
						warnings.add("Line " + cmd.lineNumber + ": Destination missing topic (may be created by earlier command): " + cmd.targetConnection + ":" + t);
					}
				}
			}

			// For copy-data and slow-copy, a missing destination topic is only noted, since the
			// warning states it will be created.
			if ((cmd.type == CommandType.COPY_DATA || cmd.type == CommandType.SLOW_COPY) && cmd.targetConnection != null && !cmd.targetConnection.isBlank()) {
				for (String t : matches) {
					if (!topicExists(connectionByName.get(cmd.targetConnection), cmd.targetConnection, t)) {
						warnings.add("Line " + cmd.lineNumber + ": Destination missing topic (will be created): " + cmd.targetConnection + ":" + t);
					}
				}
			}
		}

		return new ValidatePlaybookScriptResponse(List.copyOf(errors), List.copyOf(warnings));
	}

	/**
	 * One constant per playbook command keyword. "sendsample" is accepted as another spelling of
	 * send-sample.
	 */
	private enum CommandType {
		ECHO,
		CREATE_TOPIC,
		CREATE_TOPICS,
		CLEAR_TOPICS,
		DELETE_TOPICS,
		UPDATE_CONFIGS,
		COPY_DATA,
		SLOW_COPY,
		SEND_SAMPLE,
		IMPORT_DATA
	}

	/**
	 * Parsed playbook line. The parser fills the type, connection references and source pattern,
	 * and validation later adds the real script line number. sourceConnection is also used for the
	 * single connection of commands that name only one.
	 */
	private static class ParsedCommand {
		final CommandType type;
		final String sourceConnection;
		final String sourcePattern;
		final String targetConnection;
		final int lineNumber;

		private ParsedCommand(CommandType type, String sourceConnection, String sourcePattern, String targetConnection, int lineNumber) {
			this.type = type;
			this.sourceConnection = sourceConnection;
			this.sourcePattern = sourcePattern;
			this.targetConnection = targetConnection;
			this.lineNumber = lineNumber;
		}
	}

	/**
	 * Validated send-sample arguments. A null partition stands for "default", which leaves
	 * partition choice to the producer side.
	 */
	private record SendSampleParsedCommand(String sampleRef, String topicRef, Integer partition) {}

	/**
	 * Tokenizes one playbook line, matches the keyword case-insensitively, and checks that
	 * command's arguments. Options are parsed only to surface syntax errors; their values are
	 * discarded. The result carries just the connections and topic pattern that validation needs.
	 * An unknown keyword throws with the keyword as written.
	 */
	private ParsedCommand parsePlaybookCommand(String line, List<PlaybookSampleMessageDto> sampleMessages) {
		List<String> tokens = PlaybookImportSupport.tokenize(line);
		String[] parts = tokens.toArray(String[]::new);
		if (parts.length == 0 || parts[0].trim().isEmpty()) {
			throw new IllegalArgumentException("Missing command");
		}
		String cmd = parts[0].trim().toLowerCase();

		if (Objects.equals(cmd, "echo")) {
			if (parts.length < 2) {
				throw new IllegalArgumentException("echo requires a message");
			}
			// Echo only needs at least one message token; its text is not kept.
			return new ParsedCommand(CommandType.ECHO, null, null, null, 0);
		}

		if (Objects.equals(cmd, "create-topic")) {
			if (parts.length < 2) {
				throw new IllegalArgumentException("create-topic requires: <conn:topicName> -partitions=<n> -replication-factor=<n> -configs k=v,...");
			}
			// create-topic names one connection and an exact topic. The connection is stored as
			// the source so that it gets resolved and pinged, but no pattern is kept, so no topic
			// matching follows.
			var target = parseConnTopicPattern(parts[1]);
			parseCreateTopicOptions(parts, 2);
			return new ParsedCommand(CommandType.CREATE_TOPIC, target.connectionName, null, null, 0);
		}

		if (Objects.equals(cmd, "create-topics")) {
			if (parts.length < 3) {
				throw new IllegalArgumentException("create-topics requires: <sourceConn:topicPattern> <destConn>");
			}
			var src = parseConnTopicPattern(parts[1]);
			// The whole destination token is the connection name. Unlike copy-data, any ':' suffix
			// is not removed here.
			String dest = requiredTrim(parts[2], "destConn");
			parseCreateTopicsOverrides(parts, 3);
			return new ParsedCommand(CommandType.CREATE_TOPICS, src.connectionName, src.topicPattern, dest, 0);
		}

		if (Objects.equals(cmd, "clear-topics")) {
			if (parts.length < 2) {
				throw new IllegalArgumentException("clear-topics requires: <conn:topicPattern>");
			}
			var src = parseConnTopicPattern(parts[1]);
			return new ParsedCommand(CommandType.CLEAR_TOPICS, src.connectionName, src.topicPattern, null, 0);
		}

		if (Objects.equals(cmd, "delete-topics")) {
			if (parts.length < 2) {
				throw new IllegalArgumentException("delete-topics requires: <conn:topicPattern>");
			}
			var src = parseConnTopicPattern(parts[1]);
			return new ParsedCommand(CommandType.DELETE_TOPICS, src.connectionName, src.topicPattern, null, 0);
		}

		if (Objects.equals(cmd, "update-configs")) {
			if (parts.length < 2) {
				throw new IllegalArgumentException("update-configs requires: <sourceConn:topicPattern> <destConn> OR <targetConn:topicPattern> -configs k=v,...");
			}
			// update-configs has two forms. When the third token is "-configs", everything after
			// it is joined and parsed as key=value pairs, and replication.factor, if present, must
			// be an integer. Example: "prod:orders -configs
			// retention.ms=1000,replication.factor=3" passes. Otherwise the form is source pattern
			// plus destination connection.
			if (parts.length >= 3 && Objects.equals(parts[2].trim().toLowerCase(), "-configs")) {
				if (parts.length < 4) {
					throw new IllegalArgumentException("update-configs -configs requires: <targetConn:topicPattern> -configs k=v,...");
				}
				var target = parseConnTopicPattern(parts[1]);
				String raw = joinTokens(parts, 3);
				Map<String, String> cfg = parseConfigsCsv(raw);
				String rfRaw = cfg.remove("replication.factor");
				if (rfRaw != null && tryParseInt(rfRaw) == null) {
					throw new IllegalArgumentException("Invalid replication.factor: " + rfRaw);
				}
				return new ParsedCommand(CommandType.UPDATE_CONFIGS, target.connectionName, target.topicPattern, null, 0);
			}
			if (parts.length < 3) {
				throw new IllegalArgumentException("update-configs requires: <sourceConn:topicPattern> <destConn>");
			}
			var src = parseConnTopicPattern(parts[1]);
			String dest = requiredTrim(parts[2], "destConn");
			return new ParsedCommand(CommandType.UPDATE_CONFIGS, src.connectionName, src.topicPattern, dest, 0);
		}

		if (Objects.equals(cmd, "copy-data")) {
			if (parts.length < 3) {
				throw new IllegalArgumentException("copy-data requires: <sourceConn:topicPattern> <destConn>");
			}
			// Parse source and destination immediately so connection references are available
			// for reachability checks and cross-line error attribution.
			var src = parseConnTopicPattern(parts[1]);
			// The destination may be written as "conn" or "conn:topic"; only the part before the
			// colon is kept, so "prod:orders" gives "prod".
			String dest = parseDestConnName(parts[2]);
			return new ParsedCommand(CommandType.COPY_DATA, src.connectionName, src.topicPattern, dest, 0);
		}

		if (Objects.equals(cmd, "slow-copy")) {
			if (parts.length < 4) {
				throw new IllegalArgumentException("slow-copy requires: <sourceConn:topicPattern> <destConn> <maxDelay>");
			}
			// Parse source, destination, and max delay immediately.
			var src = parseConnTopicPattern(parts[1]);
			String dest = parseDestConnName(parts[2]);
			// Checks that the maximum delay has a form such as 5s or 250ms; the value itself is
			// discarded.
			parseDelayToMillis(parts[3]);
			return new ParsedCommand(CommandType.SLOW_COPY, src.connectionName, src.topicPattern, dest, 0);
		}

		if (Objects.equals(cmd, "send-sample") || Objects.equals(cmd, "sendsample")) {
			// The line is tokenized again by the dedicated parser, which also requires the sample
			// to resolve against the supplied sample messages.
			SendSampleParsedCommand sendSample = parseSendSampleCommand(line, sampleMessages);
			var target = parseConnTopicPattern(sendSample.topicRef());
			return new ParsedCommand(CommandType.SEND_SAMPLE, target.connectionName, target.topicPattern, null, 0);
		}

		if (Objects.equals(cmd, "import-data")) {
			// Parsing is delegated to PlaybookImportSupport. The target connection is recorded as
			// the destination so that it is checked, and no source pattern is kept.
			PlaybookImportSupport.ImportDataCommand importCommand = PlaybookImportSupport.parseImportDataCommand(line);
			var target = parseConnTopicPattern(importCommand.topicRef());
			return new ParsedCommand(CommandType.IMPORT_DATA, null, null, target.connectionName, 0);
		}

		throw new IllegalArgumentException("Unknown command: " + parts[0]);
	}

	/**
	 * Expects the keyword, a sample name or id, and a conn:topic reference, followed by optional
	 * partition settings. Partition can be given as "-partition=N", "partition=N", "partition:N",
	 * or as "-partition N" / "partition N" with the value in the next token. A later partition
	 * option overrides an earlier one, and any other token is rejected.
	 */
	private SendSampleParsedCommand parseSendSampleCommand(String line, List<PlaybookSampleMessageDto> sampleMessages) {
		List<String> tokens = PlaybookImportSupport.tokenize(line);
		if (tokens.size() < 3) {
			throw new IllegalArgumentException("send-sample requires: <sampleNameOrId> <conn:topic> [partition:<n|default>]");
		}

		String sampleRef = requiredTrim(tokens.get(1), "sample");
		resolvePlaybookSampleReference(sampleRef, sampleMessages);

		String topicRef = requiredTrim(tokens.get(2), "topic");
		Integer partition = null;

		for (int i = 3; i < tokens.size(); i++) {
			String raw = requiredTrim(tokens.get(i), "option");
			String token = raw.toLowerCase();
			if (token.startsWith("-partition=") || token.startsWith("partition=") || token.startsWith("partition:")) {
				// The separator is ':' if the lowercased token contains a colon anywhere, and '='
				// otherwise. Example: "partition:3" gives "3", and "-partition=default" gives
				// "default".
				partition = parseSendSamplePartitionValue(raw.substring(raw.indexOf(token.contains(":") ? ':' : '=') + 1));
				continue;
			}
			if (Objects.equals(token, "-partition") || Objects.equals(token, "partition")) {
				if (i + 1 >= tokens.size()) {
					throw new IllegalArgumentException("send-sample requires partition value after " + raw);
				}
				partition = parseSendSamplePartitionValue(tokens.get(i + 1));
				// Skips the value token that was just used.
				i += 1;
				continue;
			}
			throw new IllegalArgumentException("Unknown send-sample option: " + raw);
		}

		return new SendSampleParsedCommand(sampleRef, topicRef, partition);
	}

	/**
	 * "default" in any case gives null. Otherwise the value must be a non-negative integer, so
	 * "-1" or "two" is rejected.
	 */
	private static Integer parseSendSamplePartitionValue(String raw) {
		String text = requiredTrim(raw, "partition").toLowerCase();
		if (Objects.equals(text, "default")) {
			return null;
		}
		Integer parsed = tryParseInt(text);
		if (parsed == null || parsed < 0) {
			throw new IllegalArgumentException("Invalid partition: " + raw);
		}
		return parsed;
	}

	/**
	 * An exact match on a trimmed id wins at once. Otherwise a case-insensitive match on a
	 * non-blank name must be unique. Example: two samples both named "Order" make "order"
	 * ambiguous, while an id match would still succeed. A null sample list behaves like an empty
	 * one.
	 */
	private static PlaybookSampleMessageDto resolvePlaybookSampleReference(String sampleRefRaw, List<PlaybookSampleMessageDto> sampleMessages) {
		String sampleRef = requiredTrim(sampleRefRaw, "sample");
		List<PlaybookSampleMessageDto> matchesByName = new ArrayList<>();

		for (PlaybookSampleMessageDto sample : sampleMessages == null ? List.<PlaybookSampleMessageDto>of() : sampleMessages) {
			if (sample == null) {
				continue;
			}
			String id = sample.id() == null ? "" : sample.id().trim();
			if (Objects.equals(id, sampleRef)) {
				return sample;
			}
			String name = sample.name() == null ? "" : sample.name().trim();
			if (!name.isEmpty() && name.equalsIgnoreCase(sampleRef)) {
				matchesByName.add(sample);
			}
		}

		if (matchesByName.size() == 1) {
			return matchesByName.getFirst();
		}
		if (matchesByName.size() > 1) {
			throw new IllegalArgumentException("Sample name is ambiguous: " + sampleRef);
		}
		throw new IllegalArgumentException("Unknown sample: " + sampleRef);
	}

	/**
	 * Optional partition and replication-factor values from a create-topics line; null means the
	 * value was not given.
	 */
	private record CreateTopicsOverrides(Integer partitions, Integer replicationFactor) {}

	/**
	 * Accepts only "-partitions=N" (or "-partition=N") and "-replication-factor=N", each in the
	 * range 1..32767, with later occurrences overriding earlier ones. Any other non-blank token is
	 * rejected. The playbook validator calls this only for syntax checking.
	 */
	private CreateTopicsOverrides parseCreateTopicsOverrides(String[] parts, int startIndex) {
		Integer partitions = null;
		Integer replication = null;
		if (parts == null || startIndex >= parts.length) {
			return new CreateTopicsOverrides(null, null);
		}

		for (int i = startIndex; i < parts.length; i++) {
			String raw = parts[i] == null ? "" : parts[i].trim();
			if (raw.isEmpty()) {
				continue;
			}
			String token = raw.toLowerCase();
			if (token.startsWith("-partitions=") || token.startsWith("-partition=")) {
				String v = raw.substring(raw.indexOf('=') + 1).trim();
				partitions = parsePositiveShortInt(v, "partitions");
				continue;
			}
			if (token.startsWith("-replication-factor=")) {
				String v = raw.substring(raw.indexOf('=') + 1).trim();
				replication = parsePositiveShortInt(v, "replication-factor");
				continue;
			}
			throw new IllegalArgumentException("Unknown create-topics option: " + raw);
		}
		return new CreateTopicsOverrides(partitions, replication);
	}

	/**
	 * Both -partitions and -replication-factor are required. "-configs" takes the rest of the line
	 * joined together, while "-configs=" takes only its own value; either form ends the scan, so
	 * later tokens are not examined. Values of configs whose key ends in ".ms" must be an integer
	 * or a duration that parseDurationToMillis accepts.
	 */
	private void parseCreateTopicOptions(String[] parts, int startIndex) {
		if (parts == null || startIndex >= parts.length) {
			return;
		}

		boolean sawPartitions = false;
		boolean sawReplicationFactor = false;
		boolean sawConfigs = false;

		for (int i = startIndex; i < parts.length; i++) {
			String raw = parts[i] == null ? "" : parts[i].trim();
			if (raw.isEmpty()) {
				continue;
			}
			if (sawConfigs) {
				throw new IllegalArgumentException("Unknown create-topic option: " + raw);
			}
			String token = raw.toLowerCase();
			if (token.startsWith("-partitions=") || token.startsWith("-partition=")) {
				String v = raw.substring(raw.indexOf('=') + 1).trim();
				parsePositiveShortInt(v, "partitions");
				sawPartitions = true;
				continue;
			}
			if (token.startsWith("-replication-factor=")) {
				String v = raw.substring(raw.indexOf('=') + 1).trim();
				parsePositiveShortInt(v, "replication-factor");
				sawReplicationFactor = true;
				continue;
			}
			// The value is read from the original token, so its letter case is kept, while the
			// option name itself is matched case-insensitively.
			if (Objects.equals(token, "-configs") || token.startsWith("-configs=")) {
				final String cfgRaw = token.startsWith("-configs=")
						? raw.substring(raw.indexOf('=') + 1).trim()
						: joinTokens(parts, i + 1);
				Map<String, String> cfg = parseConfigsCsv(cfgRaw);
				for (var e : cfg.entrySet()) {
					String k = e.getKey();
					if (k == null || k.trim().isEmpty()) {
						continue;
					}
					String v = e.getValue();
					if (v == null) {
						continue;
					}
					if (!isMsTopicConfigKey(k)) {
						continue;
					}
					String vv = v.trim();
					// A plain integer, possibly negative, is already in milliseconds. Other values
					// must be durations; for example "7d" is accepted and "soon" is rejected.
					// Configs whose keys do not end in ".ms" are not value-checked at all.
					if (vv.matches("-?\\d+")) {
						continue;
					}
					Long ms = parseDurationToMillis(vv);
					if (ms == null) {
						throw new IllegalArgumentException("Invalid duration for " + k.trim() + ": " + vv);
					}
				}
				sawConfigs = true;
				break;
			}
			throw new IllegalArgumentException("Unknown create-topic option: " + raw);
		}

		if (!sawPartitions) {
			throw new IllegalArgumentException("create-topic requires -partitions=<n>");
		}
		if (!sawReplicationFactor) {
			throw new IllegalArgumentException("create-topic requires -replication-factor=<n>");
		}
	}

	/**
	 * True when the trimmed key ends in ".ms", ignoring case, as in retention.ms or segment.ms.
	 */
	private static boolean isMsTopicConfigKey(String key) {
		String k = key == null ? "" : key.trim().toLowerCase();
		if (k.isEmpty()) {
			return false;
		}
		return k.endsWith(".ms");
	}

	/**
	 * Converts text such as "1.5h" into milliseconds and returns null for anything it cannot read.
	 * The number may be signed and have a fraction, and the optional letter unit may follow after
	 * spaces. With no unit the number is taken as milliseconds and rounded. Example: "1.5h" is 1.5
	 * × 3,600,000 = 5,400,000. Results too large for a long saturate through Math.round.
	 */
	private static Long parseDurationToMillis(String raw) {
		String text = raw == null ? "" : raw.trim();
		if (text.isEmpty()) {
			return null;
		}
		Matcher m = Pattern.compile("^(-?\\d+(?:\\.\\d+)?)\\s*([a-zA-Z]+)?$").matcher(text);
		if (!m.matches()) {
			return null;
		}
		double n;
		try {
			n = Double.parseDouble(m.group(1));
		} catch (Exception e) {
			return null;
		}
		if (!Double.isFinite(n)) {
			return null;
		}
		String unitRaw = m.group(2);
		if (unitRaw == null || unitRaw.trim().isEmpty()) {
			return Math.round(n);
		}
		String unit = unitRaw.trim().toLowerCase();
		long mul;
		if (Objects.equals(unit, "ms")) {
			mul = 1L;
		} else if (Objects.equals(unit, "s") || Objects.equals(unit, "sec") || Objects.equals(unit, "secs") || Objects.equals(unit, "second") || Objects.equals(unit, "seconds")) {
			mul = 1000L;
		} else if (Objects.equals(unit, "m") || Objects.equals(unit, "min") || Objects.equals(unit, "mins") || Objects.equals(unit, "minute") || Objects.equals(unit, "minutes")) {
			mul = 60_000L;
		} else if (Objects.equals(unit, "h") || Objects.equals(unit, "hr") || Objects.equals(unit, "hrs") || Objects.equals(unit, "hour") || Objects.equals(unit, "hours")) {
			mul = 3_600_000L;
		} else if (Objects.equals(unit, "d") || Objects.equals(unit, "day") || Objects.equals(unit, "days")) {
			mul = 86_400_000L;
		} else if (Objects.equals(unit, "w") || Objects.equals(unit, "wk") || Objects.equals(unit, "wks") || Objects.equals(unit, "week") || Objects.equals(unit, "weeks")) {
			// A week is 7 days of 86,400,000 ms.
			mul = 604_800_000L;
		} else if (Objects.equals(unit, "mo") || Objects.equals(unit, "mon") || Objects.equals(unit, "month") || Objects.equals(unit, "months")) {
			// A month is counted as 30 days.
			mul = 2_592_000_000L;
		} else if (Objects.equals(unit, "y") || Objects.equals(unit, "yr") || Objects.equals(unit, "yrs") || Objects.equals(unit, "year") || Objects.equals(unit, "years")) {
			// A year is counted as 365 days.
			mul = 31_536_000_000L;
		} else {
			return null;
		}
		double out = n * mul;
		if (!Double.isFinite(out)) {
			return null;
		}
		return Math.round(out);
	}

	/**
	 * Requires an integer in 1..32767, the positive range of a Java short, which is the type
	 * NewTopic uses for the replication factor. Blank, non-numeric or out-of-range input throws
	 * with the field name.
	 */
	private Integer parsePositiveShortInt(String raw, String field) {
		String text = requiredTrim(raw, field);
		Integer parsed = tryParseInt(text);
		if (parsed == null || parsed <= 0 || parsed > 32767) {
			throw new IllegalArgumentException("Invalid " + field + ": " + raw);
		}
		return parsed;
	}

	/**
	 * Concatenates the tokens with no separator and trims the result; for example, ["a=1,", "b=2"]
	 * gives "a=1,b=2". Null tokens are skipped, and a start index past the end gives an empty
	 * string.
	 */
	private static String joinTokens(String[] parts, int startIndex) {
		if (parts == null || startIndex >= parts.length) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = startIndex; i < parts.length; i++) {
			if (parts[i] == null) {
				continue;
			}
			sb.append(parts[i]);
		}
		return sb.toString().trim();
	}

	/**
	 * Looks ahead from just after a comma: optional whitespace, then a key made of letters,
	 * digits, '.', '_' or '-', optional whitespace, and then '='. Only then does the comma
	 * separate two assignments, so values may contain commas.
	 */
	private static boolean isStartOfConfigAssignment(String text, int startIndex) {
		if (text == null) {
			return false;
		}
		int i = startIndex;
		while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
			i++;
		}
		int keyStart = i;
		while (i < text.length()) {
			char c = text.charAt(i);
			boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-';
			if (!ok) {
				break;
			}
			i++;
		}
		if (i <= keyStart) {
			return false;
		}
		while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
			i++;
		}
		return i < text.length() && text.charAt(i) == '=';
	}

	/**
	 * Splits assignments at every ';' and at a ',' only when a new key= follows. Example:
	 * "cleanup.policy=compact,delete,retention.ms=5" gives cleanup.policy=compact,delete and
	 * retention.ms=5. Each piece splits at its first '=', and both key and value must be
	 * non-empty. A repeated key keeps its last value. The map is mutable because callers remove
	 * entries from it.
	 */
	private static Map<String, String> parseConfigsCsv(String raw) {
		String text = raw == null ? "" : raw.trim();
		if (text.isEmpty()) {
			return new HashMap<>();
		}
		Map<String, String> out = new HashMap<>();
		List<String> parts = new ArrayList<>();
		StringBuilder cur = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == ';') {
				String piece = cur.toString().trim();
				if (!piece.isEmpty()) {
					parts.add(piece);
				}
				cur.setLength(0);
				continue;
			}
			if (c == ',' && isStartOfConfigAssignment(text, i + 1)) {
				String piece = cur.toString().trim();
				if (!piece.isEmpty()) {
					parts.add(piece);
				}
				cur.setLength(0);
				continue;
			}
			cur.append(c);
		}
		String tail = cur.toString().trim();
		if (!tail.isEmpty()) {
			parts.add(tail);
		}
		for (String p : parts) {
			if (p == null) {
				continue;
			}
			String t = p.trim();
			if (t.isEmpty()) {
				continue;
			}
			int idx = t.indexOf('=');
			// An index of 0 or below means the '=' is missing or the key is empty, and an '=' at
			// the very end means the value is empty.
			if (idx <= 0 || idx >= t.length() - 1) {
				throw new IllegalArgumentException("Invalid config assignment: " + t);
			}
			String k = t.substring(0, idx).trim();
			String v = t.substring(idx + 1).trim();
			if (k.isEmpty() || v.isEmpty()) {
				throw new IllegalArgumentException("Invalid config assignment: " + t);
			}
			out.put(k, v);
		}
		return out;
	}

	/**
	 * Returns null on any failure, including null input, surrounding spaces and values outside the
	 * int range.
	 */
	private static Integer tryParseInt(String raw) {
		try {
			return Integer.parseInt(raw);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Converts CRLF and lone CR line endings to LF, then keeps only the non-blank lines. Their
	 * 1-based numbers still count the blank lines; for example, "a\n\nb" gives (1, a) and (3, b).
	 * The untrimmed text is kept so that indentation can define repeat blocks.
	 */
	private List<ScriptLine> splitScriptLinesWithNumbers(String script) {
		if (script == null || script.isBlank()) {
			return List.of();
		}
		String normalized = script.replace("\r\n", "\n").replace("\r", "\n");
		String[] raw = normalized.split("\n", -1);
		List<ScriptLine> out = new ArrayList<>();
		for (int i = 0; i < raw.length; i++) {
			String r = raw[i];
			if (r == null || r.trim().isEmpty()) {
				continue;
			}
			out.add(new ScriptLine(i + 1, r));
		}
		return List.copyOf(out);
	}

	/**
	 * Starts at parent indent -1, so every top-level line belongs to the outermost block. Returns
	 * the flattened command lines; the end-index check confirms that the whole script was
	 * consumed.
	 */
	private List<ScriptLine> expandRepeatBlocksForValidation(String script) {
		List<ScriptLine> raw = splitScriptLinesWithNumbers(script);
		if (raw.isEmpty()) {
			return List.of();
		}
		List<ScriptLine> out = new ArrayList<>();
		int end = expandRepeatBlockForValidation(raw, 0, -1, out);
		if (end != raw.size()) {
			throw new IllegalArgumentException("Invalid repeat block");
		}
		return List.copyOf(out);
	}

	/**
	 * Consumes lines indented deeper than parentIndent and stops at the first line that is not,
	 * returning that index to the caller. Comment lines are skipped. Each "repeat N" gathers its
	 * deeper-indented children recursively and appends them N times, so nested repeats multiply.
	 * Example: "repeat 2", an indented "echo a", then "echo b" give echo a, echo a, echo b. The
	 * copies keep their original line numbers, so an error in a repeated line appears once per
	 * copy.
	 */
	private int expandRepeatBlockForValidation(List<ScriptLine> raw, int startIndex, int parentIndent, List<ScriptLine> out) {
		int i = startIndex;
		while (i < raw.size()) {
			ScriptLine sl = raw.get(i);
			String text = sl == null ? "" : (sl.text() == null ? "" : sl.text());
			int indent = leadingIndent(text);
			// Indentation is checked before the comment test, so a comment that is not indented
			// deeper than the block also ends it.
			if (indent <= parentIndent) {
				break;
			}
			String trimmed = text.trim();
			if (isCommentLine(trimmed)) {
				i += 1;
				continue;
			}
			String[] parts = trimmed.split("\\s+");
			if (parts.length > 0 && Objects.equals(parts[0].toLowerCase(), "repeat")) {
				// The keyword is matched case-insensitively and must have exactly one argument, a
				// positive integer; "repeat 0" and "repeat 2 x" are both rejected.
				if (parts.length != 2) {
					throw new IllegalArgumentException("Line " + sl.lineNumber() + ": repeat requires: repeat <count>");
				}
				Integer count = tryParseInt(parts[1].trim());
				if (count == null || count <= 0) {
					throw new IllegalArgumentException("Line " + sl.lineNumber() + ": repeat count must be a positive integer");
				}
				List<ScriptLine> children = new ArrayList<>();
				int next = expandRepeatBlockForValidation(raw, i + 1, indent, children);
				// A repeat with no deeper-indented command lines, or with only comments under it,
				// is an error.
				if (children.isEmpty()) {
					throw new IllegalArgumentException("Line " + sl.lineNumber() + ": repeat block is empty");
				}
				for (int rep = 0; rep < count; rep++) {
					out.addAll(children);
				}
				i = next;
				continue;
			}
			// Lines are stored trimmed, because nesting has already been resolved and the parsers
			// work on trimmed text.
			out.add(new ScriptLine(sl.lineNumber(), trimmed));
			i += 1;
		}
		return i;
	}

	/**
	 * Counts leading spaces and tabs, one each, so a tab and a single space indent equally.
	 */
	private static int leadingIndent(String text) {
		if (text == null || text.isEmpty()) {
			return 0;
		}
		int count = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == ' ' || c == '\t') {
				count += 1;
			} else {
				break;
			}
		}
		return count;
	}

	/**
	 * Accepts digits immediately followed by "ms" or "s" in any case, with no space or fraction;
	 * for example, "5s" is 5,000 and "250ms" is 250. Anything else, or a number that does not fit
	 * in a long, throws.
	 */
	private static long parseDelayToMillis(String raw) {
		String text = requiredTrim(raw, "maxDelay");
		Matcher m = Pattern.compile("^(\\d+)(ms|s)$", Pattern.CASE_INSENSITIVE).matcher(text);
		if (!m.matches()) {
			throw new IllegalArgumentException("Invalid maxDelay: " + text + " (expected e.g. 5s or 250ms)");
		}
		long n;
		try {
			n = Long.parseLong(m.group(1));
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid maxDelay: " + text);
		}
		String unit = m.group(2).toLowerCase();
		if (Objects.equals(unit, "ms")) {
			return Math.max(0L, n);
		}
		if (Objects.equals(unit, "s")) {
			return Math.max(0L, n) * 1000L;
		}
		throw new IllegalArgumentException("Invalid maxDelay: " + text);
	}

	/**
	 * Returns the text before the first colon, or the whole trimmed text when there is none. A
	 * leading colon, as in ":topic", counts as a missing connection.
	 */
	private static String parseDestConnName(String raw) {
		String text = requiredTrim(raw, "destConn");
		int idx = text.indexOf(':');
		if (idx < 0) {
			return text;
		}
		String conn = text.substring(0, idx).trim();
		if (conn.isEmpty()) {
			throw new IllegalArgumentException("Missing required field: destConn");
		}
		return conn;
	}

	/**
	 * Records that a script line uses a connection. Blank names and line numbers of 0 or below are
	 * ignored, and the set keeps each line only once.
	 */
	private static void addConnectionRef(Map<String, Set<Integer>> refs, String connName, int lineNumber) {
		if (refs == null) {
			return;
		}
		if (connName == null || connName.isBlank()) {
			return;
		}
		if (lineNumber <= 0) {
			return;
		}
		refs.computeIfAbsent(connName, _k -> new HashSet<>()).add(lineNumber);
	}

	private static void addLineErrors(List<String> errors, Set<Integer> lineNumbers, String message) {
		if (errors == null) {
			return;
		}
		String msg = message == null ? "" : message.trim();
		if (msg.isEmpty()) {
			msg = "Validation error";
		}
		if (lineNumbers == null || lineNumbers.isEmpty()) {
			errors.add(msg);
			return;
		}
		List<Integer> lines = new ArrayList<>(lineNumbers);
		lines.sort(Integer::compareTo);
		for (Integer ln : lines) {
			if (ln == null || ln <= 0) {
				continue;
			}
			errors.add("Line " + ln + ": " + msg);
		}
	}

	/**
	 * Splits at the first colon, so the pattern part may itself contain colons; for example,
	 * "prod:orders.*" gives connection "prod" and pattern "orders.*". A missing colon, an empty
	 * connection and an empty pattern each get their own message.
	 */
	private ConnectionTopicPattern parseConnTopicPattern(String raw) {
		String text = requiredTrim(raw, "connTopic");
		int idx = text.indexOf(':');
		if (idx < 0) {
			throw new IllegalArgumentException("Expected conn:topicPattern but got: " + text);
		}
		if (idx == 0) {
			throw new IllegalArgumentException("Connection name is blank in conn:topicPattern; got: " + text);
		}
		if (idx == text.length() - 1) {
			throw new IllegalArgumentException("Topic pattern is blank in conn:topicPattern; got: " + text);
		}
		String conn = requiredTrim(text.substring(0, idx), "connection");
		String pat = requiredTrim(text.substring(idx + 1), "topicPattern");
		return new ConnectionTopicPattern(conn, pat);
	}

	/**
	 * Returns the topics on one connection that match a pattern, sorted case-insensitively. An
	 * unresolved connection gives an empty list. The topic names are fetched once per connection
	 * name and cached. A failed listing becomes a warning and an empty result, and is not cached,
	 * so the next command tries again.
	 */
	private List<String> matchTopics(ConnectionDetails conn, String connName, String pattern, Map<String, List<String>> cache, List<String> warnings) {
		if (conn == null) {
			return List.of();
		}
		List<String> all = cache.get(connName);
		if (all == null) {
			try (AdminClient admin = kafkaClientFactory.createAdminClient(conn)) {
				all = new ArrayList<>(admin.listTopics().names().get(10, TimeUnit.SECONDS));
				cache.put(connName, List.copyOf(all));
			} catch (Exception e) {
				warnings.add("Failed to list topics for connection: " + connName);
				return List.of();
			}
		}

		TopicMatchers matchers = compileTopicPatterns(pattern);
		List<String> out = new ArrayList<>();
		for (String t : all) {
			if (t == null) {
				continue;
			}
			if (!topicMatches(matchers, t)) {
				continue;
			}
			out.add(t);
		}
		out.sort(String.CASE_INSENSITIVE_ORDER);
		return List.copyOf(out);
	}

	/**
	 * Every include pattern must match the whole topic name, and no exclude pattern may match it.
	 * Having no includes means nothing matches.
	 */
	private boolean topicMatches(TopicMatchers matchers, String topic) {
		if (matchers == null || matchers.includes == null || matchers.includes.isEmpty()) {
			return false;
		}
		for (Pattern p : matchers.includes) {
			if (p == null) {
				continue;
			}
			if (!p.matcher(topic).matches()) {
				return false;
			}
		}
		if (matchers.excludes != null && !matchers.excludes.isEmpty()) {
			for (Pattern p : matchers.excludes) {
				if (p == null) {
					continue;
				}
				if (p.matcher(topic).matches()) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * '+' joins parts that must all match, since every include applies to the name. Within a part,
	 * a '-' between two '*' starts exclusions. Tokens with '*' are anchored globs; tokens without
	 * are case-insensitive substrings. Example: "orders*-*test*" includes "orders*" and excludes
	 * "*test*", so orders.main matches and orders.test does not. An empty pattern matches only an
	 * empty name.
	 */
	private TopicMatchers compileTopicPatterns(String pattern) {
		String text = pattern == null ? "" : pattern.trim();
		if (text.isEmpty()) {
			return new TopicMatchers(List.of(Pattern.compile("^$")), List.of());
		}

		String[] plusParts = text.split("\\+");
		List<Pattern> includes = new ArrayList<>();
		List<Pattern> excludes = new ArrayList<>();
		for (String plusPart : plusParts) {
			if (plusPart == null) {
				continue;
			}
			String p = plusPart.trim();
			if (p.isEmpty()) {
				continue;
			}
			// A '-' starts an exclusion only when it sits between two '*' wildcards.
			String[] minusParts = p.split("(?<=\\*)-(?=\\*)");
			for (int i = 0; i < minusParts.length; i++) {
				String raw = minusParts[i];
				if (raw == null) {
					continue;
				}
				String token = raw.trim();
				if (token.isEmpty()) {
					continue;
				}
				Pattern compiled;
				if (token.indexOf('*') >= 0) {
					compiled = globToRegex(token);
				} else {
					compiled = Pattern.compile(".*" + Pattern.quote(token) + ".*", Pattern.CASE_INSENSITIVE);
				}
				if (i == 0) {
					includes.add(compiled);
				} else {
					excludes.add(compiled);
				}
			}
		}

		if (includes.isEmpty()) {
			// Fallback when no include was produced, as with "+" alone. The whole text is then
			// matched as a glob, and "+" matches only a topic literally named "+".
			includes.add(globToRegex(text));
		}
		return new TopicMatchers(List.copyOf(includes), List.copyOf(excludes));
	}

	/**
	 * Opens its own client for one existence check. Any failure, including an unreachable cluster,
	 * is reported as false. The AdminClient overload below behaves differently.
	 */
	private boolean topicExists(ConnectionDetails conn, String connName, String topic) {
		if (conn == null) {
			return false;
		}
		try (AdminClient admin = kafkaClientFactory.createAdminClient(conn)) {
			admin.describeTopics(List.of(topic)).allTopicNames().get(10, TimeUnit.SECONDS);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Turns a glob into an anchored, case-insensitive regex. '*' becomes ".*", and regex
	 * metacharacters are escaped; for example, "orders.*" becomes ^orders\..*$. An empty glob
	 * matches only the empty string.
	 */
	private Pattern globToRegex(String glob) {
		String g = glob == null ? "" : glob.trim();
		if (g.isEmpty()) {
			return Pattern.compile("^$");
		}
		StringBuilder sb = new StringBuilder();
		sb.append('^');
		for (int i = 0; i < g.length(); i++) {
			char c = g.charAt(i);
			if (c == '*') {
				sb.append(".*");
				continue;
			}
			if ("\\.[]{}()+-^$|?".indexOf(c) >= 0) {
				sb.append('\\');
			}
			sb.append(c);
		}
		sb.append('$');
		return Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
	}

	private record TopicMatchers(List<Pattern> includes, List<Pattern> excludes) {}

	/**
	 * Validates the script against the supplied sample messages and stores a WAITING playbook
	 * task. All errors are joined with "; " into a single IllegalArgumentException, while warnings
	 * do not block creation. The script is trimmed before both validation and storage, and a null
	 * entry in sampleMessages makes List.copyOf throw.
	 */
	public TaskDto createPlaybookTask(CreatePlaybookTaskRequest request) {
		if (request == null) {
			throw new IllegalArgumentException("Missing request body");
		}
		String name = requiredTrim(request.name(), "name");
		String script = requiredTrim(request.script(), "script");

		List<PlaybookSampleMessageDto> sampleMessages = request.sampleMessages() == null ? List.of() : List.copyOf(request.sampleMessages());
		ValidatePlaybookScriptResponse validation = validatePlaybookScript(script, sampleMessages);
		if (validation != null && validation.errors() != null && !validation.errors().isEmpty()) {
			throw new IllegalArgumentException(String.join("; ", validation.errors()));
		}

		String id = UUID.randomUUID().toString();
		long now = System.currentTimeMillis();
		PlaybookTaskDetailsDto details = new PlaybookTaskDetailsDto(name, script, sampleMessages, List.of());
		TaskDto task = new TaskDto(id, TaskType.PLAYBOOK_TASK, TaskState.WAITING, "Kafka Playbook", now, null, null, null,
				null, null, null, details, null, null);
		taskStore.upsert(task);
		return task;
	}

	/**
	 * Shape of an existing topic used to create a matching destination: its partition count, the
	 * replication factor of its first partition, and its explicitly set configs.
	 */
	private record TopicSpec(int partitionCount, int replicationFactor, Map<String, String> configs) {}

	/**
	 * Describes the topic with a 10-second limit. If the failure's cause chain contains an
	 * unknown-topic error, the message says the topic does not exist; any other failure says it is
	 * not reachable. Both are thrown as IllegalStateException. isSource only chooses the field
	 * name and message wording. If no description comes back, partitions and replication default
	 * to 1.
	 */
	private TopicSpec loadTopicSpec(AdminClient admin, String topic, boolean isSource) {
		String name = requiredTrim(topic, isSource ? "fromTopic" : "toTopic");
		TopicDescription desc;
		try {
			DescribeTopicsResult res = admin.describeTopics(List.of(name));
			Map<String, TopicDescription> byName = res.allTopicNames().get(10, TimeUnit.SECONDS);
			desc = byName.get(name);
		} catch (Exception e) {
			if (isUnknownTopic(e)) {
				throw new IllegalStateException((isSource ? "Source" : "Destination") + " topic does not exist: " + name, e);
			}
			throw new IllegalStateException((isSource ? "Source" : "Destination") + " topic not reachable: " + name, e);
		}

		int partitions = 1;
		int replication = 1;
		if (desc != null && desc.partitions() != null && !desc.partitions().isEmpty()) {
			partitions = Math.max(1, desc.partitions().size());
			try {
				// The replication factor is read from the first partition's replica list, and any
				// failure there falls back to 1.
				replication = Math.max(1, desc.partitions().getFirst().replicas().size());
			} catch (Exception ignored) {
				replication = 1;
			}
		}

		Map<String, String> configs = loadCopyableTopicConfigs(admin, name);
		return new TopicSpec(partitions, replication, configs);
	}

	/**
	 * Returns without changes when the destination exists, so an existing topic's partitions and
	 * configs are not compared with the source. Otherwise the topic is created with the requested
	 * or source partition count, a resolved replication factor and the source configs, and the
	 * call then waits up to 30 seconds for the topic to become visible.
	 */
	private void ensureTopicExists(AdminClient admin, String topic, TopicSpec basedOn, Integer destinationPartitionCount,
			Integer destinationReplicationFactor) {
		String name = requiredTrim(topic, "toTopic");
		if (topicExists(admin, name)) {
			return;
		}
		int sourcePartitions = basedOn == null ? 1 : Math.max(1, basedOn.partitionCount());
		int sourceReplicationFactor = basedOn == null ? 1 : Math.max(1, basedOn.replicationFactor());
		int partitions = destinationPartitionCount == null ? sourcePartitions : destinationPartitionCount;
		int repl = resolveCopyDestinationReplicationFactor(destinationReplicationFactor, sourceReplicationFactor, brokerCount(admin));
		Map<String, String> cfg = basedOn == null ? Map.of() : (basedOn.configs() == null ? Map.of() : basedOn.configs());
		createTopic(admin, name, partitions, repl, cfg);
		waitForTopicToAppear(admin, name, 30_000L);
	}

	/**
	 * An explicit replication factor must be positive and no larger than the broker count when
	 * that count is known. Without one, the source factor is used, capped at the broker count, or
	 * set to 1 when the count is unknown (0). Example: a source factor of 3 on a 1-broker cluster
	 * gives 1.
	 */
	static int resolveCopyDestinationReplicationFactor(Integer requested, int sourceReplicationFactor, int brokerCount) {
		if (requested != null) {
			if (requested <= 0) {
				throw new IllegalArgumentException("destinationReplicationFactor must be > 0");
			}
			if (brokerCount > 0 && requested > brokerCount) {
				throw new IllegalArgumentException("destinationReplicationFactor must be between 1 and " + brokerCount);
			}
			return requested;
		}
		int maxReplicationFactor = brokerCount <= 0 ? 1 : brokerCount;
		return Math.max(1, Math.min(sourceReplicationFactor, maxReplicationFactor));
	}

	/**
	 * Polls every 250 ms until the topic is visible or the deadline passes, with the wait never
	 * shorter than one second. Errors other than unknown-topic propagate right away. An interrupt
	 * restores the thread's flag and returns without a final check. When time runs out, one last
	 * check decides whether to throw.
	 */
	private void waitForTopicToAppear(AdminClient admin, String topic, long timeoutMs) {
		long deadline = System.currentTimeMillis() + Math.max(1000L, timeoutMs);
		while (System.currentTimeMillis() < deadline) {
			try {
				if (topicExists(admin, topic)) {
					return;
				}
			} catch (Exception e) {
				throw e;
			}
			try {
				Thread.sleep(250);
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		if (!topicExists(admin, topic)) {
			throw new IllegalStateException("Failed to create destination topic: " + topic);
		}
	}

	/**
	 * Unlike the per-connection overload, only an unknown-topic error counts as "absent"; other
	 * failures throw IllegalStateException, so callers do not go on to create a topic on a cluster
	 * they cannot reach.
	 */
	private boolean topicExists(AdminClient admin, String topic) {
		try {
			admin.describeTopics(List.of(topic)).allTopicNames().get(10, TimeUnit.SECONDS);
			return true;
		} catch (Exception e) {
			if (isUnknownTopic(e)) {
				return false;
			}
			throw new IllegalStateException("Topic not reachable: " + topic, e);
		}
	}

	/**
	 * Returns the number of nodes the cluster reports within 10 seconds, or 0 on any failure.
	 * Callers treat 0 as unknown and skip upper-bound checks.
	 */
	private int brokerCount(AdminClient admin) {
		try {
			List<Node> nodes = List.copyOf(admin.describeCluster().nodes().get(10, TimeUnit.SECONDS));
			return nodes.size();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Keeps only configs that are writable, not defaults, not sensitive and have a value, which
	 * means the overrides set on the topic. Copying these to a new topic reproduces its custom
	 * settings without pinning broker defaults. A fetch failure throws IllegalStateException.
	 */
	private Map<String, String> loadCopyableTopicConfigs(AdminClient admin, String topic) {
		ConfigResource resource = new ConfigResource(ConfigResource.Type.TOPIC, topic);
		DescribeConfigsResult res = admin.describeConfigs(List.of(resource));
		Map<ConfigResource, Config> raw;
		try {
			raw = res.all().get(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new IllegalStateException("Failed to load source topic configs: " + topic, e);
		}
		Config cfg = raw.get(resource);
		if (cfg == null || cfg.entries() == null || cfg.entries().isEmpty()) {
			return Map.of();
		}
		Map<String, String> out = new HashMap<>();
		for (ConfigEntry ce : cfg.entries()) {
			if (ce == null) {
				continue;
			}
			String key = ce.name();
			if (key == null || key.trim().isEmpty()) {
				continue;
			}
			if (ce.isReadOnly()) {
				continue;
			}
			if (ce.isDefault()) {
				continue;
			}
			if (ce.isSensitive()) {
				continue;
			}
			String v = ce.value();
			if (v == null) {
				continue;
			}
			out.put(key, v);
		}
		return Map.copyOf(out);
	}

	/**
	 * Non-positive counts become 1, config entries with blank keys or null values are dropped and
	 * their keys trimmed, and the call waits up to 10 seconds for the broker to confirm. Any
	 * failure is rethrown as IllegalStateException naming the topic.
	 */
	private void createTopic(AdminClient admin, String name, int partitions, int replicationFactor, Map<String, String> configs) {
		int partCount = partitions <= 0 ? 1 : partitions;
		int repl = replicationFactor <= 0 ? 1 : replicationFactor;
		NewTopic topic = new NewTopic(name.trim(), partCount, (short) repl);
		if (configs != null && !configs.isEmpty()) {
			Map<String, String> sanitized = new HashMap<>();
			for (var e : configs.entrySet()) {
				String k = e.getKey();
				if (k == null || k.trim().isEmpty()) {
					continue;
				}
				String v = e.getValue();
				if (v == null) {
					continue;
				}
				sanitized.put(k.trim(), v);
			}
			if (!sanitized.isEmpty()) {
				topic.configs(sanitized);
			}
		}

		CreateTopicsResult res = admin.createTopics(List.of(topic));
		try {
			res.all().get(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new IllegalStateException("Failed to create destination topic: " + name, e);
		}
	}

	/**
	 * Walks the cause chain because Kafka admin futures report broker errors wrapped inside
	 * ExecutionException, so the unknown-topic error is rarely the top-level exception.
	 */
	private static boolean isUnknownTopic(Throwable t) {
		Throwable cur = t;
		while (cur != null) {
			if (cur instanceof UnknownTopicOrPartitionException) {
				return true;
			}
			cur = cur.getCause();
		}
		return false;
	}

	public void deleteById(String id) {
		taskStore.deleteById(id);
	}

	/**
	 * Replaces the statistics details as a whole instead of merging them. A missing task yields
	 * null and a non-statistics task is returned unchanged; otherwise the result of the store's
	 * upsertIfPresent is returned.
	 */
	public TaskDto updateMessageStatsDetails(String id, MessageStatsTaskDetailsDto details) {
		TaskDto task = taskStore.getById(id);
		if (task == null) {
			return null;
		}
		if (task.messageStats() == null) {
			return task;
		}
		TaskDto next = new TaskDto(task.id(), task.type(), task.state(), task.title(), task.createdAt(), task.startedAt(),
				task.finishedAt(), task.error(), task.copy(), task.export(), task.repartition(), task.playbook(), task.sampleLoader(),
				details);
		return taskStore.upsertIfPresent(next);
	}

	/**
	 * Replaces the per-partition copy progress with a copy of the given list, with null becoming
	 * empty. Endpoints and options carry over unchanged.
	 */
	public TaskDto updateCopyPartitionProgress(String id, List<CopyTopicPartitionProgressDto> progress) {
		TaskDto task = taskStore.getById(id);
		if (task == null) {
			return null;
		}
		if (task.copy() == null) {
			return task;
		}
		CopyTopicTaskDetailsDto nextCopy = new CopyTopicTaskDetailsDto(task.copy().fromConnectionName(), task.copy().fromTopic(),
				task.copy().toConnectionName(), task.copy().toTopic(), task.copy().options(),
				progress == null ? List.of() : List.copyOf(progress));
		TaskDto next = new TaskDto(task.id(), task.type(), task.state(), task.title(), task.createdAt(), task.startedAt(),
				task.finishedAt(), task.error(), nextCopy, task.export(), task.repartition(), task.playbook(),
				task.sampleLoader(), task.messageStats());
		taskStore.upsert(next);
		return next;
	}

	/**
	 * Replaces the three export counters, clamping negative values to zero, and keeps every other
	 * export setting. A missing task yields null, and a task without export details is returned
	 * unchanged.
	 */
	public TaskDto updateExportProgress(String id, long writtenCount, long skippedCount, long consumedCount) {
		TaskDto task = taskStore.getById(id);
		if (task == null) {
			return null;
		}
		if (task.export() == null) {
			return task;
		}
		ExportTaskDetailsDto nextExport = new ExportTaskDetailsDto(task.export().connectionName(), task.export().topic(),
				task.export().outputPath(), task.export().format(),
				task.export().partitions() == null ? List.of() : List.copyOf(task.export().partitions()),
				task.export().offsetFunction(), task.export().fromBeginning(), task.export().maxBufferSize(),
				task.export().maxResults(), task.export().progressEvery(), task.export().startTimestampMs(),
				task.export().endTimestampMs(), task.export().startOffset(), task.export().endOffset(),
				task.export().criteriaPresetId(), task.export().criteriaPresetName(), task.export().filter(),
				task.export().includePartition(), task.export().includeKey(), task.export().includeHeaders(),
				task.export().keyFormat(), task.export().messageFormat(), task.export().keySchemaId(),
				task.export().messageSchemaId(), task.export().kafkaConsumerPollTime(),
				task.export().kafkaMaxPollRecords(), task.export().kafkaConsumerRequestTimeoutMs(),
				task.export().kafkaConsumerDefaultApiTimeoutMs(), task.export().kafkaConsumerFetchMaxWaitMs(),
				Math.max(0L, writtenCount), Math.max(0L, skippedCount), Math.max(0L, consumedCount));
		TaskDto next = new TaskDto(task.id(), task.type(), task.state(), task.title(), task.createdAt(), task.startedAt(),
				task.finishedAt(), task.error(), task.copy(), nextExport, task.repartition(), task.playbook(),
				task.sampleLoader(), task.messageStats());
		taskStore.upsert(next);
		return next;
	}

	/**
	 * Appends one non-blank line to the playbook log and stores the task. Blank or null lines are
	 * not appended but the task is still rewritten. The whole log is copied on each call, so the
	 * cost grows with the log length.
	 */
	public TaskDto appendPlaybookLog(String id, String line) {
		TaskDto task = taskStore.getById(id);
		if (task == null) {
			return null;
		}
		if (task.playbook() == null) {
			return task;
		}

		List<String> current = task.playbook().log() == null ? List.of() : task.playbook().log();
		List<String> nextLog = new ArrayList<>(current);
		if (line != null && !line.isBlank()) {
			nextLog.add(line);
		}

		PlaybookTaskDetailsDto nextPlaybook = new PlaybookTaskDetailsDto(task.playbook().name(), task.playbook().script(),
				task.playbook().sampleMessages(), List.copyOf(nextLog));

		TaskDto next = new TaskDto(task.id(), task.type(), task.state(), task.title(), task.createdAt(), task.startedAt(),
				task.finishedAt(), task.error(), task.copy(), task.export(), task.repartition(), nextPlaybook,
				task.sampleLoader(), task.messageStats());

		taskStore.upsert(next);
		return next;
	}

	/**
	 * The state and error are always replaced, so a null error clears an earlier one. The start
	 * and finish times change only when a non-null value is given; for example, passing only
	 * finishedAt keeps the existing startedAt. The import details are passed explicitly so they
	 * carry over.
	 */
	public TaskDto updateState(String id, TaskState state, String error, Long startedAt, Long finishedAt) {
		TaskDto task = taskStore.getById(id);
		if (task == null) {
			return null;
		}
		TaskDto next = new TaskDto(task.id(), task.type(), state, task.title(), task.createdAt(),
				startedAt == null ? task.startedAt() : startedAt,
				finishedAt == null ? task.finishedAt() : finishedAt, error, task.copy(), task.export(),
				task.repartition(), task.playbook(), task.sampleLoader(),
				task.messageStats(), task.importMessages());
		return taskStore.upsertIfPresent(next);
	}

	/**
	 * Returns null when no preset id is given. Otherwise the preset must exist and carry the tag
	 * "topic:<topic>", where whitespace runs in the topic become '_' and the comparison ignores
	 * case. If the preset has any "connection:" tag, it must also carry the tag for this
	 * connection; presets without connection tags are accepted for any connection.
	 */
	private CriteriaPresetDto requireExportPreset(String connectionName, String topic, String presetIdRaw) {
		String presetId = firstNonBlank(presetIdRaw, null);
		if (presetId == null) {
			return null;
		}
		CriteriaPresetDto preset = criteriaPresetStore.list().stream()
				.filter(Objects::nonNull)
				.filter(p -> Objects.equals(p.id(), presetId))
				.findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Unknown criteriaPresetId: " + presetId));
		String wantedTopicTag = tagValue("topic", topic);
		if (!hasTag(preset.tags(), wantedTopicTag)) {
			throw new IllegalArgumentException("Selected preset does not belong to the current topic");
		}
		List<String> tags = preset.tags() == null ? List.of() : preset.tags();
		boolean hasConnectionScopedTag = tags.stream().anyMatch(t -> startsWithTag(t, "connection:"));
		if (hasConnectionScopedTag) {
			String wantedConnectionTag = tagValue("connection", connectionName);
			if (!hasTag(tags, wantedConnectionTag)) {
				throw new IllegalArgumentException("Selected preset does not belong to the current connection");
			}
		}
		return preset;
	}

	/**
	 * Keeps the first occurrence of each partition in order; for example, [2, 0, 2] gives [2, 0].
	 * Null input gives an empty list, and a null or negative entry throws.
	 */
	private static List<Integer> sanitizePartitions(List<Integer> partitions) {
		List<Integer> out = new ArrayList<>();
		for (Integer partition : partitions == null ? List.<Integer>of() : partitions) {
			if (partition == null || partition < 0) {
				throw new IllegalArgumentException("partitions must contain non-negative integers");
			}
			if (!out.contains(partition)) {
				out.add(partition);
			}
		}
		return List.copyOf(out);
	}

	private static String normalizeExportFormat(String raw) {
		String format = requiredTrim(raw, "format").toLowerCase(Locale.ROOT);
		if (!Objects.equals(format, "json") && !Objects.equals(format, "ndjson") && !Objects.equals(format, "csv")) {
			throw new IllegalArgumentException("Unsupported export format: " + raw);
		}
		return format;
	}

	/**
	 * Builds a "kind:value" tag from a cleaned value, or an empty string when the value is blank;
	 * hasTag never matches an empty string.
	 */
	private static String tagValue(String kind, String raw) {
		String clean = canonicalizeTagValue(raw);
		return clean.isEmpty() ? "" : kind + ":" + clean;
	}

	/**
	 * Trims the value and replaces each run of whitespace with one '_'; for example, "my  orders"
	 * gives "my_orders".
	 */
	private static String canonicalizeTagValue(String raw) {
		return Objects.toString(raw, "").trim().replaceAll("\\s+", "_");
	}

	/**
	 * Matches after trimming and lowercasing both sides. Returns false for an empty wanted tag or
	 * a null tag list.
	 */
	private static boolean hasTag(List<String> tags, String wanted) {
		String normalizedWanted = Objects.toString(wanted, "").trim().toLowerCase(Locale.ROOT);
		if (normalizedWanted.isEmpty()) {
			return false;
		}
		for (String tag : tags == null ? List.<String>of() : tags) {
			if (normalizedWanted.equals(Objects.toString(tag, "").trim().toLowerCase(Locale.ROOT))) {
				return true;
			}
		}
		return false;
	}

	private static boolean startsWithTag(String tag, String prefix) {
		return Objects.toString(tag, "").trim().toLowerCase(Locale.ROOT)
				.startsWith(Objects.toString(prefix, "").trim().toLowerCase(Locale.ROOT));
	}

	/**
	 * Returns the first argument that is not blank, trimmed, or null when both are blank.
	 */
	private static String firstNonBlank(String a, String b) {
		String left = Objects.toString(a, "").trim();
		if (!left.isEmpty()) {
			return left;
		}
		String right = Objects.toString(b, "").trim();
		return right.isEmpty() ? null : right;
	}

	/**
	 * Scans the freshly loaded connection list for the first name that matches ignoring case. When
	 * none matches it throws IllegalArgumentException, which the create methods let through and
	 * playbook validation turns into line errors.
	 */
	private ConnectionDetails connectionByName(String name) {
		return connectionStore.load().stream()
				.filter(Objects::nonNull)
				.filter(c -> c.name() != null && c.name().equalsIgnoreCase(name))
				.findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Unknown connection: " + name));
	}

	/**
	 * Returns the trimmed value, or throws IllegalArgumentException naming the field when the
	 * value is null or blank.
	 */
	private static String requiredTrim(String raw, String field) {
		if (raw == null || raw.trim().isEmpty()) {
			throw new IllegalArgumentException("Missing required field: " + field);
		}
		return raw.trim();
	}
}
