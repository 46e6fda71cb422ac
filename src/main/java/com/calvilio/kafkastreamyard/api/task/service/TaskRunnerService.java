/*
 * Runs background Kafka jobs that are kept in a task store. A scheduler looks for WAITING tasks
 * every two seconds, marks each one RUNNING and hands it to a two-thread worker pool. The pool
 * dispatches on task type to the copy, export, repartition, sample-loader, message-stats,
 * message-import or playbook runner, then records COMPLETED or ERROR. The in-memory running map
 * stops one task from being started twice. Every long loop re-reads its task from the store and
 * stops quietly once the task has been removed, which is how cancellation works. Playbooks are
 * text scripts that are expanded for repeat blocks and run line by line through a command
 * dispatcher, which reuses the shared helpers for topic matching, topic creation, config
 * sanitising, copying and produce-with-retry.
 */
package com.calvilio.kafkastreamyard.api.task.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvilio.kafkastreamyard.api.dto.StartStreamRequest;
import com.calvilio.kafkastreamyard.api.filter.MessageFilterEngine;
import com.calvilio.kafkastreamyard.api.kafka.dto.ConnectionDetails;
import com.calvilio.kafkastreamyard.api.kafka.dto.ProduceMessageRequest;
import com.calvilio.kafkastreamyard.api.kafka.dto.ProduceMessageResponse;
import com.calvilio.kafkastreamyard.api.kafka.service.KafkaProduceService;
import com.calvilio.kafkastreamyard.api.kafka.service.KafkaTopicService;
import com.calvilio.kafkastreamyard.api.kafka.service.SchemaRegistryClient;
import com.calvilio.kafkastreamyard.api.kafka.service.SchemaWireDecoder;
import com.calvilio.kafkastreamyard.api.kafka.service.SchemaWireEncoder;
import com.calvilio.kafkastreamyard.api.kafka.store.KafkaConnectionStore;
import com.calvilio.kafkastreamyard.api.model.StreamHeader;
import com.calvilio.kafkastreamyard.api.model.StreamMessage;
import com.calvilio.kafkastreamyard.api.service.MessageTemplateResolver;
import com.calvilio.kafkastreamyard.api.service.StreamService;
import com.calvilio.kafkastreamyard.api.service.TemplateCountSubstitutor;
import com.calvilio.kafkastreamyard.api.task.dto.CopyTopicPartitionProgressDto;
import com.calvilio.kafkastreamyard.api.task.dto.CopyTopicTaskDetailsDto;
import com.calvilio.kafkastreamyard.api.task.dto.CopyTopicTaskOptionsDto;
import com.calvilio.kafkastreamyard.api.task.dto.ExportTaskDetailsDto;
import com.calvilio.kafkastreamyard.api.task.dto.ImportMessagesTaskDetailsDto;
import com.calvilio.kafkastreamyard.api.task.dto.MessageStatsQuintileDto;
import com.calvilio.kafkastreamyard.api.task.dto.MessageStatsTaskDetailsDto;
import com.calvilio.kafkastreamyard.api.task.dto.PlaybookSampleMessageDto;
import com.calvilio.kafkastreamyard.api.task.dto.RepartitionTaskDetailsDto;
import com.calvilio.kafkastreamyard.api.task.dto.SampleLoaderDelayMode;
import com.calvilio.kafkastreamyard.api.task.dto.SampleLoaderPartitionProgressDto;
import com.calvilio.kafkastreamyard.api.task.dto.SampleLoaderTaskDetailsDto;
import com.calvilio.kafkastreamyard.api.task.dto.TaskDto;
import com.calvilio.kafkastreamyard.api.task.dto.TaskState;
import com.calvilio.kafkastreamyard.api.task.dto.TaskType;
import com.calvilio.kafkastreamyard.api.task.store.TaskStore;
import com.calvilio.kafkastreamyard.api.ws.StreamScanProgress;
import com.calvilio.kafkastreamyard.api.ws.StreamScanSummary;
import com.calvilio.kafkastreamyard.api.ws.StreamWsSink;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.BufferedWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.DescribeConfigsResult;
import org.apache.kafka.clients.admin.NewPartitions;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.errors.RetriableException;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton whose lifecycle hooks own the scheduler and the worker pool. Task runners
 * execute on worker threads and keep their per-run state in locals, so the running map is the only
 * mutable state shared between the scheduler thread and the workers.
 */
@Service
public class TaskRunnerService {
  /**
   * Total number of send attempts per record, counting the first one. Only failures classified as
   * retriable use the later attempts; any other failure ends the send at once.
   */
  private static final int PRODUCE_ATTEMPT_LIMIT = 3;
  /**
   * Base retry backoff, doubled after each failed attempt: 250 ms after attempt 1 and 500 ms after
   * attempt 2, capped by the maximum below.
   */
  private static final long PRODUCE_RETRY_BACKOFF_MS = 250L;
  /**
   * Upper bound on a single retry sleep. It only takes effect when the attempt count grows large
   * enough for the doubling to pass 2000 ms.
   */
  private static final long PRODUCE_RETRY_BACKOFF_MAX_MS = 2_000L;
  /**
   * Message-stats progress is persisted once at least this many new records have been scanned
   * since the last save, or once the time interval below has passed, whichever comes first.
   */
  private static final long MESSAGE_STATS_PROGRESS_RECORD_INTERVAL = 1_000L;
  /**
   * Time half of the message-stats progress throttle. Together with the record interval, it allows
   * at most one progress write per second during a steady scan.
   */
  private static final long MESSAGE_STATS_PROGRESS_TIME_INTERVAL_MS = 1_000L;

  /**
   * Source of truth for tasks. Every runner treats a null getById result as cancellation and stops
   * without raising an error.
   */
  private final TaskStore taskStore;
  /**
   * Writes state transitions, per-type progress and playbook log lines back to a task, keyed by
   * the task id.
   */
  private final TaskService taskService;
  private final KafkaConnectionStore connectionStore;
  /**
   * Builds admin clients and base producer and consumer properties for a connection, and supplies
   * the timeout used when waiting on each producer send.
   */
  private final TaskKafkaClientFactory kafkaClientFactory;
  private final KafkaTopicService topicService;
  private final MessageFilterEngine filterEngine;
  private final MessageTemplateResolver templateResolver;
  private final SchemaRegistryClient schemaRegistryClient;
  private final StreamService streamService;
  private final ObjectMapper objectMapper;
  /**
   * Null when the shorter constructor is used. Only import-messages tasks use it, and they fail
   * immediately without it instead of running.
   */
  private final KafkaProduceService produceService;

  /**
   * Created in start. tick and every runner depend on the pools existing, so nothing here runs
   * before the container has invoked the PostConstruct hook.
   */
  private ScheduledExecutorService scheduler;
  /**
   * Fixed at two threads. Tasks submitted beyond that wait in the pool's queue while already
   * marked RUNNING in the store, so the next tick's WAITING filter will not pick them up again.
   */
  private ExecutorService workerPool;
  /**
   * Ids of tasks handed to the worker pool and not yet finished. putIfAbsent is the claim that
   * keeps the same task from being submitted twice, and finally releases it. Only the keys matter;
   * values are always true.
   */
  private final Map<String, Boolean> running = new ConcurrentHashMap<>();

  /**
   * Passes a null produce service to the main constructor. Every task type except import-messages
   * works normally; import-messages tasks end in ERROR because the runner checks for a missing
   * service before producing.
   */
  public TaskRunnerService(
      TaskStore taskStore,
      TaskService taskService,
      KafkaConnectionStore connectionStore,
      TaskKafkaClientFactory kafkaClientFactory,
      KafkaTopicService topicService,
      MessageFilterEngine filterEngine,
      MessageTemplateResolver templateResolver,
      SchemaRegistryClient schemaRegistryClient,
      StreamService streamService,
      ObjectMapper objectMapper
  ) {
    this(taskStore, taskService, connectionStore, kafkaClientFactory, topicService, filterEngine,
        templateResolver, schemaRegistryClient, streamService, objectMapper, null);
  }

  /**
   * Marked for injection because two public constructors exist. The container uses this one and
   * supplies the produce service.
   */
  @Autowired
  public TaskRunnerService(
      TaskStore taskStore,
      TaskService taskService,
      KafkaConnectionStore connectionStore,
      TaskKafkaClientFactory kafkaClientFactory,
      KafkaTopicService topicService,
      MessageFilterEngine filterEngine,
      MessageTemplateResolver templateResolver,
      SchemaRegistryClient schemaRegistryClient,
      StreamService streamService,
      ObjectMapper objectMapper,
      KafkaProduceService produceService
  ) {
    this.taskStore = taskStore;
    this.taskService = taskService;
    this.connectionStore = connectionStore;
    this.kafkaClientFactory = kafkaClientFactory;
    this.topicService = topicService;
    this.filterEngine = filterEngine;
    this.templateResolver = templateResolver;
    this.schemaRegistryClient = schemaRegistryClient;
    this.streamService = streamService;
    this.objectMapper = objectMapper;
    this.produceService = produceService;
  }

  /**
   * Runs once after injection. The first tick fires two seconds after startup and later ticks
   * follow every two seconds on the single scheduler thread, so ticks never overlap each other.
   */
  @PostConstruct
  public void start() {
    scheduler = Executors.newSingleThreadScheduledExecutor();
    workerPool = Executors.newFixedThreadPool(2);
    // scheduleAtFixedRate stops all later runs if one execution throws, so the body catches
    // RuntimeException around tick.
    scheduler.scheduleAtFixedRate(() -> {
      try {
        tick();
      } catch (RuntimeException ignored) {
        // Keep the schedule alive; the next tick retries.
      }
    }, 2, 2, TimeUnit.SECONDS);
  }

  /**
   * shutdownNow interrupts the workers. A runner that catches the interrupt in a sleep restores
   * the flag and returns normally, and the tick wrapper then records that task as COMPLETED.
   */
  @PreDestroy
  public void stop() {
    if (scheduler != null) {
      scheduler.shutdownNow();
    }
    if (workerPool != null) {
      workerPool.shutdownNow();
    }
  }

  /**
   * Grows a topic from fromPartitionCount to toPartitionCount with explicit replica placement for
   * each new partition. It then polls metadata until each new partition reports the requested
   * replicas and enough in-sync replicas.
   */
  private void runRepartitionTask(String taskId) {
    TaskDto t = taskStore.getById(taskId);
    if (t == null) {
      return;
    }
    RepartitionTaskDetailsDto rep = t.repartition();
    if (rep == null) {
      throw new IllegalStateException("Missing repartition task details");
    }
    // Null names become empty strings, so the checks below report a clear missing-field message
    // instead of failing later on a null lookup.
    String connName = Objects.toString(rep.connectionName(), "").trim();
    String topic = Objects.toString(rep.topic(), "").trim();
    if (connName.isEmpty()) throw new IllegalArgumentException("Missing required field: connectionName");
    if (topic.isEmpty()) throw new IllegalArgumentException("Missing required field: topic");

    // Negative counts are clamped to zero so they fail the > 0 checks below with the same message
    // that zero would give.
    int fromParts = Math.max(0, rep.fromPartitionCount());
    int toParts = Math.max(0, rep.toPartitionCount());
    int rf = Math.max(0, rep.replicationFactor());

    if (fromParts <= 0) throw new IllegalArgumentException("fromPartitionCount must be > 0");
    if (toParts <= fromParts) throw new IllegalArgumentException("toPartitionCount must be > fromPartitionCount");
    if (rf <= 0) throw new IllegalArgumentException("replicationFactor must be > 0");

    // Assignments are keyed by the index of each new partition. Every index from fromParts up to
    // toParts-1 needs a list of broker ids; for example, growing 3 -> 5 with rf 2 needs keys 3 and
    // 4, each with two distinct ids.
    Map<Integer, List<Integer>> assignments = rep.assignments() == null ? Map.of() : rep.assignments();
    for (int p = fromParts; p < toParts; p++) {
      List<Integer> replicas = assignments.get(p);
      if (replicas == null || replicas.isEmpty()) {
        throw new IllegalArgumentException("Missing assignment for new partition " + p);
      }
      // Distinct broker ids are counted, so the rule checked is that each new partition names
      // exactly rf different brokers.
      Set<Integer> uniq = new HashSet<>(replicas);
      if (uniq.size() != rf) {
        throw new IllegalArgumentException("Partition " + p + " must have exactly " + rf + " replica broker ids");
      }
    }

    // The connection is resolved only after all input checks pass, so a malformed request fails
    // before any cluster call is made.
    ConnectionDetails c = connectionByName(connName);
    try (AdminClient admin = kafkaClientFactory.createAdminClient(c)) {
      // Ensure topic currently has fromParts partitions.
      TopicDescription before;
      try {
        Map<String, TopicDescription> desc = admin.describeTopics(List.of(topic)).allTopicNames().get(10, TimeUnit.SECONDS);
        before = desc.get(topic);
      } catch (Exception e) {
        throw new IllegalStateException("Failed to load topic: " + topic, e);
      }
      // The live partition count is checked again in case the topic changed after the task was
      // created. increaseTo takes an absolute target and the assignment list is applied from the
      // current count, so a stale fromParts would shift every placement.
      int cur = before == null || before.partitions() == null ? 0 : before.partitions().size();
      if (cur != fromParts) {
        throw new IllegalStateException("Topic partition count changed; expected " + fromParts + " but found " + cur);
      }

      // Built in ascending partition order because Kafka applies the list positionally: the first
      // entry goes to partition fromParts, the next to fromParts+1, and so on.
      List<List<Integer>> newAssignments = new ArrayList<>();
      for (int p = fromParts; p < toParts; p++) {
        newAssignments.add(List.copyOf(assignments.get(p)));
      }

      // Creation is a single admin request covering all new partitions. A rejection, such as an
      // unknown broker id, fails the task here, wrapped with the topic name.
      try {
        admin.createPartitions(Map.of(topic, NewPartitions.increaseTo(toParts, newAssignments))).all()
            .get(30, TimeUnit.SECONDS);
      } catch (Exception e) {
        throw new IllegalStateException("Failed to create partitions for topic: " + topic, e);
      }

      // Wait for partition count and replica assignment to be visible.
      long deadline = System.currentTimeMillis() + 5 * 60 * 1000;
      // The deadline is five minutes from now. Each pass describes the topic again, and the loop
      // sleeps one second between passes until the metadata matches.
      while (System.currentTimeMillis() < deadline) {
        // A task removed while waiting ends the loop without an error, even though the partitions
        // may already exist.
        if (taskStore.getById(taskId) == null) return;
        TopicDescription after;
        try {
          Map<String, TopicDescription> desc = admin.describeTopics(List.of(topic)).allTopicNames().get(10, TimeUnit.SECONDS);
          after = desc.get(topic);
        } catch (Exception e) {
          // A failed or timed-out describe is treated as not ready yet, so a transient admin error
          // is retried on the next pass instead of failing the task.
          after = null;
        }
        int count = after == null || after.partitions() == null ? 0 : after.partitions().size();
        // Ready means every new partition exists, its replica set equals the requested set
        // regardless of order, and its in-sync replica count has reached rf. Any partition short
        // of this sends the loop back to sleep.
        if (count >= toParts && after != null && after.partitions() != null) {
          boolean ok = true;
          for (int p = fromParts; p < toParts; p++) {
            if (p < 0 || p >= after.partitions().size()) { ok = false; break; }
            List<Integer> wantReplicas = assignments.get(p);
            Set<Integer> want = wantReplicas == null ? Set.of() : new HashSet<>(wantReplicas);
            Set<Integer> got = new HashSet<>();
            try {
              for (org.apache.kafka.common.Node n : after.partitions().get(p).replicas()) {
                got.add(n.id());
              }
            } catch (Exception e) {
              ok = false;
              break;
            }
            if (!got.equals(want)) { ok = false; break; }
            try {
              int isr = after.partitions().get(p).isr() == null ? 0 : after.partitions().get(p).isr().size();
              if (isr < rf) { ok = false; break; }
            } catch (Exception e) {
              ok = false;
              break;
            }
          }
          if (ok) {
            return;
          }
        }
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          // The interrupt flag is restored and the method returns normally, so tick marks the task
          // COMPLETED rather than ERROR.
          Thread.currentThread().interrupt();
          return;
        }
      }

      // Reached only when five minutes pass without every new partition meeting the ready
      // condition.
      throw new IllegalStateException("Timed out waiting for repartition to complete: " + topic);
    }
  }

  /**
   * Creates one exactly named topic for the create-topic playbook command. If the topic already
   * exists, a warning is logged and the step is skipped, so re-running a playbook does not fail on
   * topics it made earlier.
   */
  private void createTopic(String taskId, String connName, String topicName, CreateTopicOptions opts) {
    String effectiveConnName = requiredTrim(connName, "connection");
    String dest = requiredTrim(topicName, "topicName");
    if (opts == null) throw new IllegalArgumentException("Missing required field: options");

    ConnectionDetails c = connectionByName(effectiveConnName);
    try (AdminClient admin = kafkaClientFactory.createAdminClient(c)) {
      if (topicExists(admin, dest)) {
        taskService.appendPlaybookLog(taskId, "WARN: Topic already exists: " + effectiveConnName + ":" + dest + " skipping");
        return;
      }

      // Missing or non-positive partition and replication values fall back to 1. The parser
      // already rejects them, so this mainly covers direct callers.
      int partitions = opts.partitions() == null ? 1 : Math.max(1, opts.partitions());
      int reqRf = opts.replicationFactor() == null ? 1 : Math.max(1, opts.replicationFactor());
      // The requested replication factor is capped at the broker count. If the cluster cannot be
      // described, brokerCount returns 0 and the cap becomes 1. For example, rf 3 on a two-broker
      // cluster becomes 2 and the change is logged.
      int brokers = brokerCount(admin);
      int maxRf = brokers <= 0 ? 1 : brokers;
      int rf = Math.max(1, Math.min(reqRf, maxRf));
      if (reqRf != rf) {
        taskService.appendPlaybookLog(
            taskId,
            "Adjusted replication factor for " + dest + " on " + effectiveConnName + ": " + reqRf + " -> " + rf + " (brokers=" + maxRf + ")"
        );
      }
      // Configs are sanitised against the final rf, so a min.insync.replicas above it is lowered
      // instead of leaving a topic that rejects writes with acks=all.
      Map<String, String> safeConfigs =
          sanitizeConfigsForDestination(taskId, effectiveConnName, dest, rf, opts.configs(), "create");
      topicService.createTopic(admin, dest, partitions, rf, safeConfigs);
      // Admin creation completes asynchronously across brokers. Waiting up to 30 s for describe to
      // succeed lets the next playbook command use the topic right away.
      waitForTopicToAppear(admin, dest, 30_000);
      taskService.appendPlaybookLog(taskId, "Created: " + effectiveConnName + ":" + dest);
    }
  }

  /**
   * Accepts a bare connection name or the form conn:anything and returns only the part before the
   * first colon, so copy targets can be written like sources. A token such as ':x' with an empty
   * connection part is rejected.
   */
  private static String parseDestConnName(String token) {
    String t = requiredTrim(token, "destConn");
    int idx = t.indexOf(':');
    if (idx < 0) return t;
    String before = t.substring(0, idx).trim();
    if (before.isEmpty()) {
      throw new IllegalArgumentException("Missing required field: destConn");
    }
    return before;
  }

  /**
   * Parses slow-copy delays written as digits followed by ms or s, case-insensitive. For example,
   * '5s' gives 5000 and '250MS' gives 250; '1.5s' and '5m' fail the pattern and raise the usage
   * message.
   */
  private static long parseDelayToMillis(String token) {
    String t = requiredTrim(token, "maxDelay");
    Pattern p = Pattern.compile("^(\\d+)(ms|s)$", Pattern.CASE_INSENSITIVE);
    Matcher m = p.matcher(t);
    if (!m.matches()) {
      throw new IllegalArgumentException("Invalid maxDelay: " + t + " (expected e.g. 5s or 250ms)");
    }
    long n;
    // The pattern admits only digits, so parsing can fail only when the number is too large for a
    // long.
    try {
      n = Long.parseLong(m.group(1));
    } catch (Exception e) {
      throw new IllegalArgumentException("Invalid maxDelay: " + t);
    }
    String u = m.group(2).toLowerCase();
    // Lowercasing makes the unit comparison case-insensitive, matching the case-insensitive
    // pattern above. The seconds branch multiplies by 1000.
    if (Objects.equals(u, "ms")) return Math.max(0L, n);
    if (Objects.equals(u, "s")) return Math.max(0L, n) * 1000L;
    throw new IllegalArgumentException("Invalid maxDelay: " + t);
  }

  /**
   * Applies one literal config map to every topic on a connection that matches the pattern. When a
   * replication factor was requested it reassigns replicas first, then sanitises the configs
   * against the resulting rf so min.insync.replicas fits it.
   */
  private void updateConfigsFixed(String taskId, ConnectionTopicPattern tgt, Map<String, String> configs, Integer desiredRf) {
    ConnectionDetails c = connectionByName(tgt.connectionName());
    try (AdminClient admin = kafkaClientFactory.createAdminClient(c)) {
      List<String> topics = matchTopics(admin, tgt.topicPattern());
      if (topics.isEmpty()) {
        taskService.appendPlaybookLog(taskId, "No matching topics");
        return;
      }
      for (String topic : topics) {
        // Cancellation is checked between topics, so an update already sent to a topic is never
        // half-applied.
        if (taskStore.getById(taskId) == null) return;
        // The matched names came from a listing made moments earlier. A topic deleted in between
        // fails the whole command instead of being skipped quietly.
        if (!topicExists(admin, topic)) {
          throw new IllegalStateException("Missing topic: " + tgt.connectionName() + ":" + topic);
        }
        // Without a requested rf, the replica count of the first partition serves as the bound
        // when clamping min.insync.replicas.
        int effectiveRf = topicReplicationFactor(admin, topic);
        if (desiredRf != null) {
          effectiveRf = applyReplicationFactor(taskId, tgt.connectionName(), admin, topic, desiredRf);
        }
        Map<String, String> safeConfigs =
            sanitizeConfigsForDestination(taskId, tgt.connectionName(), topic, effectiveRf, configs, "apply");
        topicService.applyTopicConfigs(admin, topic, safeConfigs);
        taskService.appendPlaybookLog(taskId, "Updated configs: " + topic);
      }
    }
  }

  /**
   * Claims and launches every WAITING task of a runnable type, oldest first by creation time. It
   * runs only on the single scheduler thread, so its claim and state update for each task never
   * interleave with another tick.
   */
  private void tick() {
    // The store is reloaded on every tick, so tasks added or reset to WAITING since the last tick
    // are seen without any notification.
    List<TaskDto> tasks = taskStore.load();
    List<TaskDto> waitingTasks = tasks.stream()
        .filter(Objects::nonNull)
        .filter(t -> t.type() == TaskType.COPY_TASK
            || t.type() == TaskType.EXPORT_TASK
            || t.type() == TaskType.REPARTITION_TASK
            || t.type() == TaskType.PLAYBOOK_TASK
            || t.type() == TaskType.SAMPLE_LOADER_TASK
            || t.type() == TaskType.MESSAGE_STATS_TASK
            || t.type() == TaskType.IMPORT_MESSAGES_TASK)
        .filter(t -> t.state() == TaskState.WAITING)
        .sorted(Comparator.comparingLong(TaskDto::createdAt))
        .toList();
    for (TaskDto t : waitingTasks) {
      if (t == null) continue;
      // putIfAbsent returns non-null while a worker still holds this id, for example a task whose
      // run has not yet released its claim. Such a task is skipped until its worker clears the
      // entry in finally.
      if (running.putIfAbsent(t.id(), true) != null) continue;
      long now = System.currentTimeMillis();
      try {
        // The task is marked RUNNING with a start time before it is submitted, so the WAITING
        // filter on the next tick no longer selects it even if it is still queued.
        taskService.updateState(t.id(), TaskState.RUNNING, null, now, null);
      } catch (RuntimeException e) {
        // If the state write fails, the claim is released so a later tick can retry. The exception
        // then escapes to the schedule wrapper, which also skips the remaining tasks of this tick.
        running.remove(t.id());
        throw e;
      }
      // The lambda captures the loaded task only for its id and type. Each runner re-reads the
      // task from the store, so details edited before the run starts are the ones used.
      workerPool.submit(() -> {
        try {
          // Types are tested in order, and any type not matched earlier reaches the message-stats
          // runner. That dispatch is correct only because the filter above admits exactly these
          // seven types.
          if (t.type() == TaskType.PLAYBOOK_TASK) {
            runPlaybookTask(t.id());
          } else if (t.type() == TaskType.COPY_TASK) {
            runCopyTask(t.id());
          } else if (t.type() == TaskType.EXPORT_TASK) {
            runExportTask(t.id());
          } else if (t.type() == TaskType.REPARTITION_TASK) {
            runRepartitionTask(t.id());
          } else if (t.type() == TaskType.SAMPLE_LOADER_TASK) {
            runSampleLoaderTask(t.id());
          } else if (t.type() == TaskType.IMPORT_MESSAGES_TASK) {
            runImportMessagesTask(t.id());
          } else {
            runMessageStatsTask(t.id());
          }
          // Also reached when a runner returned early because its task was removed or its thread
          // was interrupted. Those runs are recorded as COMPLETED too.
          taskService.updateState(t.id(), TaskState.COMPLETED, null, null, System.currentTimeMillis());
        } catch (Exception e) {
          // The stored error text is the class-and-message chain built by summarizeException,
          // falling back to the bare message and then to a fixed text if both are blank.
          String msg = summarizeException(e);
          if (msg == null || msg.isBlank()) msg = e.getMessage() == null ? "Task failed" : e.getMessage();
          taskService.updateState(t.id(), TaskState.ERROR, msg, null, System.currentTimeMillis());
        } finally {
          // Released in finally whatever the outcome, so a task that is later put back into
          // WAITING can be claimed again.
          running.remove(t.id());
        }
      });
    }
  }

  /**
   * Reads every record of a topic from each partition's beginning offset to the end offset
   * captured at start, feeding raw key and value bytes to MessageStatsCalculator. It persists
   * throttled progress and then a final size summary. Records produced after the scan begins are
   * not counted.
   */
  void runMessageStatsTask(String taskId) {
    TaskDto task = taskStore.getById(taskId);
    if (task == null) {
      return;
    }
    MessageStatsTaskDetailsDto details = task.messageStats();
    if (details == null) {
      throw new IllegalStateException("Missing message stats task details");
    }
    String connName = requiredTrim(details.connectionName(), "connectionName");
    String topic = requiredTrim(details.topic(), "topic");
    // The quintile sample size is clamped to 1,000..100,000. For example, 0 becomes 1000 and
    // 250000 becomes 100000; the clamped value is also what gets stored back.
    int sampleSize = Math.max(1_000, Math.min(100_000, details.quintileSampleSize()));
    ConnectionDetails conn = connectionByName(connName);

    Properties props = kafkaClientFactory.consumerProps(conn);
    // Byte-array deserializers let the calculator measure raw sizes whatever encoding or schema
    // framing the records use.
    props.put("key.deserializer", ByteArrayDeserializer.class.getName());
    props.put("value.deserializer", ByteArrayDeserializer.class.getName());
    props.put("enable.auto.commit", "false");
    props.put("auto.offset.reset", "earliest");
    // A random unique group id with auto-commit off means no offsets are stored and no existing
    // consumer group is affected by the scan.
    props.put("group.id", "message-stats-" + taskId + "-" + java.util.UUID.randomUUID());

    MessageStatsCalculator calculator = new MessageStatsCalculator(sampleSize);
    try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(props)) {
      // partitionsFor returns null or empty for a topic that does not exist or has no partitions,
      // and the task fails with the topic name.
      List<PartitionInfo> partitions = consumer.partitionsFor(topic);
      if (partitions == null || partitions.isEmpty()) {
        throw new IllegalStateException("Topic has no partitions: " + topic);
      }
      List<TopicPartition> topicPartitions = partitions.stream()
          .map(p -> new TopicPartition(topic, p.partition()))
          .sorted(Comparator.comparingInt(TopicPartition::partition))
          .toList();
      // assign is used instead of subscribe, so the consumer has fixed partitions with no group
      // rebalancing, which seek and pause need.
      consumer.assign(topicPartitions);
      Map<TopicPartition, Long> beginningOffsets = consumer.beginningOffsets(topicPartitions);
      Map<TopicPartition, Long> endOffsets = consumer.endOffsets(topicPartitions);
      long totalRecords = 0L;
      Set<TopicPartition> remaining = new HashSet<>();
      List<TopicPartition> toPause = new ArrayList<>();
      // Each partition is positioned at its beginning offset. totalRecords sums end minus begin;
      // for example, partitions [0,100) and [50,50) give 100. Empty partitions go straight to the
      // pause list.
      for (TopicPartition tp : topicPartitions) {
        long begin = beginningOffsets.getOrDefault(tp, 0L);
        long end = endOffsets.getOrDefault(tp, begin);
        totalRecords += Math.max(0L, end - begin);
        consumer.seek(tp, begin);
        if (begin < end) {
          remaining.add(tp);
        } else {
          toPause.add(tp);
        }
      }
      // Pausing the empty partitions keeps poll from fetching them at all, so records produced to
      // them later are not seen.
      if (!toPause.isEmpty()) {
        consumer.pause(toPause);
      }

      // An initial write with zero scanned records lets a viewer see the total before the first
      // poll returns.
      taskService.updateMessageStatsDetails(taskId, messageStatsProgress(details, sampleSize, 0L, totalRecords));

      long persistedCount = 0L;
      long persistedAt = System.currentTimeMillis();
      // The loop ends only when every partition's position has reached its captured end offset.
      // remaining shrinks as partitions finish.
      while (!remaining.isEmpty()) {
        // Cancellation is checked both before and after the blocking poll, so a removal during the
        // up to 500 ms wait is noticed right away.
        if (taskStore.getById(taskId) == null) {
          return;
        }
        ConsumerRecords<byte[], byte[]> records = consumer.poll(Duration.ofMillis(500));
        if (taskStore.getById(taskId) == null) {
          return;
        }
        for (ConsumerRecord<byte[], byte[]> record : records) {
          // Records at or past the captured end arrived after the scan began. Skipping them keeps
          // the scanned count consistent with totalRecords.
          Long endOffset = endOffsets.get(new TopicPartition(record.topic(), record.partition()));
          if (endOffset != null && record.offset() < endOffset) {
            calculator.add(record.key(), record.value());
          }
        }
        toPause.clear();
        // Partitions whose position has reached the end are paused and dropped from remaining, so
        // later polls fetch only from unfinished partitions.
        for (TopicPartition tp : remaining) {
          long target = endOffsets.getOrDefault(tp, 0L);
          if (consumer.position(tp) >= target) {
            toPause.add(tp);
          }
        }
        if (!toPause.isEmpty()) {
          consumer.pause(toPause);
          remaining.removeAll(toPause);
        }
        long scannedCount = calculator.scannedCount();
        long progressAt = System.currentTimeMillis();
        // Progress is throttled to one write per 1,000 newly scanned records or per second since
        // the last write.
        if (scannedCount - persistedCount >= MESSAGE_STATS_PROGRESS_RECORD_INTERVAL
            || progressAt - persistedAt >= MESSAGE_STATS_PROGRESS_TIME_INTERVAL_MS) {
          taskService.updateMessageStatsDetails(taskId, messageStatsProgress(details, sampleSize, scannedCount, totalRecords));
          persistedCount = scannedCount;
          persistedAt = progressAt;
        }
      }

      // Checked again after the loop so that a task removed during the last poll does not get a
      // final summary written.
      if (taskStore.getById(taskId) == null) {
        return;
      }
      MessageStatsCalculator.Result result = calculator.result();
      List<MessageStatsQuintileDto> quintiles = result.quintiles().stream()
          .map(q -> new MessageStatsQuintileDto(
              q.index(),
              q.label(),
              q.sampleCount(),
              q.minBytes(),
              q.maxBytes(),
              q.averageBytes()
          ))
          .toList();
      // Final details carry the clamped sample size and the calculator's results. scannedCount can
      // be below totalRecords when offsets in the range hold no record, for example after
      // compaction.
      MessageStatsTaskDetailsDto next = new MessageStatsTaskDetailsDto(
          details.connectionName(),
          details.topic(),
          sampleSize,
          result.scannedCount(),
          totalRecords,
          result.keyedRecordCount(),
          result.totalValueBytes(),
          result.averageValueBytes(),
          result.minValueBytes(),
          result.maxValueBytes(),
          result.totalKeyBytes(),
          result.averageKeyBytes(),
          result.minKeyBytes(),
          result.maxKeyBytes(),
          quintiles
      );
      taskService.updateMessageStatsDetails(taskId, next);
    }
  }

  /**
   * Copies the request's size fields unchanged and swaps in the current scanned and total counts.
   * Intermediate updates therefore only advance the counters, and the size fields keep whatever
   * the stored details had.
   */
  private static MessageStatsTaskDetailsDto messageStatsProgress(
      MessageStatsTaskDetailsDto details,
      int sampleSize,
      long scannedCount,
      long totalRecordCount
  ) {
    return new MessageStatsTaskDetailsDto(
        details.connectionName(),
        details.topic(),
        sampleSize,
        scannedCount,
        totalRecordCount,
        details.keyedRecordCount(),
        details.totalValueBytes(),
        details.averageValueBytes(),
        details.minValueBytes(),
        details.maxValueBytes(),
        details.totalKeyBytes(),
        details.averageKeyBytes(),
        details.minKeyBytes(),
        details.maxKeyBytes(),
        details.quintiles() == null ? List.of() : details.quintiles()
    );
  }

  /**
   * Produces a stored list of messages in batches through KafkaProduceService. It resumes after
   * the stored writtenCount, so a task that runs again does not resend messages already recorded
   * as written.
   */
  private void runImportMessagesTask(String taskId) {
    TaskDto t = taskStore.getById(taskId);
    if (t == null) return;
    ImportMessagesTaskDetailsDto details = t.importMessages();
    if (details == null) {
      throw new IllegalStateException("Missing import messages task details");
    }
    if (produceService == null) {
      throw new IllegalStateException("Import messages producer is unavailable");
    }
    // An empty connection name reaches connectionByName, which matches no entry and fails with an
    // unknown-connection message.
    ConnectionDetails connection = connectionByName(Objects.toString(details.connectionName(), "").trim());
    String topic = Objects.toString(details.topic(), "").trim();
    if (topic.isEmpty()) {
      throw new IllegalArgumentException("Missing required field: topic");
    }
    List<ProduceMessageRequest> messages = details.messages() == null ? List.of() : details.messages();
    if (messages.isEmpty()) {
      throw new IllegalArgumentException("Import task has no messages");
    }
    // Batch size defaults to 100 and is clamped to 1..500.
    int batchSize = Math.max(1, Math.min(500, details.batchSize() == null ? 100 : details.batchSize()));
    // A negative stored count is treated as zero, so a bad value restarts the import from the
    // first message.
    long writtenCount = Math.max(0, Objects.requireNonNullElse(details.writtenCount(), 0L));
    Map<Integer, Long> partitionCounts = new HashMap<>();
    // Per-partition counts saved by an earlier run are reloaded and merged, so totals keep growing
    // across restarts instead of starting over.
    for (SampleLoaderPartitionProgressDto partition : Objects.requireNonNullElse(details.partitions(), List.<SampleLoaderPartitionProgressDto>of())) {
      partitionCounts.merge(partition.partition(), Math.max(0, partition.writtenCount()), Long::sum);
    }
    // toIntExact throws if the stored count is beyond int range, and min keeps the start index
    // inside the list. For example, a stored 250 with 200 messages gives index 200, and nothing is
    // sent.
    int index = Math.min(messages.size(), Math.toIntExact(writtenCount));

    while (index < messages.size()) {
      if (taskStore.getById(taskId) == null) {
        return;
      }
      int end = Math.min(messages.size(), index + batchSize);
      List<ProduceMessageRequest> batch = messages.subList(index, end);
      // The service produces the whole batch and returns one response per record. Each response
      // adds one to its partition's count, and progress is saved after every batch.
      List<ProduceMessageResponse> responses = produceService.produceBatch(connection, topic, batch);
      for (ProduceMessageResponse response : responses) {
        partitionCounts.merge(response.partition(), 1L, Long::sum);
      }
      // writtenCount becomes the end of the batch just sent, which is also the resume point if
      // this task is started again later.
      writtenCount = end;
      taskService.updateImportMessagesProgress(taskId, writtenCount, toSampleLoaderPartitionProgress(partitionCounts));
      index = end;
    }
  }

  /**
   * Generates records from a key, value and header template and writes them in bursts with delays
   * between bursts. It runs for a fixed count, until the task is removed (quantity -1), or once
   * per driver row when driver rows are given.
   */
  private void runSampleLoaderTask(String taskId) {
    TaskDto t = taskStore.getById(taskId);
    if (t == null) return;
    SampleLoaderTaskDetailsDto sl = t.sampleLoader();
    if (sl == null) {
      throw new IllegalStateException("Missing sample loader task details");
    }
    String connName = Objects.toString(sl.connectionName(), "").trim();
    String topic = Objects.toString(sl.topic(), "").trim();
    if (connName.isEmpty()) throw new IllegalArgumentException("Missing required field: connectionName");
    if (topic.isEmpty()) throw new IllegalArgumentException("Missing required field: topic");

    Integer qtyRaw = sl.quantity();
    // A null quantity becomes 0 and is rejected. -1 is the only value that means run until
    // stopped.
    int quantity = qtyRaw == null ? 0 : qtyRaw;
    boolean runUntilStopped = quantity == -1;
    if (quantity <= 0 && !runUntilStopped) throw new IllegalArgumentException("quantity must be > 0 or -1 for until stopped");

    ConnectionDetails conn = connectionByName(connName);
    // Delay mode defaults to FIXED when the request leaves it out.
    SampleLoaderDelayMode delayMode = sl.delayMode() == null
        ? SampleLoaderDelayMode.FIXED
        : sl.delayMode();
    // Negative delays are clamped to 0. The random range is validated only in RANDOM mode, so a
    // reversed range in FIXED mode is ignored.
    long fixedDelayMs = sl.fixedDelayMs() == null ? 0 : Math.max(0, sl.fixedDelayMs());
    long randomMinDelayMs = sl.randomMinDelayMs() == null ? 0 : Math.max(0, sl.randomMinDelayMs());
    long randomMaxDelayMs = sl.randomMaxDelayMs() == null ? 0 : Math.max(0, sl.randomMaxDelayMs());
    if (delayMode == SampleLoaderDelayMode.RANDOM && randomMaxDelayMs < randomMinDelayMs) {
      throw new IllegalArgumentException("randomMaxDelayMs must be >= randomMinDelayMs");
    }
    // maxBurstCount defaults to minBurstCount, giving a constant burst size. For example, min 2
    // with max unset sends exactly two records per burst.
    int minBurstCount = sl.minBurstCount() == null ? 1 : sl.minBurstCount();
    int maxBurstCount = sl.maxBurstCount() == null ? minBurstCount : sl.maxBurstCount();
    if (minBurstCount <= 0) throw new IllegalArgumentException("minBurstCount must be > 0");
    if (maxBurstCount <= 0) throw new IllegalArgumentException("maxBurstCount must be > 0");
    if (maxBurstCount < minBurstCount) throw new IllegalArgumentException("maxBurstCount must be >= minBurstCount");

    Map<String, String> baseHeaders = sl.headers() == null ? Map.of() : sl.headers();
    // A blank key template sends a null key, while only a null value template sends a null value.
    // An empty value string is kept and sent as an empty value.
    boolean keyIsNull = sl.key() == null || sl.key().isBlank();
    boolean valueIsNull = sl.value() == null;
    String keyText = keyIsNull ? "" : sl.key();
    String valueText = Objects.toString(sl.value(), "");

    // The task's partition calculator wins, and the connection's setting is used only when the
    // task leaves it blank.
    String partitioner = Objects.toString(sl.partitionCalculator(), "").trim();
    if (partitioner.isEmpty()) {
      partitioner = Objects.toString(conn.partitionCalculator(), "").trim();
    }
    // Only 'manual' and 'modulus' or 'partitionmodulus' make this code choose the partition. Any
    // other value leaves the choice to the producer's partitioner.
    String p = partitioner.toLowerCase();
    boolean manual = p.equals("manual");
    boolean modulus = p.equals("modulus") || p.equals("partitionmodulus");
    Integer manualPartition = sl.partition();
    Integer partitionCount = null;
    // The partition count is loaded only when this code picks partitions itself, so the other
    // modes make no admin call here.
    if (manual || modulus) {
      // Load partition count and validate ranges.
      try (AdminClient admin = kafkaClientFactory.createAdminClient(conn)) {
        TopicDescription desc;
        try {
          Map<String, TopicDescription> one =
              admin.describeTopics(List.of(topic)).allTopicNames().get(10, TimeUnit.SECONDS);
          desc = one.get(topic);
        } catch (Exception e) {
          throw new IllegalStateException("Failed to load topic: " + topic, e);
        }
        int pc = desc == null || desc.partitions() == null ? 0 : desc.partitions().size();
        if (pc <= 0) throw new IllegalStateException("Failed to load topic partitions: " + topic);
        partitionCount = pc;
      }
      if (manual) {
        if (manualPartition == null) {
          throw new IllegalArgumentException("partition is required for Manual partitioning");
        }
        // A manual partition outside 0..count-1 is rejected before any record is produced.
        if (partitionCount != null && (manualPartition < 0 || manualPartition >= partitionCount)) {
          throw new IllegalArgumentException("partition must be between 0 and " + (partitionCount - 1));
        }
      }
    }

    // Schemas are looked up once per run. A registered key or value schema switches the whole run
    // to the byte producer with wire-format encoding.
    SchemaRegistryClient.SchemaItem keySchema = fetchLatestTopicSchemaIfExists(conn, topic, false);
    SchemaRegistryClient.SchemaItem valueSchema = fetchLatestTopicSchemaIfExists(conn, topic, true);
    boolean useSchema = keySchema != null || valueSchema != null;
    // Session variables, count substitution state and driver rows all carry state from one record
    // to the next. resolveSampleLoaderPayload reads that state, and advanceSampleLoaderCursors
    // moves it forward after each successful write.
    SampleLoaderSessionResolver sessionResolver = new SampleLoaderSessionResolver(sl.sessionVars(), templateResolver);
    TemplateCountSubstitutor.SessionState countSessionState = new TemplateCountSubstitutor.SessionState();
    List<JsonNode> driverRows = sl.driverRows() == null ? List.of() : sl.driverRows();
    // With driver rows, the quantity becomes the number of rows and run-until-stopped is turned
    // off, so each row drives one record.
    SampleLoaderDriverResolver driverResolver = driverRows.isEmpty() ? null : new SampleLoaderDriverResolver(driverRows);
    if (driverResolver != null) {
      quantity = driverResolver.size();
      runUntilStopped = false;
    }

    // written and perPartition feed the progress writes, while writeSinceLast and lastSaveAtMs
    // throttle how often those writes happen.
    long written = 0;
    Map<Integer, Long> perPartition = new HashMap<>();
    int writeSinceLast = 0;
    long lastSaveAtMs = 0L;

    // String mode: neither the key subject nor the value subject has a registered schema, so text
    // is sent through string serializers.
    if (!useSchema) {
      Properties props = kafkaClientFactory.producerProps(conn);
      // The task-level producer partitioner overrides the connection's properties. The override
      // only matters when this code does not set an explicit partition.
      applyProducerPartitionerOverride(props, sl.producerPartitioner());
      try (KafkaProducer<String, String> producer = new KafkaProducer<>(props, new StringSerializer(), new StringSerializer())) {
        int sent = 0;
        while (runUntilStopped || sent < quantity) {
          if (taskStore.getById(taskId) == null) return;
          // Each burst picks a size from min to max inclusive.
          int burstCount = randomBetween(minBurstCount, maxBurstCount);
          int burstSent = 0;
          while (burstSent < burstCount && (runUntilStopped || sent < quantity)) {
            if (taskStore.getById(taskId) == null) return;
            // Ends the burst once the driver has no more rows; the outer loop then stops on the
            // sent count.
            if (driverResolver != null && !driverResolver.hasNext()) {
              break;
            }
            MessageTemplateResolver.ResolvedPayload driverResolved =
                resolveSampleLoaderPayload(driverResolver, sessionResolver, baseHeaders, keyText, valueText, countSessionState);
            // The template's null flags, not the resolved text, decide whether the key or value is
            // sent as null.
            String k1 = keyIsNull ? null : driverResolved.key();
            String v1 = valueIsNull ? null : driverResolved.value();

            Integer partitionOverride = null;
            if (manual) {
              partitionOverride = manualPartition;
            } else if (modulus) {
              // Numeric modulo reads the resolved key as a signed long and uses floorMod so
              // negative keys map into range. For example, key -7 with 3 partitions gives
              // partition 2, and a non-numeric key fails the task.
              String k = Objects.toString(k1, "").trim();
              if (k.isEmpty()) {
                throw new IllegalArgumentException("Key must be numeric for Numeric Modulo partitioning");
              }
              long n;
              try {
                n = Long.parseLong(k);
              } catch (Exception e) {
                throw new IllegalArgumentException("Key must be numeric for Numeric Modulo partitioning");
              }
              // partitionCount is always set when modulus is true, because the admin lookup above
              // ran for that mode.
              partitionOverride = Math.floorMod(n, Objects.requireNonNull(partitionCount));
            }

            ProducerRecord<String, String> rec = partitionOverride == null
                ? new ProducerRecord<>(topic, k1, v1)
                : new ProducerRecord<>(topic, partitionOverride, k1, v1);
            // Headers with blank names are skipped. A null header value is sent as a header whose
            // value bytes are null.
            for (Map.Entry<String, String> h : Objects.requireNonNullElse(driverResolved.headers(), Map.<String, String>of()).entrySet()) {
              String hk = h.getKey();
              if (hk == null || hk.isBlank()) continue;
              String hv = h.getValue();
              rec.headers().add(new RecordHeader(hk, hv == null ? null : hv.getBytes(StandardCharsets.UTF_8)));
            }
            // Retries transient failures and throws once the attempts run out, which ends the task
            // in ERROR with the connection and topic in the message.
            RecordMetadata meta = sendProducerRecordWithRetry(
                taskId,
                "Failed to produce sample record to " + connName + ":" + topic,
                producer,
                rec
            );
            // Cursors advance only after the send succeeded, so a failed send leaves the driver
            // row and session state on the record that failed.
            advanceSampleLoaderCursors(driverResolver, sessionResolver);

            written += 1;
            perPartition.merge(meta.partition(), 1L, Long::sum);
            writeSinceLast += 1;
            sent += 1;
            burstSent += 1;

            long now = System.currentTimeMillis();
            // Progress is saved on the first record, then after every 25 records or once at least
            // a second has passed since the last save.
            if (writeSinceLast >= 25 || (lastSaveAtMs > 0 && now - lastSaveAtMs >= 1000) || lastSaveAtMs == 0) {
              taskService.updateSampleLoaderPartitionProgress(taskId, written, toSampleLoaderPartitionProgress(perPartition));
              writeSinceLast = 0;
              lastSaveAtMs = now;
            }
          }

          // Stops before sleeping when the count is reached, so there is no delay after the final
          // burst.
          if (!runUntilStopped && sent >= quantity) break;
          // The delay applies between bursts, not between records within a burst.
          long delayMs = sampleLoaderDelayMs(delayMode, fixedDelayMs, randomMinDelayMs, randomMaxDelayMs);
          if (delayMs > 0) {
            try {
              Thread.sleep(delayMs);
            } catch (InterruptedException e) {
              Thread.currentThread().interrupt();
              return;
            }
          }
        }
        // Sends above already waited for acknowledgement. The flush is a final drain before the
        // producer closes.
        producer.flush();
      }

      // A final progress write covers any records sent since the last throttled save.
      taskService.updateSampleLoaderPartitionProgress(taskId, written, toSampleLoaderPartitionProgress(perPartition));
      return;
    }

    // Schema mode: serialize key/value using Schema Registry wire format.
    Properties props = kafkaClientFactory.producerProps(conn);
    // The serializer properties mirror the instances passed to the constructor, and the instances
    // are what the producer actually uses.
    props.put("key.serializer", org.apache.kafka.common.serialization.ByteArraySerializer.class.getName());
    props.put("value.serializer", org.apache.kafka.common.serialization.ByteArraySerializer.class.getName());
    applyProducerPartitionerOverride(props, sl.producerPartitioner());

    try (KafkaProducer<byte[], byte[]> producer = new KafkaProducer<>(props, new ByteArraySerializer(), new ByteArraySerializer())) {
      int sent = 0;
      while (runUntilStopped || sent < quantity) {
        if (taskStore.getById(taskId) == null) return;
        int burstCount = randomBetween(minBurstCount, maxBurstCount);
        int burstSent = 0;
        while (burstSent < burstCount && (runUntilStopped || sent < quantity)) {
          if (taskStore.getById(taskId) == null) return;
          if (driverResolver != null && !driverResolver.hasNext()) {
            break;
          }
          MessageTemplateResolver.ResolvedPayload driverResolved =
              resolveSampleLoaderPayload(driverResolver, sessionResolver, baseHeaders, keyText, valueText, countSessionState);
          String k1 = keyIsNull ? null : driverResolved.key();
          String v1 = valueIsNull ? null : driverResolved.value();

          // Key and value are encoded independently: with a schema through SchemaWireEncoder,
          // otherwise as plain UTF-8. A null template stays null, so a topic with only a value
          // schema still gets text keys.
          byte[] keyBytes = k1 == null ? null
              : (keySchema == null
                  ? k1.getBytes(StandardCharsets.UTF_8)
                  : SchemaWireEncoder.encode(keySchema.id(), keySchema.schemaType(), keySchema.schema(), k1));
          byte[] valueBytes = v1 == null ? null
              : (valueSchema == null
                  ? v1.getBytes(StandardCharsets.UTF_8)
                  : SchemaWireEncoder.encode(valueSchema.id(), valueSchema.schemaType(), valueSchema.schema(), v1));

          Integer partitionOverride = null;
          if (manual) {
            partitionOverride = manualPartition;
          } else if (modulus) {
            String k = Objects.toString(k1, "").trim();
            if (k.isEmpty()) {
              throw new IllegalArgumentException("Key must be numeric for Numeric Modulo partitioning");
            }
            long n;
            try {
              n = Long.parseLong(k);
            } catch (Exception e) {
              throw new IllegalArgumentException("Key must be numeric for Numeric Modulo partitioning");
            }
            partitionOverride = Math.floorMod(n, Objects.requireNonNull(partitionCount));
          }

          ProducerRecord<byte[], byte[]> rec = partitionOverride == null
              ? new ProducerRecord<>(topic, keyBytes, valueBytes)
              : new ProducerRecord<>(topic, partitionOverride, keyBytes, valueBytes);
          for (Map.Entry<String, String> h : Objects.requireNonNullElse(driverResolved.headers(), Map.<String, String>of()).entrySet()) {
            String hk = h.getKey();
            if (hk == null || hk.isBlank()) continue;
            String hv = h.getValue();
            rec.headers().add(new RecordHeader(hk, hv == null ? null : hv.getBytes(StandardCharsets.UTF_8)));
          }
          RecordMetadata meta = sendProducerRecordWithRetry(
              taskId,
              "Failed to produce sample record to " + connName + ":" + topic,
              producer,
              rec
          );
          advanceSampleLoaderCursors(driverResolver, sessionResolver);

          written += 1;
          perPartition.merge(meta.partition(), 1L, Long::sum);
          writeSinceLast += 1;
          sent += 1;
          burstSent += 1;

          long now = System.currentTimeMillis();
          // Same progress throttle as string mode: the first record, then every 25 records or once
          // a second.
          if (writeSinceLast >= 25 || (lastSaveAtMs > 0 && now - lastSaveAtMs >= 1000) || lastSaveAtMs == 0) {
            taskService.updateSampleLoaderPartitionProgress(taskId, written, toSampleLoaderPartitionProgress(perPartition));
            writeSinceLast = 0;
            lastSaveAtMs = now;
          }
        }

        if (!runUntilStopped && sent >= quantity) break;
        long delayMs = sampleLoaderDelayMs(delayMode, fixedDelayMs, randomMinDelayMs, randomMaxDelayMs);
        if (delayMs > 0) {
          try {
            Thread.sleep(delayMs);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
          }
        }
      }
      producer.flush();
    }

    taskService.updateSampleLoaderPartitionProgress(taskId, written, toSampleLoaderPartitionProgress(perPartition));
  }

  /**
   * Builds one record's payload in stages. Driver row values are applied, then session variables,
   * then the driver again to the session output, then the general template resolver, and finally
   * count substitution with the run's shared count state. Without driver rows the two driver
   * stages pass the base template through.
   */
  private MessageTemplateResolver.ResolvedPayload resolveSampleLoaderPayload(
      SampleLoaderDriverResolver driverResolver,
      SampleLoaderSessionResolver sessionResolver,
      Map<String, String> baseHeaders,
      String baseKey,
      String baseValue,
      TemplateCountSubstitutor.SessionState countSessionState
  ) {
    MessageTemplateResolver.ResolvedPayload driverApplied = driverResolver == null
        ? new MessageTemplateResolver.ResolvedPayload(baseHeaders, baseKey, baseValue)
        : driverResolver.resolve(baseHeaders, baseKey, baseValue);
    MessageTemplateResolver.ResolvedPayload sessionApplied =
        sessionResolver.resolve(driverApplied.headers(), driverApplied.key(), driverApplied.value());
    MessageTemplateResolver.ResolvedPayload resolvedInput = driverResolver == null
        ? sessionApplied
        : driverResolver.resolve(sessionApplied.headers(), sessionApplied.key(), sessionApplied.value());
    MessageTemplateResolver.ResolvedPayload templated =
        templateResolver.resolve(resolvedInput.headers(), resolvedInput.key(), resolvedInput.value());
    return TemplateCountSubstitutor.apply(templated, countSessionState);
  }

  /**
   * The driver moves to its next row only when one exists, while the session resolver always
   * advances. Both are called only after a successful send.
   */
  private static void advanceSampleLoaderCursors(
      SampleLoaderDriverResolver driverResolver,
      SampleLoaderSessionResolver sessionResolver
  ) {
    if (driverResolver != null) {
      driverResolver.advanceAfterSuccessfulWrite();
    }
    sessionResolver.advanceAfterSuccessfulWrite();
  }

  /**
   * RANDOM picks an inclusive value from min to max. Every other mode returns the fixed delay.
   */
  private static long sampleLoaderDelayMs(
      SampleLoaderDelayMode delayMode,
      long fixedDelayMs,
      long randomMinDelayMs,
      long randomMaxDelayMs
  ) {
    if (delayMode == SampleLoaderDelayMode.RANDOM) {
      return randomBetween(randomMinDelayMs, randomMaxDelayMs);
    }
    return fixedDelayMs;
  }

  /**
   * Blank leaves the connection's producer properties unchanged. The sentinel '__kafka_default__'
   * removes any configured partitioner class so Kafka's built-in partitioner applies, and any
   * other value is set as the partitioner class name.
   */
  private static void applyProducerPartitionerOverride(Properties props, String producerPartitioner) {
    String partitioner = Objects.toString(producerPartitioner, "").trim();
    if (partitioner.isEmpty()) {
      return;
    }
    if (Objects.equals(partitioner, "__kafka_default__")) {
      props.remove(ProducerConfig.PARTITIONER_CLASS_CONFIG);
      return;
    }
    props.put(ProducerConfig.PARTITIONER_CLASS_CONFIG, partitioner);
  }

  /**
   * Sorted by partition number for a stable display, with null counts shown as 0. An empty or null
   * map gives an empty list.
   */
  private static List<SampleLoaderPartitionProgressDto> toSampleLoaderPartitionProgress(Map<Integer, Long> perPartition) {
    if (perPartition == null || perPartition.isEmpty()) {
      return List.of();
    }
    return perPartition.entrySet().stream()
        .sorted(Map.Entry.comparingByKey())
        .map(e -> new SampleLoaderPartitionProgressDto(e.getKey(), e.getValue() == null ? 0L : e.getValue()))
        .toList();
  }

  /**
   * Returns null when no registry is configured or the lookup fails with a not-found message. Any
   * other registry error propagates and fails the calling task.
   */
  SchemaRegistryClient.SchemaItem fetchLatestTopicSchemaIfExists(ConnectionDetails conn, String topic, boolean isValue) {
    if (!isSchemaRegistryConfigured(conn)) {
      return null;
    }
    try {
      return schemaRegistryClient.fetchSchema(conn, topic, isValue, "latest");
    } catch (Exception e) {
      if (isSchemaRegistryNotFound(e)) {
        return null;
      }
      throw e;
    }
  }

  /**
   * A registry counts as configured when its type is not blank or 'None' (case-insensitive) and
   * its URL is not blank.
   */
  static boolean isSchemaRegistryConfigured(ConnectionDetails conn) {
    if (conn == null) {
      return false;
    }
    String type = Objects.toString(conn.schemaRegistryType(), "").trim();
    if (type.isEmpty() || type.equalsIgnoreCase("None")) {
      return false;
    }
    String url = Objects.toString(conn.schemaUrl(), "").trim();
    return !url.isEmpty();
  }

  /**
   * Decides not-found purely from the exception message text. It matches 'status 404', ' 404 ', a
   * trailing ' 404' or '404:'; for example, 'HTTP 404: subject not found' matches through '404:'.
   * A null or empty message never matches.
   */
  static boolean isSchemaRegistryNotFound(Throwable e) {
    String msg = Objects.toString(e == null ? null : e.getMessage(), "").toLowerCase();
    if (msg.isEmpty()) {
      return false;
    }
    if (msg.contains("status 404")) {
      return true;
    }
    return msg.contains(" 404 ") || msg.endsWith(" 404") || msg.contains("404:");
  }

  /**
   * Expands repeat blocks, then runs each resulting line in order, logging the line followed by OK
   * or ERROR. The first failing command logs its error and rethrows, which ends the playbook and
   * leaves the task in ERROR.
   */
  void runPlaybookTask(String taskId) {
    TaskDto task = taskStore.getById(taskId);
    if (task == null) return;
    if (task.playbook() == null) {
      throw new IllegalStateException("Missing playbook task details");
    }
    String name = task.playbook().name();
    String script = task.playbook().script();

    taskService.appendPlaybookLog(taskId, "Starting playbook: " + (name == null ? "?" : name));

    // Expansion errors, such as a bad repeat count, throw here before any command runs.
    List<String> rawLines = expandRepeatBlocksForExecution(script);
    if (rawLines.isEmpty()) {
      taskService.appendPlaybookLog(taskId, "No commands to run");
      return;
    }
    // One resolver instance serves every send-sample command in this run.
    PlaybookSampleResolver sampleResolver = new PlaybookSampleResolver(templateResolver, objectMapper);

    for (int i = 0; i < rawLines.size(); i++) {
      String line = rawLines.get(i);
      // Cancellation is checked before each line, so a command already running finishes or stops
      // through its own checks.
      if (taskStore.getById(taskId) == null) {
        taskService.appendPlaybookLog(taskId, "Canceled");
        return;
      }
      String raw = line == null ? "" : line.trim();
      if (raw.isEmpty()) continue;
      taskService.appendPlaybookLog(taskId, "> " + raw);
      try {
        if (PlaybookImportSupport.isImportGroupLine(raw)) {
          // runImportGroup consumes lines up to the matching end-group and returns that line's
          // index. The loop's i++ then moves past it.
          i = runImportGroup(taskId, rawLines, i + 1);
        } else if (PlaybookImportSupport.isEndGroupLine(raw)) {
          throw new IllegalArgumentException("end-group without import-group");
        } else {
          runPlaybookCommand(taskId, raw, sampleResolver);
        }
      } catch (Exception e) {
        String msg = summarizeException(e);
        if (msg == null || msg.isBlank()) msg = "Command failed";
        taskService.appendPlaybookLog(taskId, "ERROR: " + msg);
        // Runtime exceptions pass through unchanged, so tick sees the original failure. Checked
        // ones, which only the import group path throws, are wrapped with the summary message.
        if (e instanceof RuntimeException re) {
          throw re;
        }
        throw new IllegalStateException(msg, e);
      }
      taskService.appendPlaybookLog(taskId, "OK");
    }

    taskService.appendPlaybookLog(taskId, "Playbook complete");
  }

  /**
   * Collects the import-data lines up to end-group and prepares every plan first. Preparing reads
   * the files, parses them and checks the topics, so any bad line fails before a record is sent.
   * The plans are then run together, and the method returns the index of end-group.
   */
  private int runImportGroup(String taskId, List<String> rawLines, int startIndex) throws Exception {
    List<ImportExecutionPlan> plans = new ArrayList<>();
    int i = startIndex;
    while (i < rawLines.size()) {
      String raw = rawLines.get(i);
      String trimmed = raw == null ? "" : raw.trim();
      if (trimmed.isEmpty()) {
        i++;
        continue;
      }
      if (PlaybookImportSupport.isEndGroupLine(trimmed)) {
        // An empty group is rejected instead of silently doing nothing.
        if (plans.isEmpty()) {
          throw new IllegalArgumentException("import-group must contain at least one import-data command");
        }
        executeImportGroup(taskId, plans);
        return i;
      }
      if (PlaybookImportSupport.isImportGroupLine(trimmed)) {
        throw new IllegalArgumentException("Nested import-group is not supported");
      }
      taskService.appendPlaybookLog(taskId, "  " + trimmed);
      // Each line is prepared as an import-data command; a line that is not one fails during
      // parsing.
      plans.add(prepareImportExecutionPlan(trimmed));
      i++;
    }
    throw new IllegalArgumentException("import-group missing end-group");
  }

  /**
   * Keeps the original untrimmed text, which the repeat expander needs for indentation, together
   * with the 1-based position in the script used in its error messages. Blank lines are dropped
   * here but still count toward positions.
   */
  private List<ScriptLine> splitScriptLinesWithNumbers(String script) {
    if (script == null || script.isBlank()) return List.of();
    // Normalize newline variants (CRLF and CR-only)
    String normalized = script.replace("\r\n", "\n").replace("\r", "\n");
    // A limit of -1 keeps trailing empty entries, so positions after the split match the original
    // script.
    String[] raw = normalized.split("\n", -1);
    List<ScriptLine> out = new ArrayList<>();
    for (int i = 0; i < raw.length; i++) {
      String r = raw[i];
      if (r == null) continue;
      String trimmed = r.trim();
      if (trimmed.isEmpty()) continue;
      out.add(new ScriptLine(i + 1, r));
    }
    return List.copyOf(out);
  }

  /**
   * Returns trimmed, runnable command lines: comment lines are dropped and repeat blocks are
   * unrolled. A null or blank script gives an empty list.
   */
  private List<String> expandRepeatBlocksForExecution(String script) {
    List<ScriptLine> lines = splitScriptLinesWithNumbers(script);
    if (lines.isEmpty()) {
      return List.of();
    }
    List<String> expanded = new ArrayList<>();
    int index = expandRepeatBlockForExecution(lines, 0, -1, expanded);
    if (index != lines.size()) {
      throw new IllegalArgumentException("Invalid repeat block");
    }
    return List.copyOf(expanded);
  }

  /**
   * Recursive descent over indentation. It consumes the lines indented deeper than parentIndent
   * and returns the index of the first line that is not, which the caller resumes from. For
   * example, 'repeat 2' followed by two deeper lines yields those two lines twice, four entries in
   * all.
   */
  private int expandRepeatBlockForExecution(
      List<ScriptLine> lines,
      int startIndex,
      int parentIndent,
      List<String> out
  ) {
    int i = startIndex;
    while (i < lines.size()) {
      ScriptLine sl = lines.get(i);
      String text = sl == null || sl.text() == null ? "" : sl.text();
      int indent = leadingIndent(text);
      // A line at or to the left of the parent's indent closes this block. The top level uses -1,
      // so no line closes it.
      if (indent <= parentIndent) {
        return i;
      }
      String trimmed = text.trim();
      // Comment lines are skipped wherever they sit and never close a block.
      if (isCommentLine(trimmed)) {
        i++;
        continue;
      }
      String[] parts = trimmed.split("\\s+");
      // A line whose first word is 'repeat', in any case, starts a block and must have exactly one
      // count argument.
      if (parts.length > 0 && Objects.equals(parts[0].toLowerCase(), "repeat")) {
        if (parts.length != 2) {
          throw new IllegalArgumentException("Line " + sl.lineNumber() + ": repeat requires: repeat <count>");
        }
        Integer count = tryParseInt(parts[1].trim());
        if (count == null || count <= 0) {
          throw new IllegalArgumentException("Line " + sl.lineNumber() + ": repeat count must be a positive integer");
        }
        List<String> child = new ArrayList<>();
        // The child block is every following line indented deeper than the repeat line itself.
        int nextIndex = expandRepeatBlockForExecution(lines, i + 1, indent, child);
        if (child.isEmpty()) {
          throw new IllegalArgumentException("Line " + sl.lineNumber() + ": repeat block is empty");
        }
        // Nested repeats multiply: repeat 2 containing repeat 3 of one line yields six lines.
        for (int rep = 0; rep < count; rep++) {
          out.addAll(child);
        }
        i = nextIndex;
        continue;
      }
      out.add(trimmed);
      i++;
    }
    return i;
  }

  /**
   * Counts leading spaces and tabs, each as one unit of indentation.
   */
  private static int leadingIndent(String text) {
    if (text == null || text.isEmpty()) {
      return 0;
    }
    int i = 0;
    while (i < text.length()) {
      char c = text.charAt(i);
      if (c != ' ' && c != '\t') {
        break;
      }
      i++;
    }
    return i;
  }

  /**
   * Package-visible entry point that runs a single command with a fresh sample resolver.
   */
  void runPlaybookCommand(String taskId, String line) {
    runPlaybookCommand(taskId, line, new PlaybookSampleResolver(templateResolver, objectMapper));
  }

  /**
   * Tokenizes the line with PlaybookImportSupport and dispatches on the lowercased first token.
   * Each branch checks its argument count before parsing, and an unknown command throws with the
   * original token.
   */
  private void runPlaybookCommand(String taskId, String line, PlaybookSampleResolver sampleResolver) {
    String[] parts = PlaybookImportSupport.tokenize(line).toArray(String[]::new);
    if (parts.length == 0) return;
    String cmd = parts[0].trim().toLowerCase();

    // echo "message"
    if (Objects.equals(cmd, "echo")) {
      // Everything after the command word is joined and logged, with one pair of outer quotes
      // stripped.
      if (parts.length < 2) throw new IllegalArgumentException("echo requires a message");
      String msg = joinTokens(parts, 1);
      String unquoted = unquoteEcho(msg);
      taskService.appendPlaybookLog(taskId, unquoted);
      return;
    }

    // create-topic <conn:topicName> -partitions=<n> -replication-factor=<n> -configs k=v,...
    if (Objects.equals(cmd, "create-topic")) {
      // Here the text after the colon is an exact topic name, not a pattern, and the option parser
      // requires partitions and replication factor.
      if (parts.length < 2) throw new IllegalArgumentException("create-topic requires: <conn:topicName> -partitions=<n> -replication-factor=<n> -configs k=v,...");
      ConnectionTopicPattern tgt = parseConnTopicPattern(parts[1]);
      CreateTopicOptions opts = parseCreateTopicOptions(parts, 2);
      createTopic(taskId, tgt.connectionName(), tgt.topicPattern(), opts);
      return;
    }

    // create-topics <sourceConn:topicPattern> <destConn> [-partitions=<n>] [-replication-factor=<n>]
    if (Objects.equals(cmd, "create-topics")) {
      // The destination is used as a whole connection name. Unlike copy-data, a conn:topic form is
      // not split here.
      if (parts.length < 3) throw new IllegalArgumentException("create-topics requires: <sourceConn:topicPattern> <destConn>");
      ConnectionTopicPattern src = parseConnTopicPattern(parts[1]);
      String destConnName = requiredTrim(parts[2], "destConn");
      CreateTopicsOverrides overrides = parseCreateTopicsOverrides(parts, 3);
      createTopics(taskId, src, destConnName, overrides.partitions(), overrides.replicationFactor());
      return;
    }

    // clear-topics <conn:topicPattern>
    if (Objects.equals(cmd, "clear-topics")) {
      if (parts.length < 2) throw new IllegalArgumentException("clear-topics requires: <conn:topicPattern>");
      // Empties each matching topic through the topic service; the topics themselves stay in
      // place.
      ConnectionTopicPattern tgt = parseConnTopicPattern(parts[1]);
      clearTopics(taskId, tgt);
      return;
    }

    // delete-topics <conn:topicPattern>
    if (Objects.equals(cmd, "delete-topics")) {
      if (parts.length < 2) throw new IllegalArgumentException("delete-topics requires: <conn:topicPattern>");
      // Deletes each matching topic and waits for it to vanish before logging it.
      ConnectionTopicPattern tgt = parseConnTopicPattern(parts[1]);
      deleteTopics(taskId, tgt);
      return;
    }

    // update-configs <sourceConn:topicPattern> <destConn>
    // update-configs <targetConn:topicPattern> -configs k=v,...
    if (Objects.equals(cmd, "update-configs")) {
      if (parts.length < 2) {
        throw new IllegalArgumentException("update-configs requires: <sourceConn:topicPattern> <destConn> OR <targetConn:topicPattern> -configs k=v,...");
      }
      // Fixed-configs form
      if (parts.length >= 3 && Objects.equals(parts[2].trim().toLowerCase(), "-configs")) {
        // The -configs form is recognised by the third token. Everything after it is joined and
        // parsed as k=v pairs.
        ConnectionTopicPattern tgt = parseConnTopicPattern(parts[1]);
        String configsRaw = joinTokens(parts, 3);
        Map<String, String> configs = parseConfigsCsv(configsRaw);
        Integer rf = null;
        // replication.factor is not a topic config, so it is pulled out and handled as a replica
        // reassignment. A non-integer value fails the command.
        String rfRaw = configs.remove("replication.factor");
        if (rfRaw != null) {
          rf = tryParseInt(rfRaw);
          if (rf == null) throw new IllegalArgumentException("Invalid replication.factor: " + rfRaw);
        }
        updateConfigsFixed(taskId, tgt, configs, rf);
        return;
      }
      // Otherwise this is the copy form, which needs a destination connection as the third token.
      if (parts.length < 3) throw new IllegalArgumentException("update-configs requires: <sourceConn:topicPattern> <destConn>");
      ConnectionTopicPattern src = parseConnTopicPattern(parts[1]);
      String destConnName = requiredTrim(parts[2], "destConn");
      updateConfigs(taskId, src, destConnName);
      return;
    }

    // copy-data <sourceConn:topicPattern> <destConn>
    if (Objects.equals(cmd, "copy-data")) {
      if (parts.length < 3) throw new IllegalArgumentException("copy-data requires: <sourceConn:topicPattern> <destConn>");
      ConnectionTopicPattern src = parseConnTopicPattern(parts[1]);
      // The destination may be written as conn or conn:anything; only the connection part is used,
      // and topic names are kept from the source.
      String destConnName = parseDestConnName(parts[2]);
      copyData(taskId, src, destConnName);
      return;
    }

    // slow-copy <sourceConn:topicPattern> <destConn> <maxDelay(5s|250ms)>
    if (Objects.equals(cmd, "slow-copy")) {
      if (parts.length < 4) throw new IllegalArgumentException("slow-copy requires: <sourceConn:topicPattern> <destConn> <maxDelay>");
      ConnectionTopicPattern src = parseConnTopicPattern(parts[1]);
      String destConnName = parseDestConnName(parts[2]);
      // The delay is a per-record upper bound; each record waits a random time from zero up to it.
      long maxDelayMs = parseDelayToMillis(parts[3]);
      slowCopyData(taskId, src, destConnName, maxDelayMs);
      return;
    }

    // Both spellings are accepted. The full line is reparsed because send-sample has its own
    // options.
    if (Objects.equals(cmd, "send-sample") || Objects.equals(cmd, "sendsample")) {
      sendSample(taskId, line, sampleResolver);
      return;
    }

    if (Objects.equals(cmd, "import-data")) {
      // A standalone import-data runs in this thread with no group failure reference, so only
      // cancellation can stop it early.
      ImportExecutionPlan plan = prepareImportExecutionPlan(line);
      executeImportPlan(taskId, plan);
      return;
    }

    throw new IllegalArgumentException("Unknown playbook command: " + parts[0]);
  }

  /**
   * Only a leading '#' after trimming marks a comment; a '#' later in a line is kept.
   */
  private static boolean isCommentLine(String raw) {
    String trimmed = raw == null ? "" : raw.trim();
    return !trimmed.isEmpty() && trimmed.startsWith("#");
  }

  /**
   * Strips one pair of matching outer quotes. For example, "hi" in quotes logs hi, while a
   * mismatched pair or a single quote character is left as it is.
   */
  private static String unquoteEcho(String raw) {
    String t = raw == null ? "" : raw.trim();
    if (t.length() >= 2) {
      if ((t.startsWith("\"") && t.endsWith("\"")) || (t.startsWith("'") && t.endsWith("'"))) {
        return t.substring(1, t.length() - 1);
      }
    }
    return t;
  }

  /**
   * partition is null when the producer should choose, either because none was given or because
   * 'default' was requested.
   */
  private record SendSampleCommand(
      String sampleRef,
      String topicRef,
      Integer partition
  ) {}

  /**
   * Sends one stored sample message to conn:topic, checking an explicit partition against the
   * topic's current partition count first. It then logs the partition and offset where the record
   * landed.
   */
  private void sendSample(String taskId, String line, PlaybookSampleResolver sampleResolver) {
    SendSampleCommand command = parseSendSampleCommand(line);
    ConnectionTopicPattern target = parseConnTopicPattern(command.topicRef());
    ConnectionDetails connection = connectionByName(target.connectionName());
    Integer explicitPartition = command.partition();
    if (explicitPartition != null) {
      // This lookup also fails when the topic does not exist, before any sample is resolved.
      int partitionCount = loadTopicPartitionCount(connection, target.topicPattern());
      if (explicitPartition < 0 || explicitPartition >= partitionCount) {
        throw new IllegalArgumentException("partition must be between 0 and " + Math.max(0, partitionCount - 1));
      }
    }

    // Samples come from the task re-read from the store. A removed task or a missing list gives an
    // empty list, and the resolver then decides whether the reference can still be resolved.
    TaskDto task = taskStore.getById(taskId);
    List<PlaybookSampleMessageDto> sampleMessages = task == null || task.playbook() == null || task.playbook().sampleMessages() == null
        ? List.of()
        : task.playbook().sampleMessages();
    PlaybookSampleResolver.ResolvedSamplePayload resolved = sampleResolver.resolve(command.sampleRef(), sampleMessages);

    SchemaRegistryClient.SchemaItem keySchema = fetchLatestTopicSchemaIfExists(connection, target.topicPattern(), false);
    SchemaRegistryClient.SchemaItem valueSchema = fetchLatestTopicSchemaIfExists(connection, target.topicPattern(), true);
    boolean useSchema = keySchema != null || valueSchema != null;

    // A blank key is sent as a null key, the same as in the sample loader.
    String keyText = resolved.key();
    if (keyText != null && keyText.isBlank()) {
      keyText = null;
    }
    String valueText = resolved.value();
    // The log uses the sample's name, falling back to its id, and then to the word sample.
    String sampleLabel = Objects.toString(resolved.sample().name(), "").isBlank()
        ? Objects.toString(resolved.sample().id(), "sample")
        : resolved.sample().name();

    if (!useSchema) {
      Properties props = kafkaClientFactory.producerProps(connection);
      // Uses the connection's own producer partitioner setting; this command has no per-command
      // override.
      applyProducerPartitionerOverride(props, connection.producerPartitioner());
      try (KafkaProducer<String, String> producer = new KafkaProducer<>(props, new StringSerializer(), new StringSerializer())) {
        ProducerRecord<String, String> record = explicitPartition == null
            ? new ProducerRecord<>(target.topicPattern(), keyText, valueText)
            : new ProducerRecord<>(target.topicPattern(), explicitPartition, keyText, valueText);
        applyImportHeaders(record, resolved.headers());
        RecordMetadata metadata = sendProducerRecordWithRetry(
            taskId,
            "Failed to send sample to " + target.connectionName() + ":" + target.topicPattern(),
            producer,
            record
        );
        taskService.appendPlaybookLog(
            taskId,
            "Sent sample " + sampleLabel
                + " to " + target.connectionName() + ":" + target.topicPattern()
                + " partition " + metadata.partition()
                + " offset " + metadata.offset()
        );
      }
      return;
    }

    Properties props = kafkaClientFactory.producerProps(connection);
    props.put("key.serializer", org.apache.kafka.common.serialization.ByteArraySerializer.class.getName());
    props.put("value.serializer", org.apache.kafka.common.serialization.ByteArraySerializer.class.getName());
    applyProducerPartitionerOverride(props, connection.producerPartitioner());
    try (KafkaProducer<byte[], byte[]> producer = new KafkaProducer<>(props, new ByteArraySerializer(), new ByteArraySerializer())) {
      byte[] keyBytes = keyText == null ? null
          : (keySchema == null
              ? keyText.getBytes(StandardCharsets.UTF_8)
              : SchemaWireEncoder.encode(keySchema.id(), keySchema.schemaType(), keySchema.schema(), keyText));
      byte[] valueBytes = valueText == null ? null
          : (valueSchema == null
              ? valueText.getBytes(StandardCharsets.UTF_8)
              : SchemaWireEncoder.encode(valueSchema.id(), valueSchema.schemaType(), valueSchema.schema(), valueText));
      ProducerRecord<byte[], byte[]> record = explicitPartition == null
          ? new ProducerRecord<>(target.topicPattern(), keyBytes, valueBytes)
          : new ProducerRecord<>(target.topicPattern(), explicitPartition, keyBytes, valueBytes);
      applyImportHeaders(record, resolved.headers());
      RecordMetadata metadata = sendProducerRecordWithRetry(
          taskId,
          "Failed to send sample to " + target.connectionName() + ":" + target.topicPattern(),
          producer,
          record
      );
      taskService.appendPlaybookLog(
          taskId,
          "Sent sample " + sampleLabel
              + " to " + target.connectionName() + ":" + target.topicPattern()
              + " partition " + metadata.partition()
              + " offset " + metadata.offset()
      );
    }
  }

  /**
   * Accepts the partition as -partition=N, partition=N, partition:N, or as the option name
   * followed by a separate value token, with 'default' clearing it. Later options overwrite
   * earlier ones, and any other token is rejected.
   */
  private SendSampleCommand parseSendSampleCommand(String line) {
    List<String> tokens = PlaybookImportSupport.tokenize(line);
    if (tokens.size() < 3) {
      throw new IllegalArgumentException("send-sample requires: <sampleNameOrId> <conn:topic> [partition:<n|default>]");
    }
    String sampleRef = requiredTrim(tokens.get(1), "sample");
    String topicRef = requiredTrim(tokens.get(2), "topic");
    Integer partition = null;
    for (int i = 3; i < tokens.size(); i++) {
      String raw = requiredTrim(tokens.get(i), "option");
      String lower = raw.toLowerCase();
      if (lower.startsWith("-partition=") || lower.startsWith("partition=") || lower.startsWith("partition:")) {
        // The separator is ':' when the lowercased token contains one, else '='. For example,
        // 'partition:3' gives 3 and '-partition=0' gives 0.
        partition = parseSendSamplePartitionValue(raw.substring(raw.indexOf(lower.contains(":") ? ':' : '=') + 1));
        continue;
      }
      if (Objects.equals(lower, "-partition") || Objects.equals(lower, "partition")) {
        if (i + 1 >= tokens.size()) {
          throw new IllegalArgumentException("send-sample requires partition value after " + raw);
        }
        // The value token is consumed here, so the loop skips it as an option.
        partition = parseSendSamplePartitionValue(tokens.get(i + 1));
        i++;
        continue;
      }
      throw new IllegalArgumentException("Unknown send-sample option: " + raw);
    }
    return new SendSampleCommand(sampleRef, topicRef, partition);
  }

  /**
   * Only 'default' or a non-negative integer is accepted. The upper bound is checked later against
   * the live topic.
   */
  private static Integer parseSendSamplePartitionValue(String raw) {
    String trimmed = requiredTrim(raw, "partition").toLowerCase();
    if (Objects.equals(trimmed, "default")) {
      return null;
    }
    Integer parsed = tryParseInt(trimmed);
    if (parsed == null || parsed < 0) {
      throw new IllegalArgumentException("Invalid partition: " + raw);
    }
    return parsed;
  }

  /**
   * Connection name plus the text after the first colon. Most commands treat that text as a
   * pattern; create-topic, send-sample and import-data use it as an exact topic.
   */
  private record ConnectionTopicPattern(String connectionName, String topicPattern) {}

  /**
   * Shape of a source topic used to create a matching destination topic. The replication factor is
   * taken from the first partition.
   */
  private record TopicSpec(int partitionCount, int replicationFactor, Map<String, String> configs) {}

  /**
   * Raw line text, indentation included, with its 1-based position in the script.
   */
  private record ScriptLine(int lineNumber, String text) {}

  /**
   * A topic matches when every include pattern matches the whole name and no exclude pattern does.
   */
  private record TopicMatchers(List<Pattern> includes, List<Pattern> excludes) {}

  /**
   * Null fields mean the source topic's value is kept.
   */
  private record CreateTopicsOverrides(Integer partitions, Integer replicationFactor) {}

  /**
   * configs already have suffixed durations on *.ms keys converted to milliseconds.
   */
  record CreateTopicOptions(Integer partitions, Integer replicationFactor, Map<String, String> configs) {}

  /**
   * Everything an import needs, resolved up front: file messages, target partition count and any
   * registered schemas. Execution therefore does no further lookups and fails only on sends.
   */
  private record ImportExecutionPlan(
      String sourceLine,
      java.nio.file.Path filePath,
      ConnectionDetails connection,
      String connectionName,
      String topic,
      int topicPartitionCount,
      PlaybookImportSupport.DelayRange delayRange,
      PlaybookImportSupport.BurstRange burstRange,
      PlaybookImportSupport.ImportPartitioner partitioner,
      SchemaRegistryClient.SchemaItem keySchema,
      SchemaRegistryClient.SchemaItem valueSchema,
      List<PlaybookImportFileParser.ImportedMessage> messages
  ) {}

  /**
   * Per-record send callback for runImportLoop. The index is the zero-based position in the file
   * and appears in error messages as index + 1.
   */
  @FunctionalInterface
  private interface ImportRecordSender {
    RecordMetadata send(int index, PlaybookImportFileParser.ImportedMessage message) throws Exception;
  }

  /**
   * Parses the import-data line, reads the file as UTF-8 and parses its messages, and checks that
   * the target topic exists. When partitions come from the file, it also checks that each one is
   * in range.
   */
  private ImportExecutionPlan prepareImportExecutionPlan(String line) {
    PlaybookImportSupport.ImportDataCommand parsed = PlaybookImportSupport.parseImportDataCommand(line);
    ConnectionTopicPattern target = parseConnTopicPattern(parsed.topicRef());
    // normalize folds '.' and '..' segments so the logged path and the existence checks use the
    // same form.
    java.nio.file.Path filePath = java.nio.file.Path.of(parsed.filePath()).normalize();
    if (!java.nio.file.Files.exists(filePath)) {
      throw new IllegalArgumentException("Import file not found: " + filePath);
    }
    if (!java.nio.file.Files.isRegularFile(filePath)) {
      throw new IllegalArgumentException("Import path is not a file: " + filePath);
    }
    String fileText;
    try {
      fileText = java.nio.file.Files.readString(filePath, StandardCharsets.UTF_8);
    } catch (Exception e) {
      throw new IllegalStateException("Failed to read import file: " + filePath, e);
    }
    List<PlaybookImportFileParser.ImportedMessage> messages = PlaybookImportFileParser.parseText(fileText);
    ConnectionDetails connection = connectionByName(target.connectionName());
    int topicPartitionCount = loadTopicPartitionCount(connection, target.topicPattern());
    // A null partitioner or one that uses file partitions means the file's values will be sent as
    // they are, so they must fit the topic now.
    if (parsed.partitioner() == null || parsed.partitioner().usesImportedPartition()) {
      validateImportPartitions(messages, target.topicPattern(), topicPartitionCount);
    }
    // Schemas are fetched once per plan, and either one being present switches the plan to byte
    // encoding.
    SchemaRegistryClient.SchemaItem keySchema = fetchLatestTopicSchemaIfExists(connection, target.topicPattern(), false);
    SchemaRegistryClient.SchemaItem valueSchema = fetchLatestTopicSchemaIfExists(connection, target.topicPattern(), true);
    return new ImportExecutionPlan(
        line,
        filePath,
        connection,
        target.connectionName(),
        target.topicPattern(),
        topicPartitionCount,
        parsed.delayRange(),
        parsed.burstRange(),
        parsed.partitioner(),
        keySchema,
        valueSchema,
        messages
    );
  }

  private void executeImportGroup(String taskId, List<ImportExecutionPlan> plans) throws Exception {
    // Up to six threads, one per plan; eight plans run six at a time, with two waiting.
    int parallelism = Math.max(1, Math.min(plans.size(), 6));
    ExecutorService executor = Executors.newFixedThreadPool(parallelism);
    AtomicReference<Throwable> failureRef = new AtomicReference<>();
    List<Future<?>> futures = new ArrayList<>();
    try {
      for (ImportExecutionPlan plan : plans) {
        futures.add(executor.submit(() -> {
          executeImportPlan(taskId, plan, failureRef);
          return null;
        }));
      }
      // Futures are awaited in submission order. A failure in a later plan sets failureRef, which
      // makes earlier still-running plans fail at their next check, so the wait cannot hang on
      // them.
      for (Future<?> future : futures) {
        try {
          future.get();
        } catch (Exception e) {
          // ExecutionException is unwrapped, so the caller sees the import's own exception.
          Throwable cause = e instanceof java.util.concurrent.ExecutionException && e.getCause() != null
              ? e.getCause()
              : e;
          failureRef.compareAndSet(null, cause);
          // shutdownNow interrupts sleeping imports. They then see failureRef set and stop with
          // its message.
          executor.shutdownNow();
          if (cause instanceof Exception ex) {
            throw ex;
          }
          throw new IllegalStateException(cause == null ? "Import group failed" : cause.getMessage(), cause);
        }
      }
    } finally {
      // Also reached on success, when all futures are done, so the threads are always released.
      executor.shutdownNow();
    }
  }

  private void executeImportPlan(String taskId, ImportExecutionPlan plan) {
    executeImportPlan(taskId, plan, null);
  }

  /**
   * Logs the start, sends the plan in string or byte mode, then logs the finish. A failure is
   * recorded in failureRef when one is given and then rethrown.
   */
  private void executeImportPlan(String taskId, ImportExecutionPlan plan, AtomicReference<Throwable> failureRef) {
    if (plan == null) {
      return;
    }
    taskService.appendPlaybookLog(
        taskId,
        "Importing " + plan.messages().size() + " records from " + plan.filePath()
            + " to " + plan.connectionName() + ":" + plan.topic()
            + (plan.partitioner() == null ? "" : " using " + plan.partitioner().displayName())
    );
    try {
      boolean useSchema = plan.keySchema() != null || plan.valueSchema() != null;
      if (useSchema) {
        executeSchemaImportPlan(taskId, plan, failureRef);
      } else {
        executeStringImportPlan(taskId, plan, failureRef);
      }
      taskService.appendPlaybookLog(
          taskId,
          "Imported " + plan.messages().size() + " records from " + plan.filePath().getFileName()
              + " to " + plan.connectionName() + ":" + plan.topic()
      );
    } catch (Exception e) {
      if (failureRef != null) {
        // compareAndSet keeps the first failure, so later failures caused by it do not replace it.
        failureRef.compareAndSet(null, e);
      }
      throw e;
    }
  }

  private void executeStringImportPlan(
      String taskId,
      ImportExecutionPlan plan,
      AtomicReference<Throwable> failureRef
  ) {
    Properties props = kafkaClientFactory.producerProps(plan.connection());
    // The import's partitioner option, when present, replaces the connection's producer
    // partitioner.
    applyProducerPartitionerOverride(props, importProducerPartitioner(plan));
    try (KafkaProducer<String, String> producer = new KafkaProducer<>(props, new StringSerializer(), new StringSerializer())) {
      runImportLoop(taskId, plan, failureRef, (index, message) -> {
        // An explicit partition comes from the file or from numeric modulo; null leaves the choice
        // to the producer.
        Integer partition = resolveImportPartition(message, plan.partitioner(), plan.topicPartitionCount());
        ProducerRecord<String, String> record = partition == null
            ? new ProducerRecord<>(plan.topic(), message.key(), message.value())
            : new ProducerRecord<>(plan.topic(), partition, message.key(), message.value());
        applyImportHeaders(record, message.headers());
        return sendProducerRecordWithRetry(
            taskId,
            "Failed to import record " + (index + 1) + " of " + plan.messages().size() + " to "
                + plan.connectionName() + ":" + plan.topic(),
            producer,
            record
        );
      });
      producer.flush();
    } catch (RuntimeException e) {
      // Runtime exceptions pass unchanged; checked exceptions from the sender are wrapped below.
      throw e;
    } catch (Exception e) {
      throw new IllegalStateException("Failed to import records", e);
    }
  }

  private void executeSchemaImportPlan(
      String taskId,
      ImportExecutionPlan plan,
      AtomicReference<Throwable> failureRef
  ) {
    Properties props = kafkaClientFactory.producerProps(plan.connection());
    props.put("key.serializer", org.apache.kafka.common.serialization.ByteArraySerializer.class.getName());
    props.put("value.serializer", org.apache.kafka.common.serialization.ByteArraySerializer.class.getName());
    applyProducerPartitionerOverride(props, importProducerPartitioner(plan));
    try (KafkaProducer<byte[], byte[]> producer = new KafkaProducer<>(props, new ByteArraySerializer(), new ByteArraySerializer())) {
      // Same loop as string mode, except each side is wire-encoded when it has a schema and sent
      // as plain UTF-8 bytes otherwise.
      runImportLoop(taskId, plan, failureRef, (index, message) -> {
        byte[] keyBytes = message.key() == null ? null
            : (plan.keySchema() == null
                ? message.key().getBytes(StandardCharsets.UTF_8)
                : SchemaWireEncoder.encode(plan.keySchema().id(), plan.keySchema().schemaType(), plan.keySchema().schema(), message.key()));
        byte[] valueBytes = message.value() == null ? null
            : (plan.valueSchema() == null
                ? message.value().getBytes(StandardCharsets.UTF_8)
                : SchemaWireEncoder.encode(plan.valueSchema().id(), plan.valueSchema().schemaType(), plan.valueSchema().schema(), message.value()));
        Integer partition = resolveImportPartition(message, plan.partitioner(), plan.topicPartitionCount());
        ProducerRecord<byte[], byte[]> record = partition == null
            ? new ProducerRecord<>(plan.topic(), keyBytes, valueBytes)
            : new ProducerRecord<>(plan.topic(), partition, keyBytes, valueBytes);
        applyImportHeaders(record, message.headers());
        return sendProducerRecordWithRetry(
            taskId,
            "Failed to import record " + (index + 1) + " of " + plan.messages().size() + " to "
                + plan.connectionName() + ":" + plan.topic(),
            producer,
            record
        );
      });
      producer.flush();
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new IllegalStateException("Failed to import records", e);
    }
  }

  /**
   * Plan partitioner first, then the connection's setting.
   */
  private static String importProducerPartitioner(ImportExecutionPlan plan) {
    return plan.partitioner() == null ? plan.connection().producerPartitioner() : plan.partitioner().producerPartitioner();
  }

  /**
   * Picks the explicit partition for an imported record. It returns the file's partition (possibly
   * null) when there is no partitioner or one that uses it, null for other non-modulo
   * partitioners, and otherwise the key modulo the partition count. For example, key -7 with 3
   * partitions has remainder -1, which becomes 2.
   */
  static Integer resolveImportPartition(
      PlaybookImportFileParser.ImportedMessage message,
      PlaybookImportSupport.ImportPartitioner partitioner,
      int partitionCount
  ) {
    if (message == null) {
      return null;
    }
    if (partitioner == null || partitioner.usesImportedPartition()) {
      return message.partition();
    }
    if (!partitioner.numericModulo()) {
      return null;
    }
    if (partitionCount <= 0) {
      throw new IllegalArgumentException("partition count must be positive for Numeric Modulo partitioning");
    }
    String key = Objects.toString(message.key(), "").trim();
    try {
      // BigInteger accepts numeric keys of any length, so keys beyond long range still map to a
      // partition.
      BigInteger partitions = BigInteger.valueOf(partitionCount);
      BigInteger partition = new BigInteger(key).remainder(partitions);
      if (partition.signum() < 0) {
        partition = partition.add(partitions);
      }
      return partition.intValue();
    } catch (Exception e) {
      // A blank or non-numeric key, including a null key read as an empty string, fails BigInteger
      // parsing and is reported here.
      throw new IllegalArgumentException("Import key must be numeric for Numeric Modulo partitioning");
    }
  }

  /**
   * Sends messages in bursts of a random size from the burst range, sleeping a random delay from
   * the delay range between bursts but not after the last. Cancellation and group failure are
   * checked before every record.
   */
  private void runImportLoop(
      String taskId,
      ImportExecutionPlan plan,
      AtomicReference<Throwable> failureRef,
      ImportRecordSender sender
  ) throws Exception {
    int index = 0;
    while (index < plan.messages().size()) {
      ensureImportCanContinue(taskId, failureRef);
      // Each burst chooses its own size, inclusive of both bounds.
      int burstCount = randomBetween(plan.burstRange().minBurstCount(), plan.burstRange().maxBurstCount());
      int sentInBurst = 0;
      while (sentInBurst < burstCount && index < plan.messages().size()) {
        ensureImportCanContinue(taskId, failureRef);
        PlaybookImportFileParser.ImportedMessage message = plan.messages().get(index);
        sender.send(index, message);
        index++;
        sentInBurst++;
      }
      if (index >= plan.messages().size()) {
        break;
      }
      // The delay range is inclusive, and a zero result sends the next burst right away.
      long delayMs = randomBetween(plan.delayRange().minDelayMs(), plan.delayRange().maxDelayMs());
      if (delayMs > 0) {
        try {
          Thread.sleep(delayMs);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          // After an interrupt, cancellation or a group failure is reported first if present;
          // otherwise the import fails as interrupted.
          ensureImportCanContinue(taskId, failureRef);
          throw new IllegalStateException("Import interrupted", e);
        }
      }
    }
  }

  /**
   * Throws instead of returning so that a cancelled or failed group unwinds through the sender
   * loop. The group's first failure is carried as the cause.
   */
  private void ensureImportCanContinue(String taskId, AtomicReference<Throwable> failureRef) {
    if (taskStore.getById(taskId) == null) {
      throw new IllegalStateException("Task canceled");
    }
    if (failureRef != null) {
      Throwable failure = failureRef.get();
      if (failure != null) {
        throw new IllegalStateException(failure == null ? "Import canceled" : Objects.toString(failure.getMessage(), "Import canceled"), failure);
      }
    }
  }

  /**
   * Blank header names are skipped, and a null value becomes a header with null bytes. Duplicate
   * names are not possible because the input is a map.
   */
  private static void applyImportHeaders(ProducerRecord<?, ?> record, Map<String, String> headers) {
    if (headers == null || headers.isEmpty()) {
      return;
    }
    for (Map.Entry<String, String> h : headers.entrySet()) {
      String hk = h.getKey();
      if (hk == null || hk.isBlank()) continue;
      String hv = h.getValue();
      record.headers().add(new RecordHeader(hk, hv == null ? null : hv.getBytes(StandardCharsets.UTF_8)));
    }
  }

  /**
   * A missing topic and any admin failure both end as IllegalStateException. The zero-partition
   * exception is caught by the outer catch and wrapped again with a broader message.
   */
  private int loadTopicPartitionCount(ConnectionDetails connection, String topic) {
    try (AdminClient admin = kafkaClientFactory.createAdminClient(connection)) {
      Map<String, TopicDescription> desc = admin.describeTopics(List.of(topic)).allTopicNames().get(10, TimeUnit.SECONDS);
      TopicDescription td = desc.get(topic);
      int partitionCount = td == null || td.partitions() == null ? 0 : td.partitions().size();
      if (partitionCount <= 0) {
        throw new IllegalStateException("Target topic does not exist: " + topic);
      }
      return partitionCount;
    } catch (Exception e) {
      throw new IllegalStateException("Target topic does not exist or is not reachable: " + topic, e);
    }
  }

  /**
   * Only messages that carry a partition are checked. For example, partition 3 on a 3-partition
   * topic fails with the allowed range 0..2.
   */
  private void validateImportPartitions(
      List<PlaybookImportFileParser.ImportedMessage> messages,
      String topic,
      int partitionCount
  ) {
    for (PlaybookImportFileParser.ImportedMessage message : messages) {
      if (message == null || message.partition() == null) {
        continue;
      }
      int partition = message.partition();
      if (partition < 0 || partition >= partitionCount) {
        throw new IllegalArgumentException(
            "Import file partition " + partition + " is out of range for topic " + topic + " (allowed 0.." + (partitionCount - 1) + ")"
        );
      }
    }
  }

  /**
   * Inclusive of both ends, and a reversed or equal range returns min. For example, (2,4) returns
   * 2, 3 or 4.
   */
  private static int randomBetween(int min, int max) {
    if (max <= min) {
      return min;
    }
    return ThreadLocalRandom.current().nextInt(min, max + 1);
  }

  /**
   * Long version with the same rules, used for delays in milliseconds.
   */
  private static long randomBetween(long min, long max) {
    if (max <= min) {
      return min;
    }
    return ThreadLocalRandom.current().nextLong(min, max + 1L);
  }

  /**
   * Sends one record and waits for the acknowledgement up to the factory's timeout. Only retriable
   * Kafka errors and timeouts are retried, up to three attempts with 250 ms and then 500 ms of
   * backoff; any other error fails at once with a message naming the attempts.
   */
  private <K, V> RecordMetadata sendProducerRecordWithRetry(
      String taskId,
      String context,
      KafkaProducer<K, V> producer,
      ProducerRecord<K, V> record
  ) {
    long futureTimeoutMs = kafkaClientFactory.producerFutureTimeoutMs();
    Throwable lastError = null;
    for (int attempt = 1; attempt <= PRODUCE_ATTEMPT_LIMIT; attempt++) {
      try {
        // Waiting on each send delivers records one at a time, so their order is kept even when a
        // send is retried.
        return producer.send(record).get(futureTimeoutMs, TimeUnit.MILLISECONDS);
      } catch (Exception e) {
        // The root cause decides whether to retry, because Future.get wraps the Kafka error in an
        // ExecutionException.
        Throwable root = rootCause(e);
        lastError = root;
        boolean retriable = isRetriableProduceFailure(root);
        if (!retriable || attempt == PRODUCE_ATTEMPT_LIMIT) {
          throw new IllegalStateException(describeProduceFailure(context, root, attempt), e);
        }
        // Retry notices go to the playbook log only; other task types retry without logging.
        appendTaskRetryLog(taskId, context + " retrying after attempt " + attempt + ": " + summarizeException(root));
        sleepBeforeProduceRetry(attempt);
      }
    }
    throw new IllegalStateException(describeProduceFailure(context, lastError, PRODUCE_ATTEMPT_LIMIT));
  }

  /**
   * Writes the line only when the task is a playbook task that still exists.
   */
  private void appendTaskRetryLog(String taskId, String line) {
    TaskDto task = taskStore.getById(taskId);
    if (task != null && task.playbook() != null) {
      taskService.appendPlaybookLog(taskId, line);
      return;
    }
  }

  private static boolean isRetriableProduceFailure(Throwable error) {
    // TimeoutException here is the concurrent one, thrown by Future.get when the send timeout
    // passes.
    return error instanceof RetriableException || error instanceof TimeoutException;
  }

  private static Throwable rootCause(Throwable error) {
    Throwable root = error;
    // Follows causes down to the deepest one. The self-reference check stops a loop on a throwable
    // that is its own cause.
    while (root != null && root.getCause() != null && root.getCause() != root) {
      root = root.getCause();
    }
    return root == null ? error : root;
  }

  private static String describeProduceFailure(String context, Throwable error, int attempts) {
    String prefix = context == null || context.isBlank() ? "Failed to produce record" : context;
    return prefix + " after " + attempts + " attempt(s): " + summarizeException(error);
  }

  private static void sleepBeforeProduceRetry(int attempt) {
    // Attempt 1 sleeps 250 ms and attempt 2 sleeps 500 ms; the cap would first apply on attempt 5
    // (4000 capped to 2000).
    long delay = Math.min(PRODUCE_RETRY_BACKOFF_MAX_MS, PRODUCE_RETRY_BACKOFF_MS * (1L << Math.max(0, attempt - 1)));
    try {
      Thread.sleep(delay);
    } catch (InterruptedException ie) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException("Interrupted while retrying produce", ie);
    }
  }

  /**
   * Optional overrides for create-topics. Both -partition and -partitions are accepted; a token
   * with neither prefix is rejected.
   */
  private CreateTopicsOverrides parseCreateTopicsOverrides(String[] parts, int startIndex) {
    Integer partitions = null;
    Integer replication = null;
    if (parts == null || startIndex >= parts.length) {
      return new CreateTopicsOverrides(null, null);
    }
    for (int i = startIndex; i < parts.length; i++) {
      String raw = parts[i] == null ? "" : parts[i].trim();
      if (raw.isEmpty()) continue;
      String k = raw.toLowerCase();
      if (k.startsWith("-partitions=") || k.startsWith("-partition=")) {
        String v = raw.substring(raw.indexOf('=') + 1).trim();
        partitions = parsePositiveShortInt(v, "partitions");
        continue;
      }
      if (k.startsWith("-replication-factor=")) {
        String v = raw.substring(raw.indexOf('=') + 1).trim();
        replication = parsePositiveShortInt(v, "replication-factor");
        continue;
      }
      throw new IllegalArgumentException("Unknown create-topics option: " + raw);
    }
    return new CreateTopicsOverrides(partitions, replication);
  }

  /**
   * Both -partitions and -replication-factor are required. -configs consumes the rest of the line,
   * written either as -configs=... or as -configs followed by tokens, so it must come last.
   */
  CreateTopicOptions parseCreateTopicOptions(String[] parts, int startIndex) {
    Integer partitions = null;
    Integer replication = null;
    Map<String, String> configs = new HashMap<>();
    if (parts == null || startIndex >= parts.length) {
      throw new IllegalArgumentException("create-topic requires -partitions=<n> and -replication-factor=<n>");
    }
    for (int i = startIndex; i < parts.length; i++) {
      String raw = parts[i] == null ? "" : parts[i].trim();
      if (raw.isEmpty()) continue;
      String k = raw.toLowerCase();
      if (k.startsWith("-partitions=") || k.startsWith("-partition=")) {
        String v = raw.substring(raw.indexOf('=') + 1).trim();
        partitions = parsePositiveShortInt(v, "partitions");
        continue;
      }
      if (k.startsWith("-replication-factor=")) {
        String v = raw.substring(raw.indexOf('=') + 1).trim();
        replication = parsePositiveShortInt(v, "replication-factor");
        continue;
      }
      // After -configs the loop breaks, so any token after it belongs to the config list.
      if (Objects.equals(k, "-configs") || k.startsWith("-configs=")) {
        String configsRaw;
        if (k.startsWith("-configs=")) {
          configsRaw = raw.substring(raw.indexOf('=') + 1).trim();
        } else {
          configsRaw = joinTokens(parts, i + 1);
        }
        // parseConfigsCsv throws on a malformed pair, which fails the command before any topic is
        // created.
        configs = parseConfigsCsv(configsRaw);
        break;
      }
      throw new IllegalArgumentException("Unknown create-topic option: " + raw);
    }

    if (partitions == null) throw new IllegalArgumentException("create-topic requires -partitions=<n>");
    if (replication == null) throw new IllegalArgumentException("create-topic requires -replication-factor=<n>");

    // Coerce suffixed durations into ms for *.ms topic configs.
    Map<String, String> coerced = coerceMsTopicConfigs(configs);

    return new CreateTopicOptions(partitions, replication, coerced);
  }

  /**
   * For keys ending in .ms, plain integers pass unchanged and suffixed durations become
   * milliseconds; other keys pass as they are. For example, retention.ms=7d becomes 604800000
   * while segment.bytes=1gb stays text. Blank keys and null values are dropped.
   */
  static Map<String, String> coerceMsTopicConfigs(Map<String, String> raw) {
    if (raw == null || raw.isEmpty()) {
      return Map.of();
    }
    Map<String, String> out = new HashMap<>();
    for (Map.Entry<String, String> e : raw.entrySet()) {
      String k0 = e.getKey();
      if (k0 == null || k0.trim().isEmpty()) continue;
      String k = k0.trim();
      String v = e.getValue();
      if (v == null) continue;
      if (!isMsTopicConfigKey(k)) {
        out.put(k, v);
        continue;
      }
      String vv = v.trim();
      // Integer values, including negatives such as retention.ms=-1, are kept exactly as written.
      if (vv.matches("-?\\d+")) {
        out.put(k, v);
        continue;
      }
      Long ms = parseDurationToMillis(vv);
      if (ms == null) {
        throw new IllegalArgumentException("Invalid duration for " + k + ": " + vv);
      }
      out.put(k, String.valueOf(ms));
    }
    return Map.copyOf(out);
  }

  static boolean isMsTopicConfigKey(String key) {
    String k = key == null ? "" : key.trim().toLowerCase();
    if (k.isEmpty()) return false;
    return k.endsWith(".ms");
  }

  /**
   * Accepts a decimal number with an optional unit word from ms up to years, with a month taken as
   * 30 days and a year as 365 days; no unit means milliseconds. For example, '1.5h' gives 5400000,
   * '2 weeks' gives 1209600000 and '10q' gives null.
   */
  static Long parseDurationToMillis(String raw) {
    String t = raw == null ? "" : raw.trim();
    if (t.isEmpty()) return null;
    java.util.regex.Pattern p = java.util.regex.Pattern.compile("^(-?\\d+(?:\\.\\d+)?)\\s*([a-zA-Z]+)?$");
    java.util.regex.Matcher m = p.matcher(t);
    if (!m.matches()) return null;
    double n;
    try {
      n = Double.parseDouble(m.group(1));
    } catch (Exception e) {
      return null;
    }
    if (!Double.isFinite(n)) return null;
    String unitRaw = m.group(2);
    if (unitRaw == null || unitRaw.trim().isEmpty()) {
      return Math.round(n); // no unit => ms
    }
    String u = unitRaw.trim().toLowerCase();
    long mul;
    // Units are matched after lowercasing, so 'MS' and 'Hours' work. Any unlisted unit returns
    // null, which the caller reports as an invalid duration.
    if (Objects.equals(u, "ms")) mul = 1L;
    else if (Objects.equals(u, "s") || Objects.equals(u, "sec") || Objects.equals(u, "secs") || Objects.equals(u, "second") || Objects.equals(u, "seconds")) mul = 1000L;
    else if (Objects.equals(u, "m") || Objects.equals(u, "min") || Objects.equals(u, "mins") || Objects.equals(u, "minute") || Objects.equals(u, "minutes")) mul = 60_000L;
    else if (Objects.equals(u, "h") || Objects.equals(u, "hr") || Objects.equals(u, "hrs") || Objects.equals(u, "hour") || Objects.equals(u, "hours")) mul = 3_600_000L;
    else if (Objects.equals(u, "d") || Objects.equals(u, "day") || Objects.equals(u, "days")) mul = 86_400_000L;
    else if (Objects.equals(u, "w") || Objects.equals(u, "wk") || Objects.equals(u, "wks") || Objects.equals(u, "week") || Objects.equals(u, "weeks")) mul = 7L * 86_400_000L;
    else if (Objects.equals(u, "mo") || Objects.equals(u, "mon") || Objects.equals(u, "month") || Objects.equals(u, "months")) mul = 30L * 86_400_000L;
    else if (Objects.equals(u, "y") || Objects.equals(u, "yr") || Objects.equals(u, "yrs") || Objects.equals(u, "year") || Objects.equals(u, "years")) mul = 365L * 86_400_000L;
    else return null;
    // The product is rounded to the nearest millisecond. A non-finite product returns null instead
    // of overflowing.
    double out = n * (double) mul;
    if (!Double.isFinite(out)) return null;
    return Math.round(out);
  }

  /**
   * Accepts 1..32767, the largest short value, for partition and replication counts; anything else
   * fails with the raw text.
   */
  private Integer parsePositiveShortInt(String raw, String field) {
    String trimmed = requiredTrim(raw, field);
    Integer parsed = tryParseInt(trimmed);
    if (parsed == null || parsed <= 0 || parsed > 32767) {
      throw new IllegalArgumentException("Invalid " + field + ": " + raw);
    }
    return parsed;
  }

  /**
   * Copies the shape and explicit configs of each matching source topic to the destination,
   * applying any overrides. A topic that already exists on the destination fails the whole
   * command.
   */
  private void createTopics(
      String taskId,
      ConnectionTopicPattern src,
      String destConnName,
      Integer partitionsOverride,
      Integer replicationFactorOverride
  ) {
    ConnectionDetails fromConn = connectionByName(src.connectionName());
    ConnectionDetails toConn = connectionByName(destConnName);
    try (AdminClient fromAdmin = kafkaClientFactory.createAdminClient(fromConn);
         AdminClient toAdmin = kafkaClientFactory.createAdminClient(toConn)) {
      List<String> topics = matchTopics(fromAdmin, src.topicPattern());
      if (topics.isEmpty()) {
        taskService.appendPlaybookLog(taskId, "No matching topics");
        return;
      }
      for (String topic : topics) {
        if (taskStore.getById(taskId) == null) return;
        if (topicExists(toAdmin, topic)) {
          throw new IllegalStateException("Destination already has topic: " + destConnName + ":" + topic);
        }
        try {
          TopicSpec spec = loadTopicSpec(fromAdmin, topic);
          int partitions = partitionsOverride == null ? spec.partitionCount() : partitionsOverride;
          int repl = replicationFactorOverride == null ? spec.replicationFactor() : replicationFactorOverride;
          TopicSpec effective = new TopicSpec(partitions, repl, spec.configs());
          // The replication factor is capped at the destination's broker count inside
          // ensureTopicExists, and the change is logged there.
          ensureTopicExists(taskId, destConnName, toAdmin, topic, effective);
          taskService.appendPlaybookLog(taskId, "Created: " + topic);
        } catch (Exception e) {
          taskService.appendPlaybookLog(taskId, "ERROR creating: " + topic + " (" + summarizeException(e) + ")");
          throw e;
        }
      }
    }
  }

  /**
   * Empties every matching topic on one connection through the topic service, checking
   * cancellation between topics.
   */
  private void clearTopics(String taskId, ConnectionTopicPattern tgt) {
    ConnectionDetails c = connectionByName(tgt.connectionName());
    try (AdminClient admin = kafkaClientFactory.createAdminClient(c)) {
      List<String> topics = matchTopics(admin, tgt.topicPattern());
      if (topics.isEmpty()) {
        taskService.appendPlaybookLog(taskId, "No matching topics");
        return;
      }
      for (String topic : topics) {
        if (taskStore.getById(taskId) == null) return;
        topicService.emptyTopic(admin, topic);
        taskService.appendPlaybookLog(taskId, "Cleared: " + topic);
      }
    }
  }

  /**
   * Deletes every matching topic and waits up to 30 s for each to disappear, so a later
   * create-topic with the same name does not collide.
   */
  private void deleteTopics(String taskId, ConnectionTopicPattern tgt) {
    ConnectionDetails c = connectionByName(tgt.connectionName());
    try (AdminClient admin = kafkaClientFactory.createAdminClient(c)) {
      List<String> topics = matchTopics(admin, tgt.topicPattern());
      if (topics.isEmpty()) {
        taskService.appendPlaybookLog(taskId, "No matching topics");
        return;
      }
      for (String topic : topics) {
        if (taskStore.getById(taskId) == null) return;
        topicService.deleteTopic(admin, topic);
        waitForTopicToDisappear(taskId, admin, topic, 30_000);
        taskService.appendPlaybookLog(taskId, "Deleted: " + topic);
      }
    }
  }

  /**
   * Copies explicit, non-default config overrides from each matching source topic onto the
   * same-named destination topic, clamped to the destination's replication factor. A missing
   * destination topic fails the command.
   */
  private void updateConfigs(String taskId, ConnectionTopicPattern src, String destConnName) {
    ConnectionDetails fromConn = connectionByName(src.connectionName());
    ConnectionDetails toConn = connectionByName(destConnName);
    try (AdminClient fromAdmin = kafkaClientFactory.createAdminClient(fromConn);
         AdminClient toAdmin = kafkaClientFactory.createAdminClient(toConn)) {
      List<String> topics = matchTopics(fromAdmin, src.topicPattern());
      if (topics.isEmpty()) {
        taskService.appendPlaybookLog(taskId, "No matching topics");
        return;
      }
      for (String topic : topics) {
        if (taskStore.getById(taskId) == null) return;
        if (!topicExists(toAdmin, topic)) {
          throw new IllegalStateException("Destination missing topic: " + destConnName + ":" + topic);
        }
        Map<String, String> cfg = loadCopyableTopicConfigs(fromAdmin, topic);
        int destRf = topicReplicationFactor(toAdmin, topic);
        Map<String, String> safeConfigs =
            sanitizeConfigsForDestination(taskId, destConnName, topic, destRf, cfg, "apply");
        topicService.applyTopicConfigs(toAdmin, topic, safeConfigs);
        taskService.appendPlaybookLog(taskId, "Updated configs: " + topic);
      }
    }
  }

  /**
   * Creates any missing destination topic from the source spec, then copies all records of each
   * topic partition by partition, with no delay between records.
   */
  private void copyData(String taskId, ConnectionTopicPattern src, String destConnName) {
    ConnectionDetails fromConn = connectionByName(src.connectionName());
    ConnectionDetails toConn = connectionByName(destConnName);
    try (AdminClient fromAdmin = kafkaClientFactory.createAdminClient(fromConn);
         AdminClient toAdmin = kafkaClientFactory.createAdminClient(toConn)) {
      List<String> topics = matchTopics(fromAdmin, src.topicPattern());
      if (topics.isEmpty()) {
        taskService.appendPlaybookLog(taskId, "No matching topics");
        return;
      }
      for (String topic : topics) {
        if (taskStore.getById(taskId) == null) return;
        if (!topicExists(toAdmin, topic)) {
          TopicSpec spec = loadTopicSpec(fromAdmin, topic);
          ensureTopicExists(taskId, destConnName, toAdmin, topic, spec);
        }
        taskService.appendPlaybookLog(taskId, "Copying: " + topic);
        copyTopicData(taskId, fromConn, topic, toConn, topic, 0L);
        taskService.appendPlaybookLog(taskId, "Copied: " + topic);
      }
    }
  }

  /**
   * Same as copyData, except each copied record is followed by a random pause of up to maxDelayMs.
   */
  private void slowCopyData(String taskId, ConnectionTopicPattern src, String destConnName, long maxDelayMs) {
    ConnectionDetails fromConn = connectionByName(src.connectionName());
    ConnectionDetails toConn = connectionByName(destConnName);
    try (AdminClient fromAdmin = kafkaClientFactory.createAdminClient(fromConn);
         AdminClient toAdmin = kafkaClientFactory.createAdminClient(toConn)) {
      List<String> topics = matchTopics(fromAdmin, src.topicPattern());
      if (topics.isEmpty()) {
        taskService.appendPlaybookLog(taskId, "No matching topics");
        return;
      }
      for (String topic : topics) {
        if (taskStore.getById(taskId) == null) return;
        if (!topicExists(toAdmin, topic)) {
          TopicSpec spec = loadTopicSpec(fromAdmin, topic);
          ensureTopicExists(taskId, destConnName, toAdmin, topic, spec);
        }
        taskService.appendPlaybookLog(taskId, "Copying slowly: " + topic);
        copyTopicData(taskId, fromConn, topic, toConn, topic, maxDelayMs);
        taskService.appendPlaybookLog(taskId, "Copied: " + topic);
      }
    }
  }

  /**
   * Copies one topic without a filter, using default options and a throwaway progress list. It
   * chooses byte or string copying by whether the destination topic has a registered schema.
   */
  private void copyTopicData(
      String taskId,
      ConnectionDetails fromConn,
      String fromTopic,
      ConnectionDetails toConn,
      String toTopic,
      long perMessageMaxDelayMs
  ) {
    // Partition count: assume same as source topic; destination may differ if it was precreated.
    int partitions = partitionCount(fromConn, fromTopic);
    // A topic with no partitions, or one missing from the description, is copied as if it had one
    // partition.
    if (partitions <= 0) {
      partitions = 1;
    }

    // A destination with a schema gets the original bytes so the schema framing survives;
    // otherwise records are decoded to text.
    boolean destinationHasSchema = topicHasAnySchema(toConn, toTopic);

    Properties producerProps = kafkaClientFactory.producerProps(toConn);
    if (destinationHasSchema) {
      try (KafkaProducer<byte[], byte[]> producer =
               new KafkaProducer<>(producerProps, new ByteArraySerializer(), new ByteArraySerializer())) {
        for (int partition = 0; partition < partitions; partition++) {
          if (taskStore.getById(taskId) == null) return;
          copyPartitionToBytes(
              taskId,
              fromConn,
              fromTopic,
              toTopic,
              partition,
              producer,
              new ArrayList<>(),
              new CopyTopicTaskOptionsDto(false, "", "", null, true, true, false, true),
              perMessageMaxDelayMs
          );
        }
        producer.flush();
      }
      return;
    }
    try (KafkaProducer<String, String> producer = new KafkaProducer<>(producerProps, new StringSerializer(), new StringSerializer())) {
      for (int partition = 0; partition < partitions; partition++) {
        if (taskStore.getById(taskId) == null) return;
        copyPartitionToStrings(
            taskId,
            fromConn,
            fromTopic,
            toTopic,
            partition,
            producer,
            new ArrayList<>(),
            new CopyTopicTaskOptionsDto(false, "", "", null, true, true, false, true),
            perMessageMaxDelayMs
        );
      }
      producer.flush();
    }
  }

  /**
   * Copies one partition from its beginning to the end offset captured at start. Key and value are
   * decoded to text with renderForCopy and the optional filter is applied. Output goes through
   * CopyTopicRecordBuilder with the source partition and timestamp, and progress is updated in the
   * shared list and the store.
   */
  private void copyPartitionToStrings(
      String taskId,
      ConnectionDetails fromConn,
      String fromTopic,
      String toTopic,
      int partition,
      KafkaProducer<String, String> producer,
      List<CopyTopicPartitionProgressDto> progress,
      CopyTopicTaskOptionsDto opts,
      long perMessageMaxDelayMs
  ) {
    Properties consumerProps = kafkaClientFactory.consumerProps(fromConn);
    // A unique group id with no commits keeps the copy from touching the offsets of any existing
    // consumer group.
    consumerProps.put("group.id", "kafka_streamyard_copy_" + java.util.UUID.randomUUID());
    consumerProps.put("enable.auto.commit", "false");
    consumerProps.put("auto.offset.reset", "earliest");
    // Caps each poll at 1000 records, which bounds how long the loop runs between cancellation
    // checks.
    consumerProps.put("max.poll.records", "1000");

    TopicPartition tp = new TopicPartition(fromTopic, partition);
    try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(consumerProps, new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
      // assign plus seekToBeginning reads exactly this partition from its earliest retained
      // offset, with no group rebalancing.
      consumer.assign(List.of(tp));
      consumer.seekToBeginning(List.of(tp));

      Map<TopicPartition, Long> begin = consumer.beginningOffsets(List.of(tp));
      Map<TopicPartition, Long> end = consumer.endOffsets(List.of(tp));
      long startOffset = begin.getOrDefault(tp, 0L);
      long endOffset = end.getOrDefault(tp, 0L);

      setProgress(progress, partition, startOffset, endOffset, startOffset, 0);
      taskService.updateCopyPartitionProgress(taskId, progress);

      long copiedCount = 0;
      long lastCommitAt = System.currentTimeMillis();
      Set<TopicPartition> done = new HashSet<>();
      // done holds at most this one partition and works only as the loop-exit flag.
      while (done.isEmpty()) {
        if (taskStore.getById(taskId) == null) return;
        ConsumerRecords<byte[], byte[]> records = consumer.poll(Duration.ofMillis(500));
        for (ConsumerRecord<byte[], byte[]> r : records) {
          // Records at or past the captured end arrived after the copy started; the first one
          // found ends this partition's copy.
          if (r.offset() >= endOffset) {
            done.add(tp);
            break;
          }
          String keyText = renderForCopy(fromConn, fromTopic, false, r.key());
          String valueText = renderForCopy(fromConn, fromTopic, true, r.value());
          String filterExpr = opts == null ? null : opts.filter();
          // A filter error counts as no match, so a bad expression drops records instead of
          // failing the copy.
          if (filterExpr != null && !filterExpr.isBlank()) {
            boolean ok;
            try {
              ok = filterEngine.matches(
                  filterExpr,
                  keyText,
                  valueText,
                  r.timestamp(),
                  r.partition(),
                  r.offset(),
                  r.headers(),
                  copyFilterFormat(fromConn == null ? null : fromConn.keyFormat(), keyText),
                  copyFilterFormat(fromConn == null ? null : fromConn.messageFormat(), valueText)
              );
            } catch (Exception ignored) {
              ok = false;
            }
            if (!ok) {
              continue;
            }
          }
          ProducerRecord<String, String> out = CopyTopicRecordBuilder.buildStringRecord(toTopic, r.partition(), r.timestamp(), keyText, valueText, r.headers(), opts);
          sendProducerRecordWithRetry(
              taskId,
              "Failed to copy record from " + fromTopic + " partition " + partition + " offset " + r.offset() + " to " + toTopic,
              producer,
              out
          );
          if (perMessageMaxDelayMs > 0L) {
            // Uniform random delay of 0..max ms inclusive; nextLong(bound) excludes bound, hence
            // the +1.
            long delay = java.util.concurrent.ThreadLocalRandom.current().nextLong(perMessageMaxDelayMs + 1);
            if (delay > 0) {
              try {
                Thread.sleep(delay);
              } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return;
              }
            }
          }
          copiedCount += 1;

          long now = System.currentTimeMillis();
          // Progress is saved every 1000 copied records or after more than a second, with current
          // set to the offset of the record just copied.
          if (copiedCount % 1000 == 0 || (now - lastCommitAt) > 1000) {
            producer.flush();
            setProgress(progress, partition, startOffset, endOffset, r.offset(), copiedCount);
            taskService.updateCopyPartitionProgress(taskId, progress);
            lastCommitAt = now;
          }
        }

        // If we have caught up to end offset, we are done.
        long pos = consumer.position(tp);
        // Once the position passes the captured end, the partition is done, even if the last poll
        // returned nothing.
        if (pos >= endOffset) {
          done.add(tp);
        }
        // An empty partition, with end at or before start and no records, ends the loop on its
        // first pass.
        if (records.isEmpty() && endOffset <= startOffset) {
          done.add(tp);
        }
      }
      // Marks current as the end offset. The caller writes this last update to the store.
      setProgress(progress, partition, startOffset, endOffset, endOffset, copiedCount);
    }
  }

  /**
   * Same flow as the string copier, but the original key and value bytes are forwarded unchanged.
   * Decoding to text happens only when a filter needs it.
   */
  private void copyPartitionToBytes(
      String taskId,
      ConnectionDetails fromConn,
      String fromTopic,
      String toTopic,
      int partition,
      KafkaProducer<byte[], byte[]> producer,
      List<CopyTopicPartitionProgressDto> progress,
      CopyTopicTaskOptionsDto opts,
      long perMessageMaxDelayMs
  ) {
    Properties consumerProps = kafkaClientFactory.consumerProps(fromConn);
    consumerProps.put("group.id", "kafka_streamyard_copy_" + java.util.UUID.randomUUID());
    consumerProps.put("enable.auto.commit", "false");
    consumerProps.put("auto.offset.reset", "earliest");
    consumerProps.put("max.poll.records", "1000");

    TopicPartition tp = new TopicPartition(fromTopic, partition);
    try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(consumerProps, new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
      consumer.assign(List.of(tp));
      consumer.seekToBeginning(List.of(tp));

      Map<TopicPartition, Long> begin = consumer.beginningOffsets(List.of(tp));
      Map<TopicPartition, Long> end = consumer.endOffsets(List.of(tp));
      long startOffset = begin.getOrDefault(tp, 0L);
      long endOffset = end.getOrDefault(tp, 0L);

      setProgress(progress, partition, startOffset, endOffset, startOffset, 0);
      taskService.updateCopyPartitionProgress(taskId, progress);

      long copiedCount = 0;
      long lastCommitAt = System.currentTimeMillis();
      Set<TopicPartition> done = new HashSet<>();
      while (done.isEmpty()) {
        if (taskStore.getById(taskId) == null) return;
        ConsumerRecords<byte[], byte[]> records = consumer.poll(Duration.ofMillis(500));
        for (ConsumerRecord<byte[], byte[]> r : records) {
          if (r.offset() >= endOffset) {
            done.add(tp);
            break;
          }
          String filterExpr = opts == null ? null : opts.filter();
          if (filterExpr != null && !filterExpr.isBlank()) {
            String keyText = renderForCopy(fromConn, fromTopic, false, r.key());
            String valueText = renderForCopy(fromConn, fromTopic, true, r.value());
            boolean ok;
            try {
              ok = filterEngine.matches(
                  filterExpr,
                  keyText,
                  valueText,
                  r.timestamp(),
                  r.partition(),
                  r.offset(),
                  r.headers(),
                  copyFilterFormat(fromConn == null ? null : fromConn.keyFormat(), keyText),
                  copyFilterFormat(fromConn == null ? null : fromConn.messageFormat(), valueText)
              );
            } catch (Exception ignored) {
              ok = false;
            }
            if (!ok) {
              continue;
            }
          }
          ProducerRecord<byte[], byte[]> out = CopyTopicRecordBuilder.buildBytesRecord(toTopic, r.partition(), r.timestamp(), r.key(), r.value(), r.headers(), opts);
          sendProducerRecordWithRetry(
              taskId,
              "Failed to copy record from " + fromTopic + " partition " + partition + " offset " + r.offset() + " to " + toTopic,
              producer,
              out
          );
          if (perMessageMaxDelayMs > 0L) {
            long delay = java.util.concurrent.ThreadLocalRandom.current().nextLong(perMessageMaxDelayMs + 1);
            if (delay > 0) {
              try {
                Thread.sleep(delay);
              } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return;
              }
            }
          }
          copiedCount += 1;

          long now = System.currentTimeMillis();
          if (copiedCount % 1000 == 0 || (now - lastCommitAt) > 1000) {
            producer.flush();
            setProgress(progress, partition, startOffset, endOffset, r.offset(), copiedCount);
            taskService.updateCopyPartitionProgress(taskId, progress);
            lastCommitAt = now;
          }
        }
        long pos = consumer.position(tp);
        if (pos >= endOffset) {
          done.add(tp);
        }
        if (records.isEmpty() && endOffset <= startOffset) {
          done.add(tp);
        }
      }
      setProgress(progress, partition, startOffset, endOffset, endOffset, copiedCount);
    }
  }

  /**
   * True when the latest version of either the topic-key or topic-value subject has a positive id
   * and a non-blank schema. Any lookup error counts as no schema for that side.
   */
  private boolean topicHasAnySchema(ConnectionDetails conn, String topicName) {
    String t = Objects.toString(topicName, "").trim();
    if (t.isEmpty()) {
      return false;
    }
    try {
      JsonNode key = schemaRegistryClient.fetchSubjectVersion(conn, t + "-key", "latest");
      int keyId = key.path("id").asInt(-1);
      String keySchema = key.path("schema").asText(null);
      if (keyId > 0 && keySchema != null && !keySchema.isBlank()) {
        return true;
      }
    } catch (Exception ignored) {
    }
    try {
      JsonNode val = schemaRegistryClient.fetchSubjectVersion(conn, t + "-value", "latest");
      int id = val.path("id").asInt(-1);
      String schema = val.path("schema").asText(null);
      return id > 0 && schema != null && !schema.isBlank();
    } catch (Exception ignored) {
      return false;
    }
  }

  private static String bytesToUtf8(byte[] bytes) {
    if (bytes == null) return null;
    return new String(bytes, StandardCharsets.UTF_8);
  }

  /**
   * Text that looks like a JSON object or array is filtered as Json whatever the connection says.
   * For example, '[1,2]' gives Json and 'abc' gives the configured format.
   */
  static String copyFilterFormat(String configuredFormat, String renderedValue) {
    String trimmed = Objects.toString(renderedValue, "").trim();
    if ((trimmed.startsWith("{") && trimmed.endsWith("}")) || (trimmed.startsWith("[") && trimmed.endsWith("]"))) {
      return "Json";
    }
    return configuredFormat;
  }

  /**
   * Turns raw bytes into text. Wire-format payloads are decoded with the schema whose id is in
   * their header: JSON as UTF-8, Avro and Protobuf as JSON, other types as base64. Bytes that are
   * not in wire format, signalled by IllegalArgumentException, are read as UTF-8.
   */
  String renderForCopy(ConnectionDetails conn, String topic, boolean isValue, byte[] rawBytes) {
    if (rawBytes == null) return null;
    try {
      SchemaWireDecoder.Decoded decoded = SchemaWireDecoder.decodeMagicAndId(rawBytes);
      SchemaRegistryClient.SchemaItem item = schemaRegistryClient.fetchSchema(conn, topic, isValue, Integer.toString(decoded.schemaId()));
      String type = Objects.toString(item.schemaType(), "").trim().toUpperCase();
      // A blank schema type is treated as Avro.
      if (type.isEmpty()) type = "AVRO";
      if (Objects.equals(type, "JSON") || Objects.equals(type, "JSON_SCHEMA") || Objects.equals(type, "JSONSCHEMA")) {
        return SchemaWireDecoder.decodeJsonPayloadUtf8(decoded.payload());
      }
      if (Objects.equals(type, "AVRO")) {
        return SchemaWireDecoder.decodeAvroPayloadJson(item.schema(), decoded.payload());
      }
      if (Objects.equals(type, "PROTOBUF")) {
        return SchemaWireDecoder.decodeProtobufPayloadJson(item.schema(), decoded.payload());
      }
      // Unknown/other schema type: fall back to base64 of the schema-stripped payload.
      return java.util.Base64.getEncoder().encodeToString(decoded.payload());
    } catch (IllegalArgumentException ignored) {
      // The decoder's IllegalArgumentException is taken to mean the bytes have no wire-format
      // header, so they are returned as plain text.
      return bytesToUtf8(rawBytes);
    } catch (Exception ignored) {
      // When schema resolution or decode fails, fall back to base64 of the payload,
      // or to the raw string if the bytes are not in wire format.
      try {
        SchemaWireDecoder.Decoded decoded = SchemaWireDecoder.decodeMagicAndId(rawBytes);
        return java.util.Base64.getEncoder().encodeToString(decoded.payload());
      } catch (Exception ignored2) {
        return bytesToUtf8(rawBytes);
      }
    }
  }

  /**
   * Splits at the first colon, so a pattern may contain further colons. For example,
   * 'prod:orders-*' gives ('prod', 'orders-*'); a missing connection or pattern part is rejected
   * with the raw text.
   */
  private ConnectionTopicPattern parseConnTopicPattern(String raw) {
    String trimmed = requiredTrim(raw, "connTopic");
    int idx = trimmed.indexOf(':');
    if (idx < 0) {
      throw new IllegalArgumentException("Expected conn:topicPattern but got: " + trimmed);
    }
    if (idx == 0) {
      throw new IllegalArgumentException("Connection name is blank in conn:topicPattern; got: " + trimmed);
    }
    if (idx == trimmed.length() - 1) {
      throw new IllegalArgumentException("Topic pattern is blank in conn:topicPattern; got: " + trimmed);
    }
    String conn = requiredTrim(trimmed.substring(0, idx), "connection");
    String pattern = requiredTrim(trimmed.substring(idx + 1), "topicPattern");
    return new ConnectionTopicPattern(conn, pattern);
  }

  /**
   * Lists all topics, keeps those matching the compiled pattern, and sorts them case-insensitively
   * so commands visit topics in a stable order.
   */
  private List<String> matchTopics(AdminClient admin, String topicPattern) {
    String pat = requiredTrim(topicPattern, "topicPattern");
    TopicMatchers matchers = compileTopicPatterns(pat);
    List<String> all = listTopicNames(admin);
    List<String> out = new ArrayList<>();
    for (String t : all) {
      if (t == null) continue;
      if (topicMatches(matchers, t)) out.add(t);
    }
    out.sort(String.CASE_INSENSITIVE_ORDER);
    return List.copyOf(out);
  }

  /**
   * Every include must match, so 'a*+*b' needs both. No include at all matches nothing.
   */
  private boolean topicMatches(TopicMatchers matchers, String topicName) {
    if (matchers == null || matchers.includes() == null || matchers.includes().isEmpty()) return false;
    for (Pattern p : matchers.includes()) {
      if (p == null) continue;
      if (!p.matcher(topicName).matches()) return false;
    }
    if (matchers.excludes() != null && !matchers.excludes().isEmpty()) {
      for (Pattern p : matchers.excludes()) {
        if (p == null) continue;
        if (p.matcher(topicName).matches()) return false;
      }
    }
    return true;
  }

  /**
   * Pattern syntax: '+' joins include terms that must all match, and inside a term a '-' between
   * two '*' starts an exclude term. Terms with '*' are anchored globs and terms without are
   * substring matches, both case-insensitive. For example, '*orders*-*test*' matches 'orders_eu'
   * but not 'orders_test'.
   */
  private TopicMatchers compileTopicPatterns(String raw) {
    final String pat = raw == null ? "" : raw.trim();
    if (pat.isEmpty()) {
      return new TopicMatchers(List.of(java.util.regex.Pattern.compile("^$")), List.of());
    }

    final String[] plusParts = pat.split("\\+");
    List<Pattern> includes = new ArrayList<>();
    List<Pattern> excludes = new ArrayList<>();

    for (String plusPart : plusParts) {
      if (plusPart == null) continue;
      String p = plusPart.trim();
      if (p.isEmpty()) continue;

      // Split on '-' only when between '*' and '*'.
      String[] minusParts = p.split("(?<=\\*)-(?=\\*)");
      // A plain '-' inside a name such as 'orders-v2' is not between two '*', so it stays a
      // literal character in the term.
      for (int i = 0; i < minusParts.length; i++) {
        String t = minusParts[i];
        if (t == null) continue;
        t = t.trim();
        if (t.isEmpty()) continue;

        Pattern compiled;
        if (t.indexOf('*') >= 0) {
          compiled = globToRegex(t);
        } else {
          compiled = java.util.regex.Pattern.compile(".*" + java.util.regex.Pattern.quote(t) + ".*", java.util.regex.Pattern.CASE_INSENSITIVE);
        }
        if (i == 0) includes.add(compiled);
        else excludes.add(compiled);
      }
    }

    // When every term was blank, as in a pattern made only of '+', the whole text is used as a
    // single glob.
    if (includes.isEmpty()) {
      includes.add(globToRegex(pat));
    }
    return new TopicMatchers(List.copyOf(includes), List.copyOf(excludes));
  }

  private List<String> listTopicNames(AdminClient admin) {
    try {
      return new ArrayList<>(admin.listTopics().names().get(10, TimeUnit.SECONDS));
    } catch (Exception e) {
      throw new IllegalStateException("Failed to list topics", e);
    }
  }

  /**
   * Only '*' is a wildcard; other regex metacharacters are escaped, and the match is anchored and
   * case-insensitive. For example, 'a.b*' becomes ^a\.b.*$, so 'a.bc' matches and 'axbc' does not.
   */
  private Pattern globToRegex(String pattern) {
    String pat = pattern == null ? "" : pattern.trim();
    if (pat.isEmpty()) return Pattern.compile("^$");

    StringBuilder sb = new StringBuilder();
    sb.append('^');
    for (int i = 0; i < pat.length(); i++) {
      char c = pat.charAt(i);
      if (c == '*') {
        sb.append(".*");
        continue;
      }
      // Escape regex metacharacters.
      if ("\\.[]{}()+-^$|?".indexOf(c) >= 0) sb.append('\\');
      // Characters outside the escape set, including letters, '/' and '_', are copied as they are.
      sb.append(c);
    }
    sb.append('$');
    return Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
  }

  /**
   * Any describe failure, including a timeout or connection error, counts as the topic not
   * existing.
   */
  private boolean topicExists(AdminClient admin, String topic) {
    try {
      admin.describeTopics(List.of(topic)).allTopicNames().get(10, TimeUnit.SECONDS);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Returns 0 when the cluster cannot be described; callers treat 0 as unknown and cap the
   * replication factor at 1 instead.
   */
  private int brokerCount(AdminClient admin) {
    try {
      List<org.apache.kafka.common.Node> nodes =
          List.copyOf(admin.describeCluster().nodes().get(10, TimeUnit.SECONDS));
      return nodes.size();
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Uses the first partition's replica count, and falls back to 1 when the topic cannot be
   * described or has no partitions.
   */
  private int topicReplicationFactor(AdminClient admin, String topic) {
    try {
      Map<String, TopicDescription> desc =
          admin.describeTopics(List.of(topic)).allTopicNames().get(10, TimeUnit.SECONDS);
      TopicDescription td = desc.get(topic);
      if (td == null || td.partitions() == null || td.partitions().isEmpty()) return 1;
      return Math.max(1, td.partitions().getFirst().replicas().size());
    } catch (Exception e) {
      return 1;
    }
  }

  /**
   * Changes a topic's replication factor by reassigning every partition to one replica set, the
   * lowest broker ids up to rf. It caps rf at the broker count, skips the work when the current rf
   * already matches, and waits up to 60 s for this topic's reassignments to finish before
   * returning the effective rf.
   */
  private int applyReplicationFactor(String taskId, String connName, AdminClient admin, String topic, int desiredRf) {
    int brokers = brokerCount(admin);
    int reqRf = Math.max(1, desiredRf);
    // When the broker count is unknown, the request stays uncapped here, and the broker listing
    // below rejects a value that is too large.
    int rf = brokers > 0 ? Math.min(reqRf, brokers) : reqRf;
    if (reqRf != rf && taskId != null) {
      taskService.appendPlaybookLog(
          taskId,
          "Adjusted requested replication.factor for " + topic + " on " + connName + ": " + reqRf + " -> " + rf + " (dest brokers=" + brokers + ")"
      );
    }

    int current = topicReplicationFactor(admin, topic);
    if (current == rf) return rf;

    List<Integer> brokerIds;
    try {
      brokerIds = admin.describeCluster().nodes().get(10, TimeUnit.SECONDS).stream()
          .filter(Objects::nonNull)
          .map(org.apache.kafka.common.Node::id)
          .sorted()
          .toList();
    } catch (Exception e) {
      throw new IllegalStateException("Failed to list brokers for " + connName, e);
    }
    if (brokerIds.isEmpty()) {
      throw new IllegalStateException("No brokers available for " + connName);
    }
    if (rf > brokerIds.size()) {
      throw new IllegalStateException("Requested replication.factor=" + rf + " but only " + brokerIds.size() + " broker(s) available");
    }

    // For example, brokers [1,2,3] with rf 2 assign every partition to [1,2], with broker 1 first
    // as the preferred leader.
    List<Integer> replicaBrokers = brokerIds.subList(0, rf);

    List<TopicPartition> partitions;
    try {
      Map<String, TopicDescription> desc = admin.describeTopics(List.of(topic)).allTopicNames().get(10, TimeUnit.SECONDS);
      TopicDescription td = desc.get(topic);
      int parts = td == null || td.partitions() == null ? 0 : td.partitions().size();
      if (parts <= 0) parts = 1;
      List<TopicPartition> tmp = new ArrayList<>();
      for (int p = 0; p < parts; p++) tmp.add(new TopicPartition(topic, p));
      partitions = List.copyOf(tmp);
    } catch (Exception e) {
      throw new IllegalStateException("Failed to load topic partitions: " + topic, e);
    }

    if (taskId != null) {
      taskService.appendPlaybookLog(taskId, "Reassigning replication factor for " + topic + " on " + connName + ": " + current + " -> " + rf);
    }

    // One reassignment entry per partition, all with the same replica list.
    Map<org.apache.kafka.common.TopicPartition, java.util.Optional<org.apache.kafka.clients.admin.NewPartitionReassignment>> req = new HashMap<>();
    for (org.apache.kafka.common.TopicPartition tp : partitions) {
      req.put(tp, java.util.Optional.of(new org.apache.kafka.clients.admin.NewPartitionReassignment(replicaBrokers)));
    }

    try {
      admin.alterPartitionReassignments(req).all().get(30, TimeUnit.SECONDS);
    } catch (Exception e) {
      throw new IllegalStateException("Failed to start reassignment for: " + topic, e);
    }

    // Waits at most 60 s, polling every 500 ms. Errors while listing are ignored and retried.
    long deadline = System.currentTimeMillis() + 60_000;
    while (System.currentTimeMillis() < deadline) {
      try {
        org.apache.kafka.clients.admin.ListPartitionReassignmentsResult res = admin.listPartitionReassignments();
        Map<org.apache.kafka.common.TopicPartition, ?> ongoing = res.reassignments().get(10, TimeUnit.SECONDS);
        boolean any = false;
        if (ongoing != null) {
          for (org.apache.kafka.common.TopicPartition tp : ongoing.keySet()) {
            if (tp != null && Objects.equals(tp.topic(), topic)) {
              any = true;
              break;
            }
          }
        }
        // Done when no ongoing reassignment involves this topic; reassignments of other topics are
        // ignored.
        if (!any) {
          return rf;
        }
      } catch (Exception ignored) {
      }
      try {
        Thread.sleep(500);
      } catch (InterruptedException ie) {
        Thread.currentThread().interrupt();
        return rf;
      }
    }

    throw new IllegalStateException("Timed out waiting for replication reassignment: " + topic);
  }

  /**
   * Falls back to 1 partition and replication factor 1 when the description is empty, then adds
   * the copyable configs.
   */
  private TopicSpec loadTopicSpec(AdminClient admin, String topic) {
    final Map<String, TopicDescription> byName;
    try {
      byName = admin.describeTopics(List.of(topic)).allTopicNames().get(10, TimeUnit.SECONDS);
    } catch (Exception e) {
      throw new IllegalStateException("Failed to load topic: " + topic, e);
    }
    TopicDescription t = byName.get(topic);
    int partitions = 1;
    int replication = 1;
    if (t != null && t.partitions() != null && !t.partitions().isEmpty()) {
      partitions = Math.max(1, t.partitions().size());
      try {
        replication = Math.max(1, t.partitions().getFirst().replicas().size());
      } catch (Exception e) {
        replication = 1;
      }
    }
    Map<String, String> cfg = loadCopyableTopicConfigs(admin, topic);
    return new TopicSpec(partitions, replication, cfg);
  }

  /**
   * Returns only explicit overrides that are writable and not sensitive; defaults are left for the
   * destination to apply. Any admin failure is wrapped with the topic name.
   */
  private Map<String, String> loadCopyableTopicConfigs(AdminClient admin, String topic) {
    try {
      ConfigResource cr = new ConfigResource(ConfigResource.Type.TOPIC, topic);
      DescribeConfigsResult res = admin.describeConfigs(List.of(cr));
      Map<ConfigResource, Config> byRes = res.all().get(10, TimeUnit.SECONDS);
      Config cfg = byRes.get(cr);
      if (cfg == null || cfg.entries() == null || cfg.entries().isEmpty()) {
        return Map.of();
      }
      Map<String, String> out = new HashMap<>();
      for (ConfigEntry ce : cfg.entries()) {
        if (ce == null) continue;
        String name = ce.name();
        if (name == null || name.trim().isEmpty()) continue;
        if (ce.isReadOnly()) continue;
        // Copy explicit topic overrides only; default values are left to the destination.
        if (ce.isDefault()) continue;
        // Sensitive entries are skipped along with read-only ones, so they are never copied to
        // another cluster.
        if (ce.isSensitive()) continue;
        String v = ce.value();
        if (v == null) continue;
        out.put(name, v);
      }
      return Map.copyOf(out);
    } catch (Exception e) {
      throw new IllegalStateException("Failed to load topic configs: " + topic, e);
    }
  }

  /**
   * Creates a topic shaped like basedOn unless it already exists, capping the replication factor
   * at the destination's broker count. A null spec means 1 partition, rf 1 and no configs.
   */
  private void ensureTopicExists(String taskId, String destConnName, AdminClient admin, String topic, TopicSpec basedOn) {
    if (topicExists(admin, topic)) {
      return;
    }
    int brokers = brokerCount(admin);
    int maxRf = brokers <= 0 ? 1 : brokers;
    int src = basedOn == null ? 1 : Math.max(1, basedOn.replicationFactor());
    int rf = Math.max(1, Math.min(src, maxRf));
    int partitions = basedOn == null ? 1 : Math.max(1, basedOn.partitionCount());
    if (taskId != null && destConnName != null && src != rf) {
      taskService.appendPlaybookLog(
          taskId,
          "Adjusted replication factor for " + topic + " on " + destConnName + ": " + src + " -> " + rf + " (dest brokers=" + maxRf + ")"
      );
    }
    Map<String, String> cfg = basedOn == null || basedOn.configs() == null ? Map.of() : basedOn.configs();
    Map<String, String> safeConfigs =
        sanitizeConfigsForDestination(taskId, destConnName, topic, rf, cfg, "create");
    topicService.createTopic(admin, topic, partitions, rf, safeConfigs);
    waitForTopicToAppear(admin, topic, 30_000);
  }

  /**
   * Removes the replication-throttling replica lists and keeps min.insync.replicas within
   * 1..destRf, dropping it if it is not an integer. For example, 3 with destRf 2 becomes 2 and is
   * logged. mode only labels the log lines.
   */
  private Map<String, String> sanitizeConfigsForDestination(
      String taskId,
      String destConnName,
      String topic,
      int destRf,
      Map<String, String> sourceConfigs,
      String mode
  ) {
    if (sourceConfigs == null || sourceConfigs.isEmpty()) {
      return Map.of();
    }

    Map<String, String> out = new HashMap<>(sourceConfigs);
    boolean removedThrottling = false;
    // Throttled-replica configs list partition and broker id pairs, which refer to brokers of the
    // source cluster.
    if (out.remove("leader.replication.throttled.replicas") != null) {
      removedThrottling = true;
    }
    if (out.remove("follower.replication.throttled.replicas") != null) {
      removedThrottling = true;
    }
    if (removedThrottling && taskId != null) {
      taskService.appendPlaybookLog(
          taskId,
          "Removed replication throttling configs for " + topic + " on " + destConnName + " (" + mode + ")"
      );
    }

    String rawMisr = out.get("min.insync.replicas");
    if (rawMisr != null && !rawMisr.trim().isEmpty()) {
      Integer misr = tryParseInt(rawMisr.trim());
      if (misr == null) {
        out.remove("min.insync.replicas");
        if (taskId != null) {
          taskService.appendPlaybookLog(
              taskId,
              "Dropped invalid min.insync.replicas value for " + topic + " on " + destConnName + ": '" + rawMisr + "' (" + mode + ")"
          );
        }
      } else {
        // For example, 0 becomes 1 and 5 with destRf 3 becomes 3; a value already in range is left
        // untouched and not logged.
        int safeMisr = Math.max(1, Math.min(misr, Math.max(1, destRf)));
        if (safeMisr != misr) {
          out.put("min.insync.replicas", String.valueOf(safeMisr));
          if (taskId != null) {
            taskService.appendPlaybookLog(
                taskId,
                "Adjusted min.insync.replicas for " + topic + " on " + destConnName + ": " + misr + " -> " + safeMisr + " (rf=" + Math.max(1, destRf) + ") (" + mode + ")"
            );
          }
        }
      }
    }

    return Map.copyOf(out);
  }

  /**
   * Returns null instead of throwing, so callers choose their own error message.
   */
  private static Integer tryParseInt(String raw) {
    try {
      return Integer.parseInt(raw);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Joins the tokens from startIndex onward with no separator and trims the result.
   */
  private static String joinTokens(String[] parts, int startIndex) {
    if (parts == null || startIndex >= parts.length) return "";
    StringBuilder sb = new StringBuilder();
    for (int i = startIndex; i < parts.length; i++) {
      if (parts[i] == null) continue;
      sb.append(parts[i]);
    }
    return sb.toString().trim();
  }

  /**
   * Decides whether a comma separates two assignments by looking ahead for a key of letters,
   * digits, '.', '_' or '-' followed by '='. That lets config values themselves contain commas.
   */
  private static boolean isStartOfConfigAssignment(String raw, int commaIndex) {
    if (raw == null) return false;
    int i = commaIndex;
    // Skip whitespace after ','
    while (i < raw.length() && Character.isWhitespace(raw.charAt(i))) i++;
    int keyStart = i;
    while (i < raw.length()) {
      char c = raw.charAt(i);
      if ((c >= 'a' && c <= 'z')
          || (c >= 'A' && c <= 'Z')
          || (c >= '0' && c <= '9')
          || c == '.' || c == '_' || c == '-') {
        i++;
      } else {
        break;
      }
    }
    if (i <= keyStart) return false;
    // Skip whitespace after key
    while (i < raw.length() && Character.isWhitespace(raw.charAt(i))) i++;
    return i < raw.length() && raw.charAt(i) == '=';
  }

  /**
   * ';' always separates pairs, while ',' separates only when another key= follows. For example,
   * 'cleanup.policy=compact,delete,retention.ms=1000' gives cleanup.policy 'compact,delete' and
   * retention.ms '1000'. Each part splits at its first '=', an empty key or value throws, and
   * later duplicates overwrite earlier ones.
   */
  private static Map<String, String> parseConfigsCsv(String raw) {
    String trimmed = raw == null ? "" : raw.trim();
    if (trimmed.isEmpty()) return new HashMap<>();
    Map<String, String> out = new HashMap<>();

    List<String> parts = new ArrayList<>();
    StringBuilder cur = new StringBuilder();
    for (int i = 0; i < trimmed.length(); i++) {
      char c = trimmed.charAt(i);
      if (c == ';') {
        String t = cur.toString().trim();
        if (!t.isEmpty()) parts.add(t);
        cur.setLength(0);
        continue;
      }
      if (c == ',' && isStartOfConfigAssignment(trimmed, i + 1)) {
        String t = cur.toString().trim();
        if (!t.isEmpty()) parts.add(t);
        cur.setLength(0);
        continue;
      }
      cur.append(c);
    }
    String tail = cur.toString().trim();
    if (!tail.isEmpty()) parts.add(tail);

    for (String p : parts) {
      if (p == null) continue;
      String part = p.trim();
      if (part.isEmpty()) continue;
      int idx = part.indexOf('=');
      if (idx <= 0 || idx >= part.length() - 1) {
        throw new IllegalArgumentException("Invalid config assignment: " + part);
      }
      String key = part.substring(0, idx).trim();
      String value = part.substring(idx + 1).trim();
      if (key.isEmpty() || value.isEmpty()) {
        throw new IllegalArgumentException("Invalid config assignment: " + part);
      }
      out.put(key, value);
    }
    return out;
  }

  /**
   * Both null and whitespace-only count as missing, and the returned value is trimmed.
   */
  private static String requiredTrim(String raw, String field) {
    if (raw == null || raw.trim().isEmpty()) {
      throw new IllegalArgumentException("Missing required field: " + field);
    }
    return raw.trim();
  }

  /**
   * Walks the cause chain up to six levels deep, joining 'Class: message' pieces with ' | '. For
   * example, 'IllegalStateException: Failed | caused by TimeoutException'.
   */
  private static String summarizeException(Throwable t) {
    if (t == null) return "";
    List<String> parts = new ArrayList<>();
    Throwable cur = t;
    int depth = 0;
    while (cur != null && depth < 6) {
      String cls = cur.getClass().getSimpleName();
      String msg = Objects.toString(cur.getMessage(), "").trim();
      String piece = msg.isEmpty() ? cls : (cls + ": " + msg);
      if (parts.isEmpty()) {
        parts.add(piece);
      } else {
        parts.add("caused by " + piece);
      }
      Throwable next = cur.getCause();
      if (next == null || next == cur) break;
      cur = next;
      depth += 1;
    }
    return String.join(" | ", parts);
  }

  /**
   * Polls every 500 ms for at least a second. Cancellation or an interrupt returns without error,
   * and the timeout throws only if the topic still exists at the final check.
   */
  private void waitForTopicToDisappear(String taskId, AdminClient admin, String topic, long timeoutMs) {
    long deadline = System.currentTimeMillis() + Math.max(1_000L, timeoutMs);
    while (System.currentTimeMillis() < deadline) {
      if (taskStore.getById(taskId) == null) return;
      if (!topicExists(admin, topic)) return;
      try {
        Thread.sleep(500);
      } catch (InterruptedException ie) {
        Thread.currentThread().interrupt();
        return;
      }
    }
    if (topicExists(admin, topic)) {
      throw new IllegalStateException("Timed out waiting for topic to delete: " + topic);
    }
  }

  /**
   * Same polling as the deletion wait, with no cancellation check. The final describe decides
   * between success and failure.
   */
  private void waitForTopicToAppear(AdminClient admin, String topic, long timeoutMs) {
    long deadline = System.currentTimeMillis() + Math.max(1_000L, timeoutMs);
    while (System.currentTimeMillis() < deadline) {
      if (topicExists(admin, topic)) return;
      try {
        Thread.sleep(500);
      } catch (InterruptedException ie) {
        Thread.currentThread().interrupt();
        return;
      }
    }
    if (!topicExists(admin, topic)) {
      throw new IllegalStateException("Failed to create topic: " + topic);
    }
  }

  /**
   * Copies one topic to another, optionally emptying the destination first. Progress starts with a
   * zeroed entry per source partition, and each partition copy updates its own entry in place
   * before the list is saved.
   */
  private void runCopyTask(String taskId) {
    TaskDto task = taskStore.getById(taskId);
    if (task == null) return;
    CopyTopicTaskDetailsDto copy = task.copy();
    if (copy == null) {
      throw new IllegalStateException("Missing copy task details");
    }
    String fromConnName = copy.fromConnectionName();
    String toConnName = copy.toConnectionName();
    ConnectionDetails fromConn = connectionByName(fromConnName);
    ConnectionDetails toConn = connectionByName(toConnName);
    String fromTopic = copy.fromTopic();
    String toTopic = copy.toTopic();
    // Default options are used when the task carries none.
    CopyTopicTaskOptionsDto opts = copy.options() == null
        ? new CopyTopicTaskOptionsDto(false, "", "", null, true, true, false, true)
        : copy.options();

    int partitions = partitionCount(fromConn, fromTopic);
    if (partitions <= 0) {
      partitions = 1;
    }

    // The destination is emptied before the schema check and before any consumer or producer
    // starts.
    if (opts.clearDestinationTopic()) {
      try (AdminClient admin = kafkaClientFactory.createAdminClient(toConn)) {
        topicService.emptyTopic(admin, toTopic);
      }
    }

    boolean destinationHasSchema = topicHasAnySchema(toConn, toTopic);
    Properties producerProps = kafkaClientFactory.producerProps(toConn);
    if (destinationHasSchema) {
      try (KafkaProducer<byte[], byte[]> producer =
               new KafkaProducer<>(producerProps, new ByteArraySerializer(), new ByteArraySerializer())) {
        List<CopyTopicPartitionProgressDto> progress = new ArrayList<>();
        for (int p = 0; p < partitions; p++) {
          progress.add(new CopyTopicPartitionProgressDto(p, 0L, 0L, 0L, 0L));
        }
        taskService.updateCopyPartitionProgress(taskId, progress);

        for (int partition = 0; partition < partitions; partition++) {
          if (taskStore.getById(taskId) == null) return;
          copyPartitionToBytes(taskId, fromConn, fromTopic, toTopic, partition, producer, progress, opts, 0L);
          taskService.updateCopyPartitionProgress(taskId, progress);
        }
        producer.flush();
      }
      return;
    }
    try (KafkaProducer<String, String> producer = new KafkaProducer<>(producerProps, new StringSerializer(), new StringSerializer())) {
      List<CopyTopicPartitionProgressDto> progress = new ArrayList<>();
      for (int p = 0; p < partitions; p++) {
        progress.add(new CopyTopicPartitionProgressDto(p, 0L, 0L, 0L, 0L));
      }
      taskService.updateCopyPartitionProgress(taskId, progress);

      for (int partition = 0; partition < partitions; partition++) {
        if (taskStore.getById(taskId) == null) return;
        copyPartitionToStrings(taskId, fromConn, fromTopic, toTopic, partition, producer, progress, opts, 0L);
        taskService.updateCopyPartitionProgress(taskId, progress);
      }
      producer.flush();
    }
  }

  /**
   * Streams matching records through StreamService into a file as a JSON array, NDJSON or CSV,
   * using an anonymous sink that writes each record and saves progress. Any failure deletes the
   * partial output file and fails the task.
   */
  private void runExportTask(String taskId) {
    TaskDto task = taskStore.getById(taskId);
    if (task == null) return;
    ExportTaskDetailsDto export = task.export();
    if (export == null) {
      throw new IllegalStateException("Missing export task details");
    }
    String connectionName = requiredTrim(export.connectionName(), "connectionName");
    String topic = requiredTrim(export.topic(), "topic");
    String format = requiredTrim(export.format(), "format").toLowerCase();
    if (!format.equals("json") && !format.equals("ndjson") && !format.equals("csv")) {
      throw new IllegalArgumentException("Unsupported export format: " + export.format());
    }
    // Filters in aggregate mode are rejected before any file is created.
    if (filterEngine.modeOf(export.filter()) != MessageFilterEngine.FilterMode.NORMAL) {
      throw new IllegalArgumentException("Aggregate filters are not supported for export tasks");
    }

    ConnectionDetails connection = connectionByName(connectionName);
    // Missing parent directories are created; an existing file at the path is overwritten.
    Path output = Path.of(requiredTrim(export.outputPath(), "outputPath"));
    try {
      Path parent = output.getParent();
      if (parent != null) {
        Files.createDirectories(parent);
      }
      try (BufferedWriter writer = Files.newBufferedWriter(output, StandardCharsets.UTF_8)) {
        if (format.equals("json")) {
          writer.write('[');
        }

        // One-element arrays let the anonymous sink update counters that the surrounding method
        // also reads after streaming ends.
        long[] written = new long[] {0};
        long[] skipped = new long[] {0};
        long[] consumed = new long[] {0};
        boolean[] csvHeaderWritten = new boolean[] {false};
        RuntimeException[] sinkError = new RuntimeException[] {null};

        StreamWsSink sink = new StreamWsSink() {
          @Override
          public void sendRecord(StreamMessage msg) {
            // Throwing from the sink is how a removed task stops the stream.
            ensureTaskStillExists(taskId);
            try {
              String encoded = serializeExportRecord(format, export, msg);
              // Null means the record produced nothing to write, such as a blank value in
              // unwrapped mode, and it is counted as skipped.
              if (encoded == null) {
                skipped[0] += 1;
                maybePersistExportProgress(taskId, written[0], skipped[0], consumed[0]);
                return;
              }
              // The CSV header is written only before the first row, so an export with no records
              // leaves an empty file.
              if (format.equals("csv")) {
                if (!csvHeaderWritten[0]) {
                  writer.write("timestamp,partition,offset,key,messageValue,headers");
                  csvHeaderWritten[0] = true;
                }
                writer.newLine();
                writer.write(encoded);
              } else if (format.equals("ndjson")) {
                // NDJSON puts a newline before every record except the first, so the file has no
                // trailing newline.
                if (written[0] > 0) {
                  writer.newLine();
                }
                writer.write(encoded);
              } else {
                if (written[0] > 0) {
                  writer.write(",\n");
                }
                writer.write(encoded);
              }
              written[0] += 1;
              maybePersistExportProgress(taskId, written[0], skipped[0], consumed[0]);
            } catch (RuntimeException e) {
              // The error is also stored because the stream may catch it; the check after
              // runTaskStream rethrows it.
              sinkError[0] = e;
              throw e;
            } catch (Exception e) {
              RuntimeException wrapped = new IllegalStateException("Failed to write export output", e);
              sinkError[0] = wrapped;
              throw wrapped;
            }
          }

          @Override
          public void sendProgress(StreamScanProgress progress) {
            // max keeps the consumed count from going backwards when progress and summary events
            // disagree.
            consumed[0] = Math.max(consumed[0], progress == null ? 0L : progress.consumedCount());
            taskService.updateExportProgress(taskId, written[0], skipped[0], consumed[0]);
          }

          @Override
          public void sendSummary(StreamScanSummary summary) {
            consumed[0] = Math.max(consumed[0], summary == null ? 0L : summary.consumedCount());
            taskService.updateExportProgress(taskId, written[0], skipped[0], consumed[0]);
          }

          @Override
          public void sendDone() {
            try {
              if (format.equals("json")) {
                writer.write(']');
              }
              writer.flush();
              taskService.updateExportProgress(taskId, written[0], skipped[0], consumed[0]);
            } catch (RuntimeException e) {
              sinkError[0] = e;
              throw e;
            } catch (Exception e) {
              RuntimeException wrapped = new IllegalStateException("Failed to finalize export output", e);
              sinkError[0] = wrapped;
              throw wrapped;
            }
          }

          @Override
          public void sendError(String message) {
            sinkError[0] = new IllegalStateException(Objects.toString(message, "Export stream failed"));
            throw sinkError[0];
          }
        };

        // The buffer defaults to 2000 with a minimum of 1, and an empty partition list is passed
        // as null.
        StartStreamRequest request = new StartStreamRequest(
            connection.name(),
            "task-export-" + taskId,
            connection.servers(),
            topic,
            export.partitions() != null && !export.partitions().isEmpty() ? export.partitions() : null,
            false,
            export.fromBeginning(),
            false,
            export.maxBufferSize() == null ? 2000 : Math.max(1, export.maxBufferSize()),
            export.maxResults(),
            export.progressEvery(),
            export.startTimestampMs(),
            export.endTimestampMs(),
            export.startOffset(),
            export.endOffset(),
            export.filter(),
            "criteria",
            export.keyFormat(),
            export.messageFormat(),
            export.keySchemaId(),
            export.messageSchemaId(),
            export.kafkaConsumerPollTime(),
            export.kafkaMaxPollRecords(),
            export.kafkaConsumerRequestTimeoutMs(),
            export.kafkaConsumerDefaultApiTimeoutMs(),
            export.kafkaConsumerFetchMaxWaitMs(),
            null
        );

        streamService.runTaskStream(connection, request, sink);
        // A sink error caught inside the stream still fails the export here.
        if (sinkError[0] != null) {
          throw sinkError[0];
        }
        if (format.equals("json")) {
          writer.flush();
        }
        taskService.updateExportProgress(taskId, written[0], skipped[0], consumed[0]);
      }
    } catch (Exception e) {
      // The partial file is removed before the error is rethrown, and a failure to delete it is
      // ignored.
      try {
        Files.deleteIfExists(output);
      } catch (Exception ignored) {
      }
      throw new IllegalStateException("Failed to export messages", e);
    }
  }

  /**
   * Saves on the first call with a zero total and then every 250 handled records. For example,
   * totals of 250 and 500 are saved while 251 is not.
   */
  private void maybePersistExportProgress(String taskId, long written, long skipped, long consumed) {
    long total = Math.max(0L, written + skipped);
    if (total == 0L || total % 250L == 0L) {
      taskService.updateExportProgress(taskId, written, skipped, consumed);
    }
  }

  private void ensureTaskStillExists(String taskId) {
    if (taskStore.getById(taskId) == null) {
      throw new IllegalStateException("Task removed");
    }
  }

  /**
   * Valid JSON text is re-emitted as compact JSON, and anything else is written as a JSON string.
   * Blank values return null so the caller skips them. For example, '{ "a" : 1 }' becomes
   * '{"a":1}' and hello becomes "hello".
   */
  static String serializeUnwrappedExportValue(ObjectMapper mapper, String value) throws Exception {
    String raw = Objects.toString(value, "");
    if (raw.trim().isEmpty()) {
      return null;
    }
    try {
      return mapper.writeValueAsString(mapper.readTree(raw));
    } catch (Exception ignored) {
      return mapper.writeValueAsString(value);
    }
  }

  /**
   * CSV rows always carry all six columns. JSON formats either write the bare value when no extras
   * are requested, or an object with headers (an empty list when excluded), messageValue, and then
   * the optional key and partition, in that order.
   */
  private String serializeExportRecord(String format, ExportTaskDetailsDto export, StreamMessage msg) throws Exception {
    if (format.equals("csv")) {
      return encodeCsvCell(Long.toString(msg.timestamp())) + ","
          + encodeCsvCell(Integer.toString(msg.partition())) + ","
          + encodeCsvCell(Long.toString(msg.offset())) + ","
          + encodeCsvCell(Objects.toString(msg.key(), "")) + ","
          + encodeCsvCell(Objects.toString(msg.value(), "")) + ","
          + encodeCsvCell(objectMapper.writeValueAsString(msg.headers() == null ? List.<StreamHeader>of() : msg.headers()));
    }

    if (!export.includeKey() && !export.includeHeaders() && !export.includePartition()) {
      return serializeUnwrappedExportValue(objectMapper, msg.value());
    }

    Map<String, Object> payload = new LinkedHashMap<>();
    payload.put("headers", export.includeHeaders() ? normalizeHeaders(msg.headers()) : List.of());
    payload.put("messageValue", msg.value());
    if (export.includeKey()) {
      payload.put("key", msg.key());
    }
    if (export.includePartition()) {
      payload.put("partition", msg.partition());
    }
    return objectMapper.writeValueAsString(payload);
  }

  /**
   * Each header becomes an object with its key and its value as both UTF-8 text and base64; null
   * headers are skipped.
   */
  private List<Map<String, Object>> normalizeHeaders(List<StreamHeader> headers) {
    List<Map<String, Object>> out = new ArrayList<>();
    for (StreamHeader header : headers == null ? List.<StreamHeader>of() : headers) {
      if (header == null) continue;
      Map<String, Object> row = new LinkedHashMap<>();
      row.put("key", header.key());
      row.put("valueUtf8", header.valueUtf8());
      row.put("valueBase64", header.valueBase64());
      out.add(row);
    }
    return out;
  }

  /**
   * A cell is quoted when it contains a comma, quote or line break, and inner quotes are doubled.
   * For example, a"b becomes "a""b".
   */
  private static String encodeCsvCell(String value) {
    String raw = Objects.toString(value, "");
    boolean needsQuotes = raw.contains(",") || raw.contains("\n") || raw.contains("\r") || raw.contains("\"");
    if (!needsQuotes) {
      return raw;
    }
    return "\"" + raw.replace("\"", "\"\"") + "\"";
  }

  /**
   * Replaces the entry for this partition in place, or appends one if none exists.
   */
  private static void setProgress(List<CopyTopicPartitionProgressDto> progress, int partition, long start, long end, long current, long copied) {
    if (progress == null) return;
    for (int i = 0; i < progress.size(); i++) {
      CopyTopicPartitionProgressDto p = progress.get(i);
      if (p == null) continue;
      if (p.partition() == partition) {
        progress.set(i, new CopyTopicPartitionProgressDto(partition, start, end, current, copied));
        return;
      }
    }
    progress.add(new CopyTopicPartitionProgressDto(partition, start, end, current, copied));
  }

  /**
   * Returns 0 for a missing description; any admin failure is wrapped as a source-partition error.
   */
  private int partitionCount(ConnectionDetails conn, String topic) {
    try (AdminClient admin = kafkaClientFactory.createAdminClient(conn)) {
      Map<String, TopicDescription> desc =
          admin.describeTopics(List.of(topic)).allTopicNames().get(10, TimeUnit.SECONDS);
      TopicDescription td = desc.get(topic);
      if (td == null || td.partitions() == null) return 0;
      return td.partitions().size();
    } catch (Exception e) {
      throw new IllegalStateException("Failed to load source topic partitions", e);
    }
  }

  /**
   * Matches names case-insensitively and takes the first match. No match throws, failing the task
   * with the requested name.
   */
  private ConnectionDetails connectionByName(String name) {
    return connectionStore.load().stream()
        .filter(Objects::nonNull)
        .filter(c -> c.name() != null && c.name().equalsIgnoreCase(name))
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException("Unknown connection: " + name));
  }
}
