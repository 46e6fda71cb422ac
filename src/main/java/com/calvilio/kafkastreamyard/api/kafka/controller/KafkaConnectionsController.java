/*
 * Exposes the Kafka management REST API under /api/connections and forwards each request to a
 * service or store. Saved connection definitions are read and written through connectionStore, and
 * non-admin readers receive copies masked by credentialsService. POST /open fills in stored
 * secrets, saves the connection when the caller is an admin, opens a session through
 * sessionManager and returns its connectionId. Most later endpoints take that id, fetch the
 * session with sessionManager.get and pass its adminClient to a service. Progress of an open is
 * streamed over SSE, tied to the open call by a caller-supplied progressId, and any exception
 * becomes a JSON ErrorResponse through onException.
 */
package com.calvilio.kafkastreamyard.api.kafka.controller;

import com.calvilio.kafkastreamyard.api.auth.UserContext;
import com.calvilio.kafkastreamyard.api.kafka.dto.AclEntryDto;
import com.calvilio.kafkastreamyard.api.kafka.dto.AlterConsumerGroupOffsetRequest;
import com.calvilio.kafkastreamyard.api.kafka.dto.ApplyBrokerConfigsRequest;
import com.calvilio.kafkastreamyard.api.kafka.dto.ApplyTopicConfigsRequest;
import com.calvilio.kafkastreamyard.api.kafka.dto.ClusterInfoDto;
import com.calvilio.kafkastreamyard.api.kafka.dto.ConnectionDetails;
import com.calvilio.kafkastreamyard.api.kafka.dto.ConsumerOffsetRowDto;
import com.calvilio.kafkastreamyard.api.kafka.dto.CreateAclRequest;
import com.calvilio.kafkastreamyard.api.kafka.dto.CreateTopicBasedOnRequest;
import com.calvilio.kafkastreamyard.api.kafka.dto.CreateTopicRequest;
import com.calvilio.kafkastreamyard.api.kafka.dto.OpenConnectionRequest;
import com.calvilio.kafkastreamyard.api.kafka.dto.OpenConnectionResponse;
import com.calvilio.kafkastreamyard.api.kafka.dto.ProduceMessageRequest;
import com.calvilio.kafkastreamyard.api.kafka.dto.ProduceMessageResponse;
import com.calvilio.kafkastreamyard.api.kafka.dto.SaveTopicFilterPresetRequest;
import com.calvilio.kafkastreamyard.api.kafka.dto.SetDefaultTopicFilterPresetRequest;
import com.calvilio.kafkastreamyard.api.kafka.dto.SetLastTopicFilterRequest;
import com.calvilio.kafkastreamyard.api.kafka.dto.TestConnectionResponse;
import com.calvilio.kafkastreamyard.api.kafka.dto.TopicDetailsDto;
import com.calvilio.kafkastreamyard.api.kafka.dto.TopicDiskUsageDto;
import com.calvilio.kafkastreamyard.api.kafka.dto.TopicFilterSettingsDto;
import com.calvilio.kafkastreamyard.api.kafka.dto.TopicNameRequest;
import com.calvilio.kafkastreamyard.api.kafka.dto.TopicPartitionOffsetInfoDto;
import com.calvilio.kafkastreamyard.api.kafka.dto.TopicRecordCountResponseDto;
import com.calvilio.kafkastreamyard.api.kafka.dto.ValidateMessageResponse;
import com.calvilio.kafkastreamyard.api.kafka.service.ConnectionCredentialsService;
import com.calvilio.kafkastreamyard.api.kafka.service.KafkaAclService;
import com.calvilio.kafkastreamyard.api.kafka.service.KafkaAdminSessionManager;
import com.calvilio.kafkastreamyard.api.kafka.service.KafkaClusterService;
import com.calvilio.kafkastreamyard.api.kafka.service.KafkaConsumerGroupService;
import com.calvilio.kafkastreamyard.api.kafka.service.KafkaProduceService;
import com.calvilio.kafkastreamyard.api.kafka.service.KafkaTopicService;
import com.calvilio.kafkastreamyard.api.kafka.service.OpenProgressService;
import com.calvilio.kafkastreamyard.api.kafka.service.TopicDiskUsageService;
import com.calvilio.kafkastreamyard.api.kafka.store.KafkaConnectionStore;
import com.calvilio.kafkastreamyard.api.kafka.store.KafkaTopicFilterStore;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.errors.PolicyViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Every handler sits under /api/connections, and the CrossOrigin wildcard lets browser pages from
 * any origin call it.
 */
@RestController
@RequestMapping("/api/connections")
@CrossOrigin(origins = "*")
public class KafkaConnectionsController {
  /**
   * These collaborators are set once in the constructor and never reassigned. The controller keeps
   * no request state of its own, so every shared state lives behind these services and stores.
   */
  private final KafkaConnectionStore connectionStore;
  /**
   * Holds the sessions opened by open, keyed by connectionId. Most endpoints begin with
   * get(connectionId), and close(connectionId) is the end of that lifecycle.
   */
  private final KafkaAdminSessionManager sessionManager;
  private final KafkaTopicService topicService;
  private final KafkaClusterService clusterService;
  private final TopicDiskUsageService topicDiskUsageService;
  private final KafkaTopicFilterStore topicFilterStore;
  private final KafkaProduceService produceService;
  private final KafkaConsumerGroupService consumerGroupService;
  private final KafkaAclService aclService;
  /**
   * Keyed by the client-chosen progressId. openProgress registers the stream, and open sends stage
   * events and the completion signal to it.
   */
  private final OpenProgressService openProgressService;
  /**
   * Used both ways round: it merges stored secrets into incoming connections before use, and it
   * masks outgoing connections for non-admin callers.
   */
  private final ConnectionCredentialsService credentialsService;

  /**
   * Spring supplies every argument through this single constructor. Only assignment happens here,
   * with no calls into the services.
   */
  public KafkaConnectionsController(
      KafkaConnectionStore connectionStore,
      KafkaAdminSessionManager sessionManager,
      KafkaTopicService topicService,
      KafkaClusterService clusterService,
      TopicDiskUsageService topicDiskUsageService,
      KafkaTopicFilterStore topicFilterStore,
      KafkaProduceService produceService,
      KafkaConsumerGroupService consumerGroupService,
      KafkaAclService aclService,
      OpenProgressService openProgressService,
      ConnectionCredentialsService credentialsService) {
    this.connectionStore = connectionStore;
    this.sessionManager = sessionManager;
    this.openProgressService = openProgressService;
    this.topicService = topicService;
    this.clusterService = clusterService;
    this.topicDiskUsageService = topicDiskUsageService;
    this.topicFilterStore = topicFilterStore;
    this.produceService = produceService;
    this.consumerGroupService = consumerGroupService;
    this.aclService = aclService;
    this.credentialsService = credentialsService;
  }

  /**
   * The whole error body has a single field, so clients always receive one message string whatever
   * the status.
   */
  private record ErrorResponse(String message) {}

  // Follows the cause chain (at most 20 levels, stopping on self-referencing causes).
  private static Throwable rootCause(Throwable t) {
    Throwable cur = t;
    int limit = 20;
    // The cur != cur test catches only a cause that points straight at itself. Longer cycles are
    // cut off by the counter, which allows exactly 20 steps before the post-decrement reaches 0.
    while (cur != null && cur.getCause() != null && cur.getCause() != cur && limit-- > 0) {
      cur = cur.getCause();
    }
    // cur can be null only when t was null, so a null input returns null. Both callers guard for
    // that case.
    return cur == null ? t : cur;
  }

  /**
   * Handles every Exception thrown by this controller's handlers and turns it into an
   * ErrorResponse with a status chosen below.
   */
  @ExceptionHandler(Exception.class)
  public ResponseEntity<ErrorResponse> onException(Exception e) {
    // A status the code chose, such as 403 from UserContext.requireAdmin, is kept.
    if (e instanceof ResponseStatusException statusException) {
      return ResponseEntity.status(statusException.getStatusCode())
          .body(new ErrorResponse(statusException.getReason()));
    }
    // Example: a RuntimeException("wrap") whose cause is IllegalArgumentException("bad partition")
    // becomes "IllegalArgumentException: bad partition" with status 400. With no cause, the root
    // is e itself, so its own class name is prefixed. "Request failed" is used only when both the
    // root message and e's message are blank.
    Throwable root = rootCause(e);
    String rootMessage = root == null ? null : root.getMessage();
    String rootClass = root == null ? null : root.getClass().getSimpleName();
    String message =
        rootMessage == null || rootMessage.isBlank()
            ? (e.getMessage() == null || e.getMessage().isBlank() ? "Request failed" : e.getMessage())
            : ((rootClass == null || rootClass.isBlank()) ? rootMessage : (rootClass + ": " + rootMessage));

    // The status depends only on the innermost cause, so a wrapped PolicyViolationException still
    // maps to 409. The IllegalArgumentExceptions thrown by this class's own validation map to 400,
    // and anything else maps to 500.
    HttpStatus status;
    if (root instanceof IllegalArgumentException) {
      status = HttpStatus.BAD_REQUEST;
    } else if (root instanceof PolicyViolationException) {
      status = HttpStatus.CONFLICT;
    } else {
      status = HttpStatus.INTERNAL_SERVER_ERROR;
    }

    return ResponseEntity.status(status).body(new ErrorResponse(message));
  }

  @GetMapping("/saved")
  public List<ConnectionDetails> saved() {
    // Admins get the stored list unchanged. Everyone else gets the result of maskAll.
    var connections = connectionStore.load();
    if (UserContext.current().isAdmin()) return connections;
    return credentialsService.maskAll(connections);
  }

  @PostMapping("/saved")
  public List<ConnectionDetails> upsertSaved(@RequestBody ConnectionDetails connection) throws IOException {
    // requireAdmin runs before the store is touched, so if it throws, no write happens.
    UserContext.requireAdmin();
    // The response is the list returned by the store after the upsert, not the single saved entry.
    return connectionStore.upsert(connection);
  }

  @PostMapping("/saved/all")
  public List<ConnectionDetails> replaceAllSaved(@RequestBody List<ConnectionDetails> connections)
      throws IOException {
    UserContext.requireAdmin();
    // The request body takes the place of the whole saved list rather than being merged into it.
    return connectionStore.replaceAll(connections);
  }

  @DeleteMapping("/saved/{name}")
  public List<ConnectionDetails> deleteSaved(@PathVariable String name) throws IOException {
    UserContext.requireAdmin();
    return connectionStore.deleteByName(name);
  }

  @GetMapping("/saved/backups")
  public List<String> savedBackups() {
    // No admin check applies to listing backup names. Only the contents in savedBackup are masked
    // for non-admins.
    return connectionStore.listBackupFiles();
  }

  @GetMapping("/saved/backups/{fileName}")
  public List<ConnectionDetails> savedBackup(@PathVariable String fileName) throws IOException {
    // fileName is handed to the store as given. As in saved, the contents are masked unless the
    // caller is an admin.
    var connections = connectionStore.loadBackup(fileName);
    if (UserContext.current().isAdmin()) return connections;
    return credentialsService.maskAll(connections);
  }

  @PostMapping("/test")
  public TestConnectionResponse test(@RequestBody ConnectionDetails connection) {
    try {
      // Secrets already stored for this connection are merged in before testing, so the test uses
      // the same resolved details that open would use.
      var resolved = credentialsService.mergeStoredSecrets(connection);
      sessionManager.test(resolved);
      return new TestConnectionResponse(true, "Connected successfully!");
    } catch (KafkaException | IllegalStateException e) {
      Throwable root = rootCause(e);
      String rootMessage = root == null ? null : root.getMessage();
      String rootClass = root == null ? null : root.getClass().getSimpleName();
      // Builds the message the same way as onException, but falls back to "Test failed". Example:
      // a KafkaException caused by a TimeoutException with message "t" yields "TimeoutException:
      // t".
      String message =
          rootMessage == null || rootMessage.isBlank()
              ? (e.getMessage() == null || e.getMessage().isBlank() ? "Test failed" : e.getMessage())
              : ((rootClass == null || rootClass.isBlank()) ? rootMessage : (rootClass + ": " + rootMessage));
      return new TestConnectionResponse(false, message);
    }
  }

  @GetMapping("/open-progress/{progressId}")
  public SseEmitter openProgress(@PathVariable String progressId) {
    // Returns the SseEmitter that open later feeds. The same progressId joins this GET stream to
    // the POST /open call.
    return openProgressService.register(progressId);
  }

  @PostMapping("/open")
  public OpenConnectionResponse open(
      @RequestBody OpenConnectionRequest request,
      @RequestParam(value = "progressId", required = false) String progressId)
      throws IOException {
    // A missing body or missing connection throws IllegalArgumentException, which onException
    // turns into a 400 before any secrets are merged or anything is saved.
    ConnectionDetails connection = request == null ? null : request.connection();
    if (connection == null) throw new IllegalArgumentException("Missing required field: connection");
    // The merge happens before the upsert, so the admin path stores and opens the same resolved
    // details.
    connection = credentialsService.mergeStoredSecrets(connection);

    // Only admins save the connection as a side effect of opening it. Non-admin opens leave the
    // store unchanged.
    if (UserContext.current().isAdmin()) {
      connectionStore.upsert(connection);
    }

    try {
      // sessionManager reports its own stages through this callback. The controller then adds
      // "fetching-topics" and "ready", in that order.
      var session =
          sessionManager.open(
              connection,
              (stage) -> openProgressService.stage(progressId, stage));

      // progressId is optional and may be null here. It is passed through to the progress service
      // unchanged.
      openProgressService.stage(progressId, "fetching-topics");
      var topics = topicService.listTopics(session.adminClient());

      openProgressService.stage(progressId, "ready");
      // ready sends the new connectionId on the progress stream as well as in the response body.
      openProgressService.ready(progressId, session.connectionId());

      // Checks isAdmin again so that non-admin callers get the session's connection masked, even
      // though their request carried it unmasked after the secret merge.
      var responseConnection =
          UserContext.current().isAdmin() ? session.connection() : credentialsService.mask(session.connection());
      return new OpenConnectionResponse(session.connectionId(), responseConnection, topics);
    } catch (Exception e) {
      // Any failure posts "failed" before being rethrown to onException. Precise rethrow lets
      // catch (Exception) pass e on without widening the method's throws clause beyond
      // IOException.
      openProgressService.stage(progressId, "failed");
      throw e;
    } finally {
      // Runs on both success and failure, so the progress stream is always completed after open
      // returns or throws.
      openProgressService.complete(progressId);
    }
  }

  @GetMapping("/{connectionId}/topics")
  public List<TopicDetailsDto> topics(@PathVariable String connectionId) {
    // Pattern shared by the connectionId endpoints: fetch the session created by open, then hand
    // its adminClient to a service.
    var session = sessionManager.get(connectionId);
    return topicService.listTopics(session.adminClient());
  }

  @GetMapping("/{connectionId}/cluster")
  public ClusterInfoDto cluster(@PathVariable String connectionId) {
    var session = sessionManager.get(connectionId);
    return clusterService.describeCluster(session.adminClient());
  }

  @GetMapping("/{connectionId}/topic-disk-usage")
  public List<TopicDiskUsageDto> topicDiskUsage(@PathVariable String connectionId) {
    var session = sessionManager.get(connectionId);
    // Unlike most endpoints, this one also passes the session's connection details, not just the
    // adminClient.
    return topicDiskUsageService.topicDiskUsage(session.adminClient(), session.connection());
  }

  @GetMapping("/{connectionId}/consumer-offsets")
  public List<ConsumerOffsetRowDto> consumerOffsets(
      @PathVariable String connectionId, @RequestParam(required = false) String filter) {
    var session = sessionManager.get(connectionId);
    // filter is optional and reaches the service as null when the query parameter is absent.
    return consumerGroupService.listConsumerOffsets(session.adminClient(), filter);
  }

  @GetMapping("/{connectionId}/acls")
  public List<AclEntryDto> acls(@PathVariable String connectionId) {
    var session = sessionManager.get(connectionId);
    return aclService.listAcls(session.adminClient());
  }

  @PostMapping("/{connectionId}/acls")
  public AclEntryDto createAcl(@PathVariable String connectionId, @RequestBody CreateAclRequest request) {
    // A null body is rejected here with a 400 before the session is looked up.
    if (request == null) throw new IllegalArgumentException("Missing request body");
    var session = sessionManager.get(connectionId);
    return aclService.createAcl(session.adminClient(), request);
  }

  @PostMapping("/{connectionId}/consumer-groups/{groupId}/offsets")
  public void alterConsumerGroupOffset(
      @PathVariable String connectionId,
      @PathVariable String groupId,
      @RequestBody AlterConsumerGroupOffsetRequest request) {
    // The checks run in order, and each names the first missing field. They all run before the
    // session lookup, so an incomplete body fails without reaching the cluster.
    if (request == null) throw new IllegalArgumentException("Missing request body");

    if (request.topic() == null || request.topic().isBlank()) {
      throw new IllegalArgumentException("Missing required field: topic");
    }
    // partition and offset are checked for null, which shows the request carries them as objects,
    // so fields absent from the JSON arrive as null rather than 0.
    if (request.partition() == null) {
      throw new IllegalArgumentException("Missing required field: partition");
    }
    if (request.offset() == null) {
      throw new IllegalArgumentException("Missing required field: offset");
    }

    var session = sessionManager.get(connectionId);
    consumerGroupService.alterConsumerGroupOffset(
        session.adminClient(), groupId, request.topic(), request.partition(), request.offset());
  }

  @DeleteMapping("/{connectionId}/consumer-groups/{groupId}")
  public void deleteConsumerGroup(@PathVariable String connectionId, @PathVariable String groupId) {
    var session = sessionManager.get(connectionId);
    consumerGroupService.deleteConsumerGroup(session.adminClient(), groupId);
  }

  @PostMapping("/{connectionId}/topics/{topic}/configs")
  public void applyTopicConfigs(
      @PathVariable String connectionId,
      @PathVariable String topic,
      @RequestBody ApplyTopicConfigsRequest request) {
    // Only a missing configs field is rejected. An empty configs collection is passed on to the
    // service.
    if (request == null || request.configs() == null) {
      throw new IllegalArgumentException("Missing required field: configs");
    }
    var session = sessionManager.get(connectionId);
    topicService.applyTopicConfigs(session.adminClient(), topic, request.configs());
  }

  @PostMapping("/{connectionId}/brokers/{brokerId}/configs")
  public void applyBrokerConfigs(
      @PathVariable String connectionId,
      @PathVariable Integer brokerId,
      @RequestBody ApplyBrokerConfigsRequest request) {
    // Same rule as applyTopicConfigs. brokerId arrives as an Integer converted from the path
    // segment.
    if (request == null || request.configs() == null) {
      throw new IllegalArgumentException("Missing required field: configs");
    }
    var session = sessionManager.get(connectionId);
    clusterService.applyBrokerConfigs(session.adminClient(), brokerId, request.configs());
  }

  @PostMapping("/{connectionId}/topics/{topic}/produce")
  public ProduceMessageResponse produce(
      @PathVariable String connectionId, @PathVariable String topic, @RequestBody ProduceMessageRequest request) {
    // The produce endpoints pass connectionId itself rather than a session, so the session lookup
    // happens inside produceService. The request is not null-checked here.
    return produceService.produce(connectionId, topic, request);
  }

  @PostMapping("/{connectionId}/topics/{topic}/produce-batch")
  public List<ProduceMessageResponse> produceBatch(
      @PathVariable String connectionId, @PathVariable String topic, @RequestBody List<ProduceMessageRequest> requests) {
    return produceService.produceBatch(connectionId, topic, requests);
  }

  @PostMapping("/{connectionId}/topics/{topic}/validate")
  public ValidateMessageResponse validate(
      @PathVariable String connectionId, @PathVariable String topic, @RequestBody ProduceMessageRequest request) {
    // Uses the same request type as produce but calls produceService.validate instead.
    return produceService.validate(connectionId, topic, request);
  }

  @GetMapping("/{connectionId}/topics/{topic}/partition-offsets")
  public List<TopicPartitionOffsetInfoDto> partitionOffsets(
      @PathVariable String connectionId, @PathVariable String topic) {
    var session = sessionManager.get(connectionId);
    return topicService.partitionOffsets(session.adminClient(), topic);
  }

  @PostMapping("/{connectionId}/topics/{topic}/count-records")
  public TopicRecordCountResponseDto countRecords(
      @PathVariable String connectionId, @PathVariable String topic) {
    var session = sessionManager.get(connectionId);
    // Needs the session's connection details as well as its adminClient, just like topicDiskUsage.
    return topicService.countRecords(session.adminClient(), session.connection(), topic);
  }

  @PostMapping("/{connectionId}/topics")
  public void createTopic(@PathVariable String connectionId, @RequestBody CreateTopicRequest request) {
    // Only the name is checked. partitions, replicationFactor and configs reach the service as
    // given, including null.
    if (request == null) throw new IllegalArgumentException("Missing request body");
    if (request.name() == null || request.name().isBlank()) {
      throw new IllegalArgumentException("Missing required field: name");
    }
    var session = sessionManager.get(connectionId);
    topicService.createTopic(
        session.adminClient(),
        request.name(),
        request.partitions(),
        request.replicationFactor(),
        request.configs());
  }

  @PostMapping("/{connectionId}/topics/based-on")
  public void createTopicBasedOn(@PathVariable String connectionId, @RequestBody CreateTopicBasedOnRequest request) {
    // Only a missing body is checked here. sourceTopic and name are passed on without further
    // checks.
    if (request == null) throw new IllegalArgumentException("Missing request body");
    var session = sessionManager.get(connectionId);
    topicService.createTopicBasedOn(session.adminClient(), request.sourceTopic(), request.name());
  }

  @PostMapping("/{connectionId}/topics/empty")
  public void emptyTopic(@PathVariable String connectionId, @RequestBody TopicNameRequest request) {
    if (request == null) throw new IllegalArgumentException("Missing request body");
    var session = sessionManager.get(connectionId);
    // The request's partitions value is forwarded along with the topic. This endpoint and
    // deleteTopic both take TopicNameRequest.
    topicService.emptyTopic(session.adminClient(), request.topic(), request.partitions());
  }

  @PostMapping("/{connectionId}/topics/delete")
  public void deleteTopic(@PathVariable String connectionId, @RequestBody TopicNameRequest request) {
    if (request == null) throw new IllegalArgumentException("Missing request body");
    var session = sessionManager.get(connectionId);
    topicService.deleteTopic(session.adminClient(), request.topic());
  }

  /**
   * The topic-filter endpoints are keyed by the saved connection name, not by connectionId, so
   * they work without an open session.
   */
  @GetMapping("/saved/{name}/topic-filters")
  public TopicFilterSettingsDto getTopicFilters(@PathVariable String name) {
    return topicFilterStore.get(name);
  }

  @PostMapping("/saved/{name}/topic-filters/last")
  public TopicFilterSettingsDto setLastTopicFilter(
      @PathVariable String name, @RequestBody SetLastTopicFilterRequest request) {
    if (request == null) throw new IllegalArgumentException("Missing request body");
    return topicFilterStore.setLastFilter(name, request.filter());
  }

  @PostMapping("/saved/{name}/topic-filters/presets")
  public TopicFilterSettingsDto saveTopicFilterPreset(
      @PathVariable String name, @RequestBody SaveTopicFilterPresetRequest request) {
    if (request == null) throw new IllegalArgumentException("Missing request body");
    return topicFilterStore.savePreset(name, request);
  }

  @DeleteMapping("/saved/{name}/topic-filters/presets/{presetId}")
  public TopicFilterSettingsDto deleteTopicFilterPreset(
      @PathVariable String name, @PathVariable UUID presetId) {
    // presetId is converted from the path into a UUID before this method runs.
    return topicFilterStore.deletePreset(name, presetId);
  }

  @PostMapping("/saved/{name}/topic-filters/default")
  public TopicFilterSettingsDto setDefaultTopicFilterPreset(
      @PathVariable String name, @RequestBody SetDefaultTopicFilterPresetRequest request) {
    if (request == null) throw new IllegalArgumentException("Missing request body");
    // Only a missing body is rejected here. A null presetId inside the body is passed on to the
    // store.
    return topicFilterStore.setDefaultPreset(name, request.presetId());
  }

  @DeleteMapping("/{connectionId}")
  public void close(@PathVariable String connectionId) {
    // Ends the session created by open. Later calls with this connectionId rely on whatever
    // sessionManager.get does for an id that is no longer open.
    sessionManager.close(connectionId);
  }
}
