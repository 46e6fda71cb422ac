/*
 * Performs topic administration on a Kafka cluster through an AdminClient that the caller
 * supplies. It lists topics with their partition, replica and config details, reads earliest and
 * latest offsets, creates or clones topics, deletes topics, changes configs and empties topics.
 * Every admin future is awaited for at most properties.adminTimeout(). Bad arguments raise
 * IllegalArgumentException, and most admin failures come back as IllegalStateException. Counting
 * records is the only path that opens its own KafkaConsumer, built by consumerProps from the
 * connection's security option. Emptying a compacted topic switches cleanup.policy to delete,
 * deletes records up to each end offset, then puts the policy back.
 */
package com.calvilio.kafkastreamyard.api.kafka.service;

import com.calvilio.kafkastreamyard.api.config.StreamyardProperties;
import com.calvilio.kafkastreamyard.api.kafka.dto.ConfigEntryDto;
import com.calvilio.kafkastreamyard.api.kafka.dto.ConnectionDetails;
import com.calvilio.kafkastreamyard.api.kafka.dto.KafkaNodeDto;
import com.calvilio.kafkastreamyard.api.kafka.dto.PartitionDetailsDto;
import com.calvilio.kafkastreamyard.api.kafka.dto.TopicDetailsDto;
import com.calvilio.kafkastreamyard.api.kafka.dto.TopicPartitionCountInfoDto;
import com.calvilio.kafkastreamyard.api.kafka.dto.TopicPartitionOffsetInfoDto;
import com.calvilio.kafkastreamyard.api.kafka.dto.TopicRecordCountResponseDto;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.AlterConfigsResult;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.CreateTopicsResult;
import org.apache.kafka.clients.admin.DeleteRecordsResult;
import org.apache.kafka.clients.admin.DeleteTopicsResult;
import org.apache.kafka.clients.admin.DescribeConfigsResult;
import org.apache.kafka.clients.admin.DescribeTopicsResult;
import org.apache.kafka.clients.admin.ListOffsetsResult;
import org.apache.kafka.clients.admin.ListTopicsOptions;
import org.apache.kafka.clients.admin.ListTopicsResult;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.clients.admin.RecordsToDelete;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.clients.admin.TopicListing;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.TopicPartitionInfo;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.errors.PolicyViolationException;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.springframework.stereotype.Service;

/**
 * Keeps no per-cluster state. The AdminClient is passed into each call and stays owned by the
 * caller, so this class never closes it. The only field is the injected properties.
 */
@Service
public class KafkaTopicService {

  /**
   * Topic config key that listTopics reads and that emptyTopic switches for a while and then
   * restores.
   */
  private static final String CLEANUP_POLICY = "cleanup.policy";

  /**
   * Supplies adminTimeout, which bounds every admin future here and is the base for the longer
   * deadlines used by counting and by waiting for the policy change.
   */
  private final StreamyardProperties properties;

  public KafkaTopicService(StreamyardProperties properties) {
    this.properties = properties;
  }

  /**
   * Returns one entry per partition with its earliest and latest offsets, sorted by partition
   * number. The gap between them is the offset range still kept: earliest 40 and latest 100 span
   * 60 offsets. A topic described with no partitions gives an empty list.
   */
  public List<TopicPartitionOffsetInfoDto> partitionOffsets(AdminClient adminClient, String topic) {
    Objects.requireNonNull(adminClient, "adminClient");
    if (topic == null || topic.trim().isEmpty()) {
      throw new IllegalArgumentException("Missing required field: topic");
    }
    String name = topic.trim();

    // An unknown topic makes the describe future fail, and describeTopics rethrows that as
    // IllegalStateException. The null check below therefore only covers a missing map entry.
    Map<String, TopicDescription> descriptions = describeTopics(adminClient, List.of(name));
    TopicDescription desc = descriptions.get(name);
    if (desc == null || desc.partitions() == null || desc.partitions().isEmpty()) {
      return List.of();
    }

    List<TopicPartition> partitions =
        desc.partitions().stream()
            .filter(Objects::nonNull)
            .map(p -> new TopicPartition(name, p.partition()))
            .toList();

    // Both listOffsets requests are sent before either future is awaited, so the two broker round
    // trips overlap.
    Map<TopicPartition, OffsetSpec> req = new HashMap<>();
    for (TopicPartition tp : partitions) {
      req.put(tp, OffsetSpec.earliest());
    }
    ListOffsetsResult earliestRes = adminClient.listOffsets(req);

    req = new HashMap<>();
    for (TopicPartition tp : partitions) {
      req.put(tp, OffsetSpec.latest());
    }
    ListOffsetsResult latestRes = adminClient.listOffsets(req);

    Map<TopicPartition, ListOffsetsResult.ListOffsetsResultInfo> earliest;
    Map<TopicPartition, ListOffsetsResult.ListOffsetsResultInfo> latest;
    try {
      earliest =
          earliestRes
              .all()
              .get(properties.adminTimeout().toMillis(), TimeUnit.MILLISECONDS);
      latest =
          latestRes.all().get(properties.adminTimeout().toMillis(), TimeUnit.MILLISECONDS);
    } catch (Exception e) {
      throw new IllegalStateException("Failed to load partition offsets", e);
    }

    List<TopicPartitionOffsetInfoDto> out = new ArrayList<>();
    for (TopicPartition tp : partitions) {
      // A partition that is missing from a result defaults to offset 0 instead of failing the
      // call.
      long eOff = earliest.get(tp) == null ? 0L : earliest.get(tp).offset();
      long lOff = latest.get(tp) == null ? 0L : latest.get(tp).offset();
      out.add(new TopicPartitionOffsetInfoDto(tp.partition(), eOff, lOff));
    }
    out.sort(Comparator.comparingInt(TopicPartitionOffsetInfoDto::partition));
    // The returned list is unmodifiable.
    return List.copyOf(out);
  }

  // Back-compat: older callers passed bootstrapServers as String. Connection-less callers can't
  // build a KafkaConsumer, so fail fast with a helpful message.
  public TopicRecordCountResponseDto countRecords(
      AdminClient adminClient, String bootstrapServers, String topic) {
    Objects.requireNonNull(adminClient, "adminClient");
    throw new IllegalStateException(
        "countRecords signature changed; use countRecords(AdminClient, ConnectionDetails, String)");
  }

  /**
   * Counts records by reading every partition from the start with a throwaway consumer rather than
   * subtracting offsets. Offsets left empty by compaction, deletion or transaction markers are
   * therefore not counted. Returns the total and a per-partition breakdown sorted by partition,
   * which includes partitions with zero records.
   */
  public TopicRecordCountResponseDto countRecords(
      AdminClient adminClient, ConnectionDetails connection, String topic) {
    Objects.requireNonNull(adminClient, "adminClient");
    if (connection == null) {
      throw new IllegalArgumentException("Missing required field: connection");
    }
    if (connection.servers() == null || connection.servers().trim().isEmpty()) {
      throw new IllegalArgumentException("Missing required field: connection.servers");
    }
    if (topic == null || topic.trim().isEmpty()) {
      throw new IllegalArgumentException("Missing required field: topic");
    }
    String name = topic.trim();

    Map<String, TopicDescription> descriptions = describeTopics(adminClient, List.of(name));
    TopicDescription desc = descriptions.get(name);
    if (desc == null || desc.partitions() == null || desc.partitions().isEmpty()) {
      return new TopicRecordCountResponseDto(0L, List.of());
    }

    List<TopicPartition> partitions =
        desc.partitions().stream()
            .filter(Objects::nonNull)
            .map(p -> new TopicPartition(name, p.partition()))
            .toList();

    // The random UUID in the group id puts each count in its own group. With auto commit off, no
    // offsets are ever committed, so runs don't affect each other or real consumer groups.
    Properties props = consumerProps(connection);
    props.put("group.id", "kafka_streamyard_count_" + name + "_" + UUID.randomUUID());
    props.put("enable.auto.commit", "false");
    props.put("auto.offset.reset", "earliest");
    // Caps how many records one poll returns. The loop below keeps polling until it is done,
    // whatever this cap is.
    props.put("max.poll.records", "1000");

    long total = 0L;
    // Starts every partition at 0 so that empty partitions still appear in the per-partition
    // result.
    Map<Integer, Long> counts = new HashMap<>();
    for (TopicPartition tp : partitions) {
      counts.put(tp.partition(), 0L);
    }

    try (KafkaConsumer<String, String> consumer =
        new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
      // Manual assignment without subscribe, so no group rebalance takes place. seekToBeginning is
      // lazy and takes effect on the next poll or position call.
      consumer.assign(partitions);
      consumer.seekToBeginning(partitions);

      // End offsets are a snapshot taken once. A partition counts as done when its position
      // reaches this snapshot, but a poll that reads past it still counts those extra records.
      Map<TopicPartition, Long> endOffsets = consumer.endOffsets(partitions);
      Set<TopicPartition> done = new HashSet<>();
      // Deadline is six admin timeouts with a floor of 30 s: a 10 s timeout gives 60 s, and a 2 s
      // timeout gives 30 s. If the deadline passes first, the loop exits and the partial counts
      // are returned without any error.
      long deadlineMs =
          System.currentTimeMillis()
              + Math.max(30_000L, properties.adminTimeout().toMillis() * 6L);

      while (done.size() < partitions.size() && System.currentTimeMillis() < deadlineMs) {
        ConsumerRecords<String, String> recs = consumer.poll(Duration.ofMillis(500));
        for (ConsumerRecord<String, String> r : recs) {
          int p = r.partition();
          long next = counts.getOrDefault(p, 0L) + 1L;
          counts.put(p, next);
          total++;
        }

        for (TopicPartition tp : partitions) {
          // position is the next offset to read, so reaching the snapshot end means every record
          // before it has been seen. A partition with no records kept starts with its position
          // equal to its end and is marked done on the first pass.
          long pos = consumer.position(tp);
          long end = endOffsets.getOrDefault(tp, 0L);
          if (pos >= end) {
            done.add(tp);
          }
        }
      }
    }

    // HashMap iteration order is arbitrary, which is why the list is sorted before it is returned.
    List<TopicPartitionCountInfoDto> perPartition = new ArrayList<>();
    for (Map.Entry<Integer, Long> e : counts.entrySet()) {
      perPartition.add(new TopicPartitionCountInfoDto(e.getKey(), e.getValue()));
    }
    perPartition.sort(Comparator.comparingInt(TopicPartitionCountInfoDto::partition));

    return new TopicRecordCountResponseDto(total, List.copyOf(perPartition));
  }

  /**
   * Builds consumer settings from the connection: bootstrap servers, optional timeouts, then
   * security settings picked by matching securityOption against several accepted spellings. Each
   * timeout is set only when positive; otherwise the client default stays. An option that matches
   * no branch reaches the final return with no security settings, the same as plaintext.
   */
  private Properties consumerProps(ConnectionDetails c) {
    Properties props = new Properties();
    props.put("bootstrap.servers", sanitizeBootstrapServers(c.servers()));

    Integer requestTimeout = c.kafkaConsumerRequestTimeoutMs();
    if (requestTimeout != null && requestTimeout > 0) {
      props.put("request.timeout.ms", Integer.toString(requestTimeout));
    }
    Integer defaultApiTimeout = c.kafkaConsumerDefaultApiTimeoutMs();
    if (defaultApiTimeout != null && defaultApiTimeout > 0) {
      props.put("default.api.timeout.ms", Integer.toString(defaultApiTimeout));
    }
    Integer fetchMaxWait = c.kafkaConsumerFetchMaxWaitMs();
    if (fetchMaxWait != null && fetchMaxWait > 0) {
      props.put("fetch.max.wait.ms", Integer.toString(fetchMaxWait));
    }

    String security = c.securityOption();
    // Null, blank or either plaintext spelling means no security properties are added at all.
    if (security == null || security.isBlank() || Objects.equals(security, "Plaintext") || Objects.equals(security, "PLAINTEXT")) {
      return props;
    }

    // SASL over TLS with the PLAIN mechanism. The api key and secret become the username and
    // password, and null values become empty strings.
    if (Objects.equals(security, "Confluent")) {
      props.put("security.protocol", "SASL_SSL");
      props.put("sasl.mechanism", "PLAIN");
      String jaas =
          "org.apache.kafka.common.security.plain.PlainLoginModule required username=\""
              + jaasValue(Objects.toString(c.apiKey(), ""))
              + "\" password=\""
              + jaasValue(Objects.toString(c.apiSecret(), ""))
              + "\";";
      props.put("sasl.jaas.config", jaas);
      return props;
    }

    if (Objects.equals(security, "AWS_MSK_IAM")
        || Objects.equals(security, "AwsMskIam")
        || Objects.equals(security, "AWS MSK IAM")) {
      props.put("security.protocol", "SASL_SSL");
      props.put("sasl.mechanism", "AWS_MSK_IAM");
      props.put("client.dns.lookup", "use_all_dns_ips");

      // System.setProperty is JVM-wide, so this region stays set for the whole process after this
      // call, for any code that reads aws.region.
      String region = Objects.toString(c.awsRegion(), "").trim();
      if (!region.isEmpty()) {
        System.setProperty("aws.region", region);
      }

      String profile = Objects.toString(c.awsProfile(), "").trim();
      // Without a profile the IAM login module is named with no options. With a profile it gets
      // awsProfileName and awsAddDefaultProviders set to false, and the profile is escaped like
      // the other JAAS values.
      if (profile.isEmpty()) {
        props.put("sasl.jaas.config", "software.amazon.msk.auth.iam.IAMLoginModule required;");
      } else {
        props.put(
            "sasl.jaas.config",
            "software.amazon.msk.auth.iam.IAMLoginModule required "
                + "awsProfileName=\""
                + jaasValue(profile)
                + "\""
                + " awsAddDefaultProviders=\"false\";");
      }
      props.put("sasl.client.callback.handler.class", "software.amazon.msk.auth.iam.IAMClientCallbackHandler");
      return props;
    }

    if (Objects.equals(security, "AWS_MSK")
        || Objects.equals(security, "AwsMsk")
        || Objects.equals(security, "AWS MSK")) {
      props.put("security.protocol", "SASL_SSL");
      props.put("sasl.mechanism", "SCRAM-SHA-512");
      props.put("client.dns.lookup", "use_all_dns_ips");
      String username = Objects.toString(c.awsMskUsername(), "");
      String password = Objects.toString(c.awsMskPassword(), "");
      // The JAAS config is added only when at least one credential is non-blank. When both are
      // blank, the SCRAM mechanism is set but no login config is.
      if (!username.isBlank() || !password.isBlank()) {
        String jaas =
            "org.apache.kafka.common.security.scram.ScramLoginModule required username=\""
                + jaasValue(username)
                + "\" password=\""
                + jaasValue(password)
                + "\";";
        props.put("sasl.jaas.config", jaas);
      }
      return props;
    }

    if (Objects.equals(security, "SASL") || Objects.equals(security, "Sasl")) {
      // Defaults to protocol SASL_PLAINTEXT and mechanism PLAIN when the connection leaves them
      // blank.
      String protocol = Objects.toString(c.saslSecurityProtocol(), "").trim();
      if (protocol.isEmpty()) {
        protocol = "SASL_PLAINTEXT";
      }
      props.put("security.protocol", protocol);

      String mechanism = Objects.toString(c.saslMechanism(), "").trim();
      if (mechanism.isEmpty()) {
        mechanism = "PLAIN";
      }
      props.put("sasl.mechanism", mechanism);

      String username = Objects.toString(c.saslUsername(), "");
      String password = Objects.toString(c.saslPassword(), "");
      if (!username.isBlank() || !password.isBlank()) {
        // A login config is built only for SCRAM-* mechanisms, using ScramLoginModule, and for
        // PLAIN, using PlainLoginModule. Any other mechanism gets no sasl.jaas.config from this
        // method.
        if (mechanism.startsWith("SCRAM-")) {
          String jaas =
              "org.apache.kafka.common.security.scram.ScramLoginModule required username=\""
                  + jaasValue(username)
                  + "\" password=\""
                  + jaasValue(password)
                  + "\";";
          props.put("sasl.jaas.config", jaas);
        } else if (Objects.equals(mechanism, "PLAIN")) {
          String jaas =
              "org.apache.kafka.common.security.plain.PlainLoginModule required username=\""
                  + jaasValue(username)
                  + "\" password=\""
                  + jaasValue(password)
                  + "\";";
          props.put("sasl.jaas.config", jaas);
        }
      }

      return props;
    }

    if (Objects.equals(security, "SSL")) {
      props.put("security.protocol", "SSL");

      // Each store location and password is set only when non-blank. keyStorePrivateKey feeds
      // ssl.key.password, the password of the key inside the key store.
      if (c.trustStore() != null && !c.trustStore().isBlank()) {
        props.put("ssl.truststore.location", c.trustStore());
      }
      if (c.trustStorePassword() != null && !c.trustStorePassword().isBlank()) {
        props.put("ssl.truststore.password", c.trustStorePassword());
      }
      if (c.keyStore() != null && !c.keyStore().isBlank()) {
        props.put("ssl.keystore.location", c.keyStore());
      }
      if (c.keyStorePassword() != null && !c.keyStorePassword().isBlank()) {
        props.put("ssl.keystore.password", c.keyStorePassword());
      }
      if (c.keyStorePrivateKey() != null && !c.keyStorePrivateKey().isBlank()) {
        props.put("ssl.key.password", c.keyStorePrivateKey());
      }

      return props;
    }

    return props;
  }

  // Escapes backslashes and quotes so a value stays inside its quoted JAAS option.
  private static String jaasValue(String value) {
    // Backslashes are doubled first so that the backslash added in front of a quote is not doubled
    // again: p"w becomes p\"w, and a\b becomes a\\b.
    return value.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  /**
   * Trims each comma-separated entry and drops empty ones, so " a:9092, ,b:9092 " becomes
   * "a:9092,b:9092". Null or blank input gives the empty string.
   */
  private static String sanitizeBootstrapServers(String raw) {
    if (raw == null) {
      return "";
    }
    String trimmed = raw.trim();
    if (trimmed.isEmpty()) {
      return "";
    }
    String[] parts = trimmed.split(",");
    StringBuilder sb = new StringBuilder();
    for (String p : parts) {
      if (p == null) {
        continue;
      }
      String s = p.trim();
      if (s.isEmpty()) {
        continue;
      }
      if (!sb.isEmpty()) {
        sb.append(',');
      }
      sb.append(s);
    }
    return sb.toString();
  }

  /**
   * Creates one topic and blocks until the broker confirms it or the admin timeout passes. Null or
   * non-positive partitions and replication factor fall back to 1, so partitions 0 becomes 1.
   * Config entries with blank keys or null values are dropped; keys are trimmed, but values are
   * kept exactly as given.
   */
  public void createTopic(
      AdminClient adminClient,
      String name,
      Integer partitions,
      Integer replicationFactor,
      Map<String, String> configs) {
    Objects.requireNonNull(adminClient, "adminClient");
    if (name == null || name.trim().isEmpty()) {
      throw new IllegalArgumentException("Missing required field: name");
    }
    int partCount = partitions == null ? 1 : partitions;
    if (partCount <= 0) {
      partCount = 1;
    }
    int repl = replicationFactor == null ? 1 : replicationFactor;
    if (repl <= 0) {
      repl = 1;
    }

    // The name is trimmed here, so callers may pass it with surrounding spaces.
    NewTopic topic = new NewTopic(name.trim(), partCount, (short) repl);
    if (configs != null && !configs.isEmpty()) {
      Map<String, String> sanitized = new HashMap<>();
      for (Map.Entry<String, String> e : configs.entrySet()) {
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
    CreateTopicsResult res = adminClient.createTopics(List.of(topic));
    try {
      // A topic that already exists fails this future and is reported as IllegalStateException
      // carrying the trimmed name.
      res.all().get(properties.adminTimeout().toMillis(), TimeUnit.MILLISECONDS);
    } catch (Exception e) {
      throw new IllegalStateException("Failed to create topic: " + name.trim(), e);
    }
  }

  /**
   * Creates a new topic with the partition count, replication factor and explicitly set configs of
   * sourceTopic. The replication factor comes from the first partition's replica list, so replicas
   * [1,2,3] give 3. Only configs that are not read-only, not default and not sensitive are copied,
   * and entries with null values are skipped as well.
   */
  public void createTopicBasedOn(AdminClient adminClient, String sourceTopic, String name) {
    Objects.requireNonNull(adminClient, "adminClient");
    if (sourceTopic == null || sourceTopic.trim().isEmpty()) {
      throw new IllegalArgumentException("Missing required field: sourceTopic");
    }
    if (name == null || name.trim().isEmpty()) {
      throw new IllegalArgumentException("Missing required field: name");
    }

    Map<String, TopicDescription> descriptions = describeTopics(adminClient, List.of(sourceTopic.trim()));
    TopicDescription desc = descriptions.get(sourceTopic.trim());
    // The floor of 1 keeps createTopic's arguments valid even for a described topic with no
    // partitions.
    int partitionCount = desc == null ? 1 : Math.max(1, desc.partitions().size());
    int replicationFactor = 1;
    if (desc != null && !desc.partitions().isEmpty()) {
      replicationFactor = Math.max(1, desc.partitions().getFirst().replicas().size());
    }

    Map<String, Map<String, ConfigEntryDto>> cfgs =
        describeTopicConfigs(adminClient, List.of(sourceTopic.trim()));
    Map<String, ConfigEntryDto> cfg = cfgs.getOrDefault(sourceTopic.trim(), Map.of());

    Map<String, String> toCopy = new HashMap<>();
    for (ConfigEntryDto ce : cfg.values()) {
      if (ce == null || ce.name() == null || ce.name().trim().isEmpty()) {
        continue;
      }
      // Sensitive values already arrive as null from describeTopicConfigs, so they could not be
      // copied even without this check.
      if (ce.isReadOnly() || ce.isDefault() || ce.isSensitive()) {
        continue;
      }
      if (ce.value() == null) {
        continue;
      }
      toCopy.put(ce.name(), ce.value());
    }

    createTopic(adminClient, name.trim(), partitionCount, replicationFactor, toCopy);
  }

  /**
   * Sends the deletion and waits for it to be acknowledged. Deleting an unknown topic fails the
   * future, which is rethrown as IllegalStateException.
   */
  public void deleteTopic(AdminClient adminClient, String topic) {
    Objects.requireNonNull(adminClient, "adminClient");
    if (topic == null || topic.trim().isEmpty()) {
      throw new IllegalArgumentException("Missing required field: topic");
    }
    DeleteTopicsResult res = adminClient.deleteTopics(List.of(topic.trim()));
    try {
      res.all().get(properties.adminTimeout().toMillis(), TimeUnit.MILLISECONDS);
    } catch (Exception e) {
      throw new IllegalStateException("Failed to delete topic", e);
    }
  }

  /**
   * Overload for emptying every partition; a null partition list means all partitions.
   */
  public void emptyTopic(AdminClient adminClient, String topic) {
    emptyTopic(adminClient, topic, null);
  }

  /**
   * Deletes every record now present in the chosen partitions, or in all of them when the list is
   * null or empty, by moving each log start offset up to the end offset. Topics whose policy
   * includes compact are first switched to delete. The original value is restored in a finally
   * block, even when deletion fails.
   */
  public void emptyTopic(AdminClient adminClient, String topic, List<Integer> partitions) {
    Objects.requireNonNull(adminClient, "adminClient");
    if (topic == null || topic.trim().isEmpty()) {
      throw new IllegalArgumentException("Missing required field: topic");
    }
    String name = topic.trim();

    // Compacted topics: temporarily swap cleanup.policy to delete, delete records, restore policy.
    Map<String, Map<String, ConfigEntryDto>> cfgs = describeTopicConfigs(adminClient, List.of(name));
    ConfigEntryDto cleanup =
        cfgs.getOrDefault(name, Map.of()).get(CLEANUP_POLICY);
    String originalCleanup = cleanup == null ? null : cleanup.value();

    // Exact string match, so a value such as "delete,compact", or one containing spaces, does not
    // trigger the switch.
    boolean needsSwap = "compact".equals(originalCleanup) || "compact,delete".equals(originalCleanup);
    if (needsSwap) {
      applyTopicConfigs(adminClient, name, Map.of(CLEANUP_POLICY, "delete"));
      // Waits up to three admin timeouts, at least 5 s, for the described config to read delete: 1
      // s gives 5 s and 4 s gives 12 s. The wait returns quietly on timeout, so the retry in
      // deleteRecordsToEnd still covers slow propagation.
      waitForTopicConfigValue(adminClient, name, CLEANUP_POLICY, "delete",
              Math.max(5_000L, properties.adminTimeout().toMillis() * 3L));
    }
    try {
      long policyRetryTimeoutMs =
              needsSwap ? Math.max(5_000L, properties.adminTimeout().toMillis() * 3L) : 0L;
      deleteRecordsToEnd(adminClient, name, partitions, policyRetryTimeoutMs);
    } finally {
      if (needsSwap) {
        // Restores the exact original value and waits for it to show, so a compacted topic is not
        // left on delete after deleting or after a failure.
        applyTopicConfigs(adminClient, name, Map.of(CLEANUP_POLICY, originalCleanup));
        waitForTopicConfigValue(adminClient, name, CLEANUP_POLICY, originalCleanup,
                Math.max(5_000L, properties.adminTimeout().toMillis() * 3L));
      }
    }
  }

  /**
   * Re-reads the topic's config every 250 ms until the trimmed value of key equals expectedValue
   * or the timeout passes. It returns normally in both cases, and also on interrupt after
   * restoring the interrupt flag. Describe errors are swallowed, so a passing failure just leads
   * to another attempt. A null expected value matches an absent entry or one with a null value.
   */
  private void waitForTopicConfigValue(
      AdminClient adminClient, String topic, String key, String expectedValue, long timeoutMs) {
    long deadline = System.currentTimeMillis() + Math.max(0L, timeoutMs);
    String expected = expectedValue == null ? null : expectedValue.trim();

    while (System.currentTimeMillis() < deadline) {
      try {
        Map<String, Map<String, ConfigEntryDto>> cfgs =
                describeTopicConfigs(adminClient, List.of(topic));
        ConfigEntryDto ce = cfgs.getOrDefault(topic, Map.of()).get(key);
        String current = (ce == null || ce.value() == null) ? null : ce.value().trim();
        if (Objects.equals(current, expected)) {
          return;
        }
      } catch (Exception ignored) {
        // Best-effort.
      }

      try {
        Thread.sleep(250L);
      } catch (InterruptedException ie) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  /**
   * Reads the latest offsets of the selected partitions and deletes every record before them.
   * Partition numbers the caller lists that the topic does not have are ignored, and when none
   * match, no request is sent.
   */
  private void deleteRecordsToEnd(
          AdminClient adminClient, String topic, List<Integer> partitionsToInclude, long policyRetryTimeoutMs) {
    Map<String, TopicDescription> descriptions = describeTopics(adminClient, List.of(topic));
    TopicDescription desc = descriptions.get(topic);
    if (desc == null || desc.partitions() == null || desc.partitions().isEmpty()) {
      return;
    }

    Set<Integer> allowed =
        partitionsToInclude == null || partitionsToInclude.isEmpty()
            ? null
            : new HashSet<>(partitionsToInclude);
    List<TopicPartition> partitions =
        desc.partitions().stream()
            .filter(Objects::nonNull)
            .filter(p -> allowed == null || allowed.contains(p.partition()))
            .map(p -> new TopicPartition(topic, p.partition()))
            .toList();

    if (partitions.isEmpty()) {
      return;
    }

    Map<TopicPartition, OffsetSpec> offsetReq = new HashMap<>();
    for (TopicPartition tp : partitions) {
      offsetReq.put(tp, OffsetSpec.latest());
    }
    ListOffsetsResult offsetsRes = adminClient.listOffsets(offsetReq);
    Map<TopicPartition, ListOffsetsResult.ListOffsetsResultInfo> offsets;
    try {
      offsets =
          offsetsRes
              .all()
              .get(properties.adminTimeout().toMillis(), TimeUnit.MILLISECONDS);
    } catch (Exception e) {
      throw new IllegalStateException("Failed to load topic end offsets", e);
    }

    Map<TopicPartition, RecordsToDelete> deletes = new HashMap<>();
    for (Map.Entry<TopicPartition, ListOffsetsResult.ListOffsetsResultInfo> e : offsets.entrySet()) {
      // beforeOffset(end) moves the log start up to the end offset, so a partition with end offset
      // 120 keeps no records below 120. A missing result means 0, which deletes nothing.
      long off = e.getValue() == null ? 0L : e.getValue().offset();
      deletes.put(e.getKey(), RecordsToDelete.beforeOffset(off));
    }

    long policyRetryDeadline = System.currentTimeMillis() + Math.max(0L, policyRetryTimeoutMs);
    // The same delete request is sent again every 250 ms while the error chain holds a
    // PolicyViolationException and the deadline has not passed. Any other error fails at once. The
    // last violation's message becomes the exception text, or POLICY_VIOLATION when it has none.
    while (true) {
      DeleteRecordsResult delRes = adminClient.deleteRecords(deletes);
      try {
        delRes.all().get(properties.adminTimeout().toMillis(), TimeUnit.MILLISECONDS);
        return;
      } catch (Exception e) {
        PolicyViolationException policyViolation = findPolicyViolation(e);
        if (policyViolation == null) {
          throw new IllegalStateException("Failed to delete records", e);
        }
        if (System.currentTimeMillis() >= policyRetryDeadline) {
          throw new IllegalStateException(
                  policyViolation.getMessage() == null ? "POLICY_VIOLATION" : policyViolation.getMessage(),
                  e);
        }
        try {
          Thread.sleep(250L);
        } catch (InterruptedException ie) {
          // Restores the interrupt flag before giving up, so callers can still see that the thread
          // was interrupted.
          Thread.currentThread().interrupt();
          throw new IllegalStateException("Interrupted while waiting for topic cleanup policy to propagate", ie);
        }
      }
    }
  }

  /**
   * Walks the cause chain, because the admin future wraps broker errors in ExecutionException.
   * Stops after 20 levels or at a cause that points to itself, and returns null when no
   * PolicyViolationException is found.
   */
  private static PolicyViolationException findPolicyViolation(Throwable error) {
    Throwable current = error;
    int limit = 20;
    while (current != null && limit-- > 0) {
      if (current instanceof PolicyViolationException policyViolation) {
        return policyViolation;
      }
      Throwable cause = current.getCause();
      if (cause == current) {
        break;
      }
      current = cause;
    }
    return null;
  }

  /**
   * Lists every topic, internal ones included, then describes them all and fetches their configs
   * in one batch each. Returns one DTO per listed topic, sorted by name ignoring case. A topic
   * missing from the description or config results still appears, with 0 partitions and
   * replication factor, a null cleanup policy or empty configs.
   */
  public List<TopicDetailsDto> listTopics(AdminClient adminClient) {
    Objects.requireNonNull(adminClient, "adminClient");
    ListTopicsOptions options = new ListTopicsOptions();
    // Internal topics are listed too. The DTO built below also marks any name starting with "__" as internal.
    options.listInternal(true);
    ListTopicsResult listTopicsResult = adminClient.listTopics(options);
    Collection<TopicListing> listings;
    try {
      listings =
          listTopicsResult
              .listings()
              .get(properties.adminTimeout().toMillis(), TimeUnit.MILLISECONDS);
    } catch (Exception e) {
      throw new IllegalStateException("Failed to list topics", e);
    }

    List<String> names = listings.stream().map(TopicListing::name).toList();
    Map<String, TopicDescription> descriptions = describeTopics(adminClient, names);
    Map<String, Map<String, ConfigEntryDto>> configs = describeTopicConfigs(adminClient, names);

    List<TopicDetailsDto> result = new ArrayList<>();
    for (TopicListing listing : listings) {
      String name = listing.name();
      TopicDescription desc = descriptions.get(name);
      Map<String, ConfigEntryDto> cfg = configs.getOrDefault(name, Map.of());

      int partitionCount = desc == null ? 0 : desc.partitions().size();
      int replicationFactor = 0;
      if (desc != null && !desc.partitions().isEmpty()) {
        // The replication factor is the first partition's replica count; other partitions are not
        // checked.
        replicationFactor = desc.partitions().getFirst().replicas().size();
      }

      String cleanupPolicy = null;
      ConfigEntryDto cleanup = cfg.get(CLEANUP_POLICY);
      if (cleanup != null) {
        cleanupPolicy = cleanup.value();
      }

      List<PartitionDetailsDto> partitions = new ArrayList<>();
      if (desc != null) {
        for (TopicPartitionInfo p : desc.partitions()) {
          // A partition may have no leader; nodeDto turns that null into a placeholder node.
          partitions.add(
              new PartitionDetailsDto(
                  p.partition(),
                  nodeDto(p.leader()),
                  p.isr().stream().map(this::nodeDto).toList(),
                  p.replicas().stream().map(this::nodeDto).toList()));
        }
      }

      result.add(
          new TopicDetailsDto(
              name,
              listing.isInternal() || name.startsWith("__"),
              cleanupPolicy,
              partitionCount,
              replicationFactor,
              partitions,
              cfg));
    }

    return result.stream()
        .sorted(Comparator.comparing(TopicDetailsDto::name, String.CASE_INSENSITIVE_ORDER))
        .toList();
  }

  /**
   * Changes configs incrementally and leaves unlisted keys as they are. A non-null value becomes a
   * SET, and a null value becomes a DELETE that removes the topic-level override so the default
   * applies again. Blank keys are skipped and keys are trimmed; if nothing is left, no request is
   * sent. Since values may be null, callers need a map type that accepts nulls, not Map.of.
   */
  public void applyTopicConfigs(AdminClient adminClient, String topic, Map<String, String> configs) {
    Objects.requireNonNull(adminClient, "adminClient");
    if (topic == null || topic.trim().isEmpty()) {
      throw new IllegalArgumentException("Missing required field: topic");
    }
    Objects.requireNonNull(configs, "configs");

    // The topic name is used as given here, without trimming.
    ConfigResource resource = new ConfigResource(ConfigResource.Type.TOPIC, topic);
    List<AlterConfigOp> ops = new ArrayList<>();
    for (Map.Entry<String, String> e : configs.entrySet()) {
      String key = e.getKey();
      if (key == null || key.trim().isEmpty()) {
        continue;
      }
      String value = e.getValue();
      if (value == null) {
        ops.add(new AlterConfigOp(new ConfigEntry(key.trim(), null), AlterConfigOp.OpType.DELETE));
      } else {
        ops.add(new AlterConfigOp(new ConfigEntry(key.trim(), value), AlterConfigOp.OpType.SET));
      }
    }
    if (ops.isEmpty()) {
      return;
    }

    AlterConfigsResult res = adminClient.incrementalAlterConfigs(Map.of(resource, ops));
    try {
      res.all().get(properties.adminTimeout().toMillis(), TimeUnit.MILLISECONDS);
    } catch (Exception e) {
      throw new IllegalStateException("Failed to apply topic configs", e);
    }
  }

  /**
   * Describes all named topics in one request and returns a map keyed by name. A null or empty
   * list returns an empty map without contacting the broker. Any failure, including a single
   * unknown name, fails the whole call as IllegalStateException.
   */
  private Map<String, TopicDescription> describeTopics(AdminClient adminClient, List<String> names) {
    if (names == null || names.isEmpty()) {
      return Map.of();
    }
    DescribeTopicsResult describeTopicsResult = adminClient.describeTopics(names);
    try {
      return describeTopicsResult
          .allTopicNames()
          .get(properties.adminTimeout().toMillis(), TimeUnit.MILLISECONDS);
    } catch (Exception e) {
      throw new IllegalStateException("Failed to describe topics", e);
    }
  }

  /**
   * Returns each topic's configs as a map from config name to DTO. Sensitive values are replaced
   * by null, and the config source enum is stored by its name.
   */
  private Map<String, Map<String, ConfigEntryDto>> describeTopicConfigs(
      AdminClient adminClient, List<String> names) {
    if (names == null || names.isEmpty()) {
      return Map.of();
    }
    List<ConfigResource> resources =
        names.stream().map(n -> new ConfigResource(ConfigResource.Type.TOPIC, n)).toList();
    DescribeConfigsResult describeConfigsResult = adminClient.describeConfigs(resources);
    Map<ConfigResource, Config> raw;
    try {
      raw =
          describeConfigsResult
              .all()
              .get(properties.adminTimeout().toMillis(), TimeUnit.MILLISECONDS);
    } catch (Exception e) {
      // AdminClient#describeConfigs() can fail the whole call if any resource is missing
      // (e.g., a topic was deleted between listTopics() and describeConfigs()). Fall back to
      // best-effort retrieval per-resource so deletion/propagation windows don't break the UI.
      if (!isUnknownTopicOrPartition(e)) {
        throw new IllegalStateException("Failed to describe configs", e);
      }
      // Reads each resource's future from the same result on its own and drops only the ones that
      // failed with an unknown-topic error. Any other per-topic failure still throws.
      Map<ConfigResource, Config> recovered = new HashMap<>();
      Map<ConfigResource, Future<Config>> values = new HashMap<>();
      try {
        values.putAll(describeConfigsResult.values());
      } catch (Exception ignored) {
        // If values() are unavailable, return an empty result; listTopics() will still show the topic.
      }
      for (Map.Entry<ConfigResource, Future<Config>> entry : values.entrySet()) {
        try {
          Config cfg =
              entry.getValue().get(properties.adminTimeout().toMillis(), TimeUnit.MILLISECONDS);
          if (cfg != null) {
            recovered.put(entry.getKey(), cfg);
          }
        } catch (Exception ex) {
          if (isUnknownTopicOrPartition(ex)) {
            continue;
          }
          throw new IllegalStateException("Failed to describe configs", ex);
        }
      }
      raw = Map.copyOf(recovered);
    }

    Map<String, Map<String, ConfigEntryDto>> result = new HashMap<>();
    for (Map.Entry<ConfigResource, Config> e : raw.entrySet()) {
      String topic = e.getKey().name();
      Map<String, ConfigEntryDto> map = new HashMap<>();
      for (ConfigEntry ce : e.getValue().entries()) {
        // Sensitive values are nulled so they are not passed on, while isSensitive stays true so
        // callers can tell a hidden value from an unset one.
        String value = ce.isSensitive() ? null : ce.value();
        String source = ce.source() == null ? null : ce.source().name();
        map.put(
            ce.name(),
            new ConfigEntryDto(
                ce.name(),
                value,
                ce.isDefault(),
                ce.isSensitive(),
                ce.isReadOnly(),
                source));
      }
      // Each inner map is an unmodifiable copy.
      result.put(topic, Map.copyOf(map));
    }
    return result;
  }

  /**
   * Matches either the exception type or the phrase "unknown topic" in any message along the cause
   * chain, ignoring case, so wrapped errors and errors known only by their message are both
   * recognised.
   */
  private static boolean isUnknownTopicOrPartition(Throwable t) {
    for (Throwable cur = t; cur != null; cur = cur.getCause()) {
      if (cur instanceof UnknownTopicOrPartitionException) {
        return true;
      }
      String msg = cur.getMessage();
      if (msg != null && msg.toLowerCase().contains("unknown topic")) {
        return true;
      }
    }
    return false;
  }

  /**
   * A null node, such as a partition without a leader, maps to id -1, host "?", port -1 and no
   * rack instead of failing.
   */
  private KafkaNodeDto nodeDto(Node node) {
    if (node == null) {
      return new KafkaNodeDto(-1, "?", -1, null);
    }
    return new KafkaNodeDto(node.id(), node.host(), node.port(), node.rack());
  }
}
