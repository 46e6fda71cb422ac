/*
 * Turns produce requests into Kafka records and sends them, building one producer per call. A
 * single request or a batch is checked first: it must be non-null, hold 1 to 500 entries, use one
 * partitioner throughout, and not mix schema and plain formats. Each message's headers, key and
 * value then pass through the template resolver. Plain messages go out as UTF-8 strings. Schema
 * messages are encoded per side, using the registry's schema and the wire encoder, into byte
 * arrays. Every record is sent synchronously with a bounded wait and up to three attempts, and all
 * producer timeouts derive from the configured admin timeout; validate repeats the
 * resolve-and-encode path but only reports byte sizes.
 */
package com.calvilio.kafkastreamyard.api.kafka.service;

import static org.apache.kafka.clients.CommonClientConfigs.SECURITY_PROTOCOL_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.BOOTSTRAP_SERVERS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.PARTITIONER_CLASS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.common.config.SaslConfigs.SASL_CLIENT_CALLBACK_HANDLER_CLASS;
import static org.apache.kafka.common.config.SaslConfigs.SASL_JAAS_CONFIG;
import static org.apache.kafka.common.config.SaslConfigs.SASL_MECHANISM;

import com.calvilio.kafkastreamyard.api.config.StreamyardProperties;
import com.calvilio.kafkastreamyard.api.kafka.dto.ConnectionDetails;
import com.calvilio.kafkastreamyard.api.kafka.dto.ProduceMessageRequest;
import com.calvilio.kafkastreamyard.api.kafka.dto.ProduceMessageResponse;
import com.calvilio.kafkastreamyard.api.kafka.dto.ValidateMessageResponse;
import com.calvilio.kafkastreamyard.api.service.MessageTemplateResolver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.config.SslConfigs;
import org.apache.kafka.common.errors.NotEnoughReplicasAfterAppendException;
import org.apache.kafka.common.errors.NotEnoughReplicasException;
import org.apache.kafka.common.errors.RetriableException;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.stereotype.Service;

/**
 * Service responsible for producing messages back onto Kafka topics.
 *
 * <p>It validates incoming requests, handles templating hooks, encodes payloads using
 * schema-aware serializers, and issues the send to Kafka while translating failures into
 * descriptive exceptions.</p>
 */
@Service
public class KafkaProduceService {

  /**
   * Counts the first attempt, so sendAndMap sleeps at most twice between tries for one record.
   */
  private static final int PRODUCE_ATTEMPT_LIMIT = 3;
  /**
   * Floor for the producer request timeout, used when the configured admin timeout is shorter.
   */
  private static final long MIN_PRODUCER_REQUEST_TIMEOUT_MS = 10_000L;
  /**
   * Floor for the delivery timeout; the derived value is six request timeouts but never below
   * this.
   */
  private static final long MIN_PRODUCER_DELIVERY_TIMEOUT_MS = 60_000L;
  /**
   * Base delay used both as Kafka's own retry.backoff.ms and as the first sleep in
   * sleepBeforeRetry.
   */
  private static final long PRODUCER_RETRY_BACKOFF_MS = 250L;
  /**
   * Upper bound for the Kafka backoff setting and for the doubling delay in sleepBeforeRetry.
   */
  private static final long PRODUCER_RETRY_BACKOFF_MAX_MS = 2_000L;

  /**
   * Maps a connection id to a session whose connection details feed bootstrap servers, partitioner
   * default and security settings.
   */
  private final KafkaAdminSessionManager sessionManager;
  /**
   * Only its admin timeout is read here, and every producer timeout below is derived from it.
   */
  private final StreamyardProperties properties;
  /**
   * Used only on the schema path to fetch the schema id, type and text for each encoded side.
   */
  private final SchemaRegistryClient schemaRegistryClient;
  /**
   * Applied to every message before encoding, so headers, key and value may change between request
   * and record.
   */
  private final MessageTemplateResolver templateResolver;

  public KafkaProduceService(
      KafkaAdminSessionManager sessionManager,
      StreamyardProperties properties,
      SchemaRegistryClient schemaRegistryClient
  ,
      MessageTemplateResolver templateResolver) {
    this.sessionManager = sessionManager;
    this.properties = properties;
    this.schemaRegistryClient = schemaRegistryClient;
    this.templateResolver = templateResolver;
  }

  /**
   * Holder for the resolved { headers, key, value } triple after template substitution.
   */
  record ResolvedMessage(
      Map<String, String> headers,
      String key,
      String value
  ) {
  }

  /**
   * Wire-ready representation of a schema-encoded message: updated headers plus magic-byte
   * framed key/value byte arrays. Null key or value indicates that the corresponding
   * side was absent in the source request.
   */
  record PreparedSchemaMessage(
      Map<String, String> headers,
      byte[] outKey,
      byte[] outValue
  ) {
  }

  /**
   * Publishes a single message to the specified Kafka topic.
   * <p>Validates the target connection and topic, optionally encodes key and value using
   * the Schema Registry wire format, applies headers, and sends the record through a configured producer.</p>
   *
   * @param connectionId identifier of the active Kafka connection
   * @param topic target topic name
   * @param request message payload descriptor including optional schema format
   * @return metadata describing the produced record's partition and offset
   */
  public ProduceMessageResponse produce(String connectionId, String topic, ProduceMessageRequest request) {
    // Checked here because List.of rejects null elements with a NullPointerException, which would
    // hide the intended message.
    if (request == null) {
      throw new IllegalArgumentException("Missing request body");
    }
    // The one-element batch shares all validation and producer setup, and its single response is
    // the result.
    return produceBatch(connectionId, topic, List.of(request)).getFirst();
  }

  /**
   * Publishes a short batch of messages using one producer instance.
   */
  public List<ProduceMessageResponse> produceBatch(
      String connectionId,
      String topic,
      List<ProduceMessageRequest> requests
  ) {
    KafkaAdminSessionManager.Session session = sessionManager.get(connectionId);
    // The batch overload below does the checks; this one only swaps the id for the session's
    // connection details.
    return produceBatch(session.connection(), topic, requests);
  }

  /**
   * Publishes a short batch of messages using one producer instance.
   */
  public List<ProduceMessageResponse> produceBatch(
      ConnectionDetails connection,
      String topic,
      List<ProduceMessageRequest> requests
  ) {
    // All checks run before any producer is built, so a bad batch fails without opening a network
    // connection.
    if (connection == null) {
      throw new IllegalArgumentException("Missing connection");
    }
    if (topic == null || topic.isBlank()) {
      throw new IllegalArgumentException("Missing required field: topic");
    }
    if (requests == null || requests.isEmpty()) {
      throw new IllegalArgumentException("Missing request body");
    }
    if (requests.size() > 500) {
      throw new IllegalArgumentException("A produce batch cannot contain more than 500 messages");
    }
    // Rejecting null entries here keeps the loops below from failing with a NullPointerException
    // on request accessors.
    if (requests.stream().anyMatch(java.util.Objects::isNull)) {
      throw new IllegalArgumentException("Produce batch contains an empty message");
    }

    // The first request fixes the batch's partitioner and mode, and every request, including the
    // first, is compared against it. Null and blank both normalize to "", so a null partitioner
    // and "  " count as the same.
    ProduceMessageRequest first = requests.getFirst();
    String partitionerOverride = java.util.Objects.toString(first.producerPartitioner(), "").trim();
    // A request is schema mode if either side names a schema format; such a request goes the byte
    // path, and its plain side is still sent as UTF-8 bytes.
    boolean schemaMessage = isSchemaFormat(first.keyFormat()) || isSchemaFormat(first.messageFormat());
    for (ProduceMessageRequest request : requests) {
      String requestPartitioner = java.util.Objects.toString(request.producerPartitioner(), "").trim();
      if (!java.util.Objects.equals(partitionerOverride, requestPartitioner)) {
        throw new IllegalArgumentException("All messages in a produce batch must use the same partitioner");
      }
      boolean requestSchema = isSchemaFormat(request.keyFormat()) || isSchemaFormat(request.messageFormat());
      if (schemaMessage != requestSchema) {
        throw new IllegalArgumentException("A produce batch cannot mix schema and non-schema messages");
      }
    }

    // Responses are added in request order, one per record, so index i answers request i.
    List<ProduceMessageResponse> responses = new ArrayList<>(requests.size());
    if (!schemaMessage) {
      // The producer is closed by try-with-resources even when a send throws, and it is never
      // reused across calls.
      try (Producer<String, String> producer = createStringProducer(producerProps(connection, partitionerOverride))) {
        for (ProduceMessageRequest request : requests) {
          // Templates are resolved per message, so each message in a batch can expand differently.
          ResolvedMessage resolved = resolveTemplates(request);
          // Without a partition the configured partitioner picks one; an explicit partition is
          // used as given.
          ProducerRecord<String, String> record = request.partition() == null
              ? new ProducerRecord<>(topic, resolved.key(), resolved.value())
              : new ProducerRecord<>(topic, request.partition(), resolved.key(), resolved.value());
          applyHeaders(record, resolved.headers());
          // Sends are awaited one at a time in order. A failure throws out of the loop, so later
          // messages are not sent while earlier ones stay written.
          responses.add(sendAndMap(producer, record));
        }
      }
      return responses;
    }

    // The byte producer needs no per-record serializer choice because encodeSide already produced
    // the final bytes for both sides.
    try (Producer<byte[], byte[]> producer = createBytesProducer(producerPropsBytes(connection, partitionerOverride))) {
      for (ProduceMessageRequest request : requests) {
        // Formats are normalized per request because each request may name its own key and value
        // formats within the batch.
        String keyFormat = java.util.Objects.toString(request.keyFormat(), "").trim();
        String messageFormat = java.util.Objects.toString(request.messageFormat(), "").trim();
        ResolvedMessage resolved = resolveTemplates(request);
        // A null key or value stays null in the prepared message, so the record carries a null key
        // or value rather than an empty array.
        PreparedSchemaMessage prepared = prepareSchemaMessage(
            connection, topic, request, resolved, keyFormat, messageFormat);
        ProducerRecord<byte[], byte[]> record = request.partition() == null
            ? new ProducerRecord<>(topic, prepared.outKey(), prepared.outValue())
            : new ProducerRecord<>(topic, request.partition(), prepared.outKey(), prepared.outValue());
        // Headers come from the prepared message, which holds the template-resolved headers, not
        // the raw request headers.
        applyHeaders(record, prepared.headers());
        responses.add(sendAndMap(producer, record));
      }
    }
    return responses;
  }

  /**
   * Package-private and non-final, so a subclass in the same package can replace producer
   * construction without touching the send logic.
   */
  Producer<String, String> createStringProducer(Properties producerProperties) {
    return new KafkaProducer<>(producerProperties);
  }

  /**
   * Counterpart of createStringProducer for the schema path; both receive fully built properties
   * from the props methods.
   */
  Producer<byte[], byte[]> createBytesProducer(Properties producerProperties) {
    return new KafkaProducer<>(producerProperties);
  }

  /**
   * Validates whether a produce request would succeed and reports payload sizes.
   * <p>Mirrors the encoding steps of {@link #produce(String, String, ProduceMessageRequest)} without
   * performing an actual send.</p>
   *
   * @param connectionId identifier of the target Kafka connection
   * @param topic intended destination topic
   * @param request message payload descriptor under evaluation
   * @return description of encoded key and value sizes
   */
  public ValidateMessageResponse validate(
      String connectionId,
      String topic,
      ProduceMessageRequest request
  ) {
    // Unlike produceBatch, this checks the request and topic itself, since it never passes through
    // the batch validation.
    if (topic == null || topic.isBlank()) {
      throw new IllegalArgumentException("Missing required field: topic");
    }
    if (request == null) {
      throw new IllegalArgumentException("Missing request body");
    }

    // The session's connection is used only by the schema branch, for registry lookups.
    KafkaAdminSessionManager.Session session = sessionManager.get(connectionId);
    String keyFormat = java.util.Objects.toString(request.keyFormat(), "").trim();
    String messageFormat = java.util.Objects.toString(request.messageFormat(), "").trim();

    // Key and value are judged separately, so either side alone being a schema format sends
    // validation down the encoding branch.
    boolean keyIsSchema = isSchemaFormat(keyFormat);
    boolean valueIsSchema = isSchemaFormat(messageFormat);

    // Templates are resolved exactly as in produce, so reported sizes match what would be sent,
    // placeholders expanded.
    ResolvedMessage resolved = resolveTemplates(request);

    if (!keyIsSchema && !valueIsSchema) {
      // Plain sizes are UTF-8 byte counts, not character counts; for example "é" counts 2. An
      // absent side counts 0, and an explicit empty string also counts 0.
      int keyBytes = resolved.key() == null ? 0 : resolved.key().getBytes(StandardCharsets.UTF_8).length;
      int valueBytes = resolved.value() == null ? 0 : resolved.value().getBytes(StandardCharsets.UTF_8).length;
      return new ValidateMessageResponse(keyBytes, valueBytes);
    }

    // This branch calls the schema registry, so validation can fail on a missing schema just as
    // produce would. The sizes are the lengths of the encoded arrays, including any framing the
    // encoder adds.
    PreparedSchemaMessage prepared = prepareSchemaMessage(
        session.connection(), topic, request, resolved, keyFormat, messageFormat);
    int keyBytes = prepared.outKey() == null ? 0 : prepared.outKey().length;
    int valueBytes = prepared.outValue() == null ? 0 : prepared.outValue().length;
    return new ValidateMessageResponse(keyBytes, valueBytes);
  }

  ResolvedMessage resolveTemplates(ProduceMessageRequest request) {
    // A null header map becomes empty and a null key or value becomes "", so the resolver always
    // receives non-null input.
    Map<String, String> headers = java.util.Objects.requireNonNullElse(request.headers(), Map.of());
    String rawKey = java.util.Objects.toString(request.key(), "");
    String rawValue = java.util.Objects.toString(request.value(), "");
    MessageTemplateResolver.ResolvedPayload resolved =
        templateResolver.resolve(headers, rawKey, rawValue);
    // A side that was null in the request is restored to null after resolution. For example, key
    // null is resolved as "" but returned as null, so no record key is set; an explicit "" key
    // stays "".
    String outKey = request.key() == null ? null : resolved.key();
    String outValue = request.value() == null ? null : resolved.value();
    // Headers are taken from the resolver's output, which may add, drop or rewrite entries.
    return new ResolvedMessage(resolved.headers(), outKey, outValue);
  }

  PreparedSchemaMessage prepareSchemaMessage(
      ConnectionDetails connection,
      String topic,
      ProduceMessageRequest request,
      ResolvedMessage resolved,
      String keyFormat,
      String messageFormat
  ) {
    // Each side uses its own format and schema id, and the isValue flag tells the registry lookup
    // whether it is fetching the key or the value schema for the topic.
    byte[] outKey = encodeSide(
        connection, topic, /*isValue*/ false, keyFormat, request.keySchemaId(), resolved.key());
    byte[] outValue = encodeSide(
        connection, topic, /*isValue*/ true, messageFormat, request.messageSchemaId(), resolved.value());
    return new PreparedSchemaMessage(resolved.headers(), outKey, outValue);
  }

  /**
   * Encodes one side (key or value) of a message into the magic-byte wire format framed with
   * the schema ID. Returns null if the input raw string is null; delegates to identity encoding
   * (UTF-8 bytes) if the format is not schema-based; otherwise fetches the schema from the
   * registry and delegates to {@link SchemaWireEncoder}.
   */
  private byte[] encodeSide(
      ConnectionDetails connection,
      String topic,
      boolean isValue,
      String format,
      String schemaId,
      String raw
  ) {
    // Null marks an absent side and must stay null so the record and the size report treat it as
    // missing.
    if (raw == null) return null;
    boolean isSchema = isSchemaFormat(format);
    // A plain side inside a schema message is sent as raw UTF-8 bytes without registry framing.
    if (!isSchema) {
      return raw.getBytes(StandardCharsets.UTF_8);
    }
    // A null or blank schema id is sent to the registry as the reference "latest"; for example,
    // keySchemaId "  " becomes "latest".
    String schemaRef = java.util.Objects.toString(schemaId, "").trim();
    if (schemaRef.isEmpty()) schemaRef = "latest";
    SchemaRegistryClient.SchemaItem item = schemaRegistryClient.fetchSchema(connection, topic, isValue, schemaRef);
    // Ensure schemaType is not null (fall back to empty string)
    String schemaType = java.util.Objects.toString(item.schemaType(), "").trim().toUpperCase();
    // The encoder gets the registry's id, not the request's reference, so "latest" is replaced by
    // the concrete id fetched.
    return SchemaWireEncoder.encode(item.id(), schemaType, item.schema(), raw);
  }

  private static boolean isSchemaFormat(String format) {
    // Null or blank means a plain format. Because equalsIgnoreCase is used, any casing of the
    // hyphen or single-space spellings matches. Other forms such as "Schema_Json", two spaces, or
    // a bare "Json" do not.
    String normalized = java.util.Objects.toString(format, "").trim();
    if (normalized.isEmpty()) return false;
    return normalized.equalsIgnoreCase("Schema-Json")
        || normalized.equalsIgnoreCase("Schema Json")
        || normalized.equalsIgnoreCase("schema-json")
        || normalized.equalsIgnoreCase("Schema-Avro")
        || normalized.equalsIgnoreCase("Schema Avro")
        || normalized.equalsIgnoreCase("schema-avro")
        || normalized.equalsIgnoreCase("Schema-Protobuf")
        || normalized.equalsIgnoreCase("Schema Protobuf")
        || normalized.equalsIgnoreCase("schema-protobuf");
  }

  private void applyHeaders(ProducerRecord<?, ?> record, Map<String, String> headers) {
    // Null headers are treated as none, so callers may pass resolver output directly.
    Map<String, String> safeHeaders = java.util.Objects.requireNonNullElse(headers, Map.of());
    for (Map.Entry<String, String> header : safeHeaders.entrySet()) {
      String key = header.getKey();
      // Entries with a null or blank name are skipped silently rather than failing the send.
      if (key == null || key.isBlank()) continue;
      String value = header.getValue();
      // A null header value is kept as a header with null bytes instead of being dropped.
      byte[] bytes = value == null ? null : value.getBytes(StandardCharsets.UTF_8);
      // Headers are appended in the map's iteration order; duplicate names cannot occur because a
      // map key is unique.
      record.headers().add(new RecordHeader(key, bytes));
    }
  }

  /**
   * Each attempt calls send on the same record again and blocks on the future. The concurrent
   * TimeoutException from get and Kafka's RetriableException are retried after a sleep; anything
   * else is thrown at once. Example with retriable failures every time: attempt 1 sleeps 250 ms,
   * attempt 2 sleeps 500 ms, attempt 3 throws "after 3 attempt(s)".
   */
  private <K, V> ProduceMessageResponse sendAndMap(Producer<K, V> producer, ProducerRecord<K, V> record) {
    // Computed once per record; the wait exceeds the delivery timeout, so Kafka normally fails the
    // future before get gives up.
    long timeoutMs = producerFutureTimeoutMs();
    Throwable last = null;
    for (int attempt = 1; attempt <= PRODUCE_ATTEMPT_LIMIT; attempt++) {
      try {
        RecordMetadata meta = producer.send(record).get(timeoutMs, TimeUnit.MILLISECONDS);
        return new ProduceMessageResponse(meta.topic(), meta.partition(), meta.offset(), meta.timestamp());
      } catch (Exception e) {
        // Failures from get arrive wrapped, so the retry decision and the message use the
        // innermost cause.
        Throwable root = rootCause(e);
        last = root;
        if (isRetriableProduceFailure(root) && attempt < PRODUCE_ATTEMPT_LIMIT) {
          sleepBeforeRetry(attempt);
          continue;
        }
        // The original exception is kept as the cause, while the text describes the root cause and
        // how many attempts were made.
        throw new IllegalStateException(describeProduceFailure(root, attempt), e);
      }
    }
    // Should be unreachable
    throw new IllegalStateException(describeProduceFailure(last, PRODUCE_ATTEMPT_LIMIT));
  }

  /**
   * Builds Kafka producer properties including bootstrap servers, serializers, and security.
   * <p>Supports plaintext, SSL, SASL, AWS MSK (IAM and SCRAM) and Confluent cloud security options
   * and allows per-request partitioner overrides.</p>
   *
   * @param connection connection metadata supplying credentials and bootstrap servers
   * @param partitionerOverride optional partitioner override supplied with the request
   * @return configured {@link Properties} for instantiating a producer
   */
  private Properties producerProps(ConnectionDetails connection, String partitionerOverride) {
    // Builds string-serializer producer settings: idempotent, all-replica acknowledgement, and
    // internal retries limited only by the delivery timeout.
    Properties props = new Properties();
    props.put(BOOTSTRAP_SERVERS_CONFIG, sanitizeBootstrapServers(connection.servers()));
    props.put(KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
    props.put(VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
    // Kafka's idempotent producer requires acks=all, retries above zero and at most five in-flight
    // requests, so these four settings must change together.
    props.put(ProducerConfig.ACKS_CONFIG, "all");
    props.put(ProducerConfig.ENABLE_IDEMPOTENCE_CONFIG, "true");
    props.put(ProducerConfig.RETRIES_CONFIG, Integer.toString(Integer.MAX_VALUE));
    props.put(ProducerConfig.MAX_IN_FLIGHT_REQUESTS_PER_CONNECTION, "5");
    // Internal Kafka retries wait 250 ms and grow to at most 2000 ms, separate from the retries in
    // sendAndMap.
    props.put(ProducerConfig.RETRY_BACKOFF_MS_CONFIG, Long.toString(PRODUCER_RETRY_BACKOFF_MS));
    props.put(ProducerConfig.RETRY_BACKOFF_MAX_MS_CONFIG, Long.toString(PRODUCER_RETRY_BACKOFF_MAX_MS));

    String rawPartitioner = java.util.Objects.toString(partitionerOverride, "").trim();
    // The request value "__kafka_default__" suppresses any partitioner setting, even one set on
    // the connection, leaving Kafka's built-in choice.
    boolean forceKafkaDefault = java.util.Objects.equals(rawPartitioner, "__kafka_default__");
    if (forceKafkaDefault) {
      rawPartitioner = "";
    }
    // A blank request value falls back to the connection's partitioner. If both are blank,
    // partitioner.class is not set at all.
    if (rawPartitioner.isEmpty() && !forceKafkaDefault) {
      rawPartitioner = java.util.Objects.toString(connection.producerPartitioner(), "").trim();
    }
    if (!rawPartitioner.isEmpty()) {
      props.put(PARTITIONER_CLASS_CONFIG, rawPartitioner);
    }

    // Example with a 30 s admin timeout: request 30000 ms, delivery max(60000, 180000) = 180000
    // ms, max block 185000 ms. With a 5 s admin timeout: 10000, 60000 and 65000 ms.
    props.put(ProducerConfig.MAX_BLOCK_MS_CONFIG, Long.toString(producerMaxBlockMs()));
    props.put(ProducerConfig.REQUEST_TIMEOUT_MS_CONFIG, Long.toString(producerRequestTimeoutMs()));
    props.put(ProducerConfig.DELIVERY_TIMEOUT_MS_CONFIG, Long.toString(producerDeliveryTimeoutMs()));

    // Security options are matched case-sensitively against fixed spellings; only the variants
    // listed in each branch are recognized.
    String security = connection.securityOption();
    // Null, blank or plaintext adds no security settings, and so does an unrecognized value that
    // reaches the final return.
    if (security == null || security.isBlank() || Objects.equals(security, "Plaintext") || Objects.equals(security, "PLAINTEXT")) {
      return props;
    }
    // Uses SASL over TLS with the PLAIN mechanism, with the API key and secret as username and
    // password; a null credential becomes an empty string.
    if (Objects.equals(security, "Confluent")) {
      props.put(SECURITY_PROTOCOL_CONFIG, "SASL_SSL");
      props.put(SASL_MECHANISM, "PLAIN");
      // Credentials are placed between quotes in the JAAS line exactly as stored, with no
      // escaping.
      String jaas = "org.apache.kafka.common.security.plain.PlainLoginModule required "
          + "username=\"" + java.util.Objects.toString(connection.apiKey(), "") + "\" "
          + "password=\"" + java.util.Objects.toString(connection.apiSecret(), "") + "\";";
      props.put(SASL_JAAS_CONFIG, jaas);
      return props;
    }

    if (Objects.equals(security, "AWS_MSK_IAM")
        || Objects.equals(security, "AwsMskIam")
        || Objects.equals(security, "AWS MSK IAM")) {
      props.put(SECURITY_PROTOCOL_CONFIG, "SASL_SSL");
      props.put(SASL_MECHANISM, "AWS_MSK_IAM");
      props.put(ProducerConfig.CLIENT_DNS_LOOKUP_CONFIG, "use_all_dns_ips");

      // aws.region is a JVM-wide system property, so it affects every other client in the process
      // and stays set after this producer closes. A blank region leaves any earlier value in
      // place.
      String region = java.util.Objects.toString(connection.awsRegion(), "").trim();
      if (!region.isEmpty()) {
        System.setProperty("aws.region", region);
      }

      // With a profile, the JAAS line names it and sets awsAddDefaultProviders to false; without
      // one, the login module line carries no options.
      String profile = java.util.Objects.toString(connection.awsProfile(), "").trim();
      if (profile.isEmpty()) {
        props.put(SASL_JAAS_CONFIG, "software.amazon.msk.auth.iam.IAMLoginModule required;");
      } else {
        props.put(SASL_JAAS_CONFIG,
            "software.amazon.msk.auth.iam.IAMLoginModule required awsProfileName=\"" + profile + "\" "
                + "awsAddDefaultProviders=\"false\";");
      }
      // The handler and login module are named as class strings, so they must be on the classpath
      // when the producer is built.
      props.put(SASL_CLIENT_CALLBACK_HANDLER_CLASS, "software.amazon.msk.auth.iam.IAMClientCallbackHandler");
      return props;
    }

    if (Objects.equals(security, "AWS_MSK")
        || Objects.equals(security, "AwsMsk")
        || Objects.equals(security, "AWS MSK")) {
      // Amazon MSK does not authenticate via IAM in this mode - use SASL/SCRAM-SHA-512 over TLS
      props.put(SECURITY_PROTOCOL_CONFIG, "SASL_SSL");
      // The mechanism is always SCRAM-SHA-512 here; the connection's generic SASL mechanism field
      // is not consulted.
      props.put(SASL_MECHANISM, "SCRAM-SHA-512");
      props.put(ProducerConfig.CLIENT_DNS_LOOKUP_CONFIG, "use_all_dns_ips");

      String username = java.util.Objects.toString(connection.awsMskUsername(), "");
      String password = java.util.Objects.toString(connection.awsMskPassword(), "");
      // A JAAS entry is written only if at least one of username and password is non-blank;
      // otherwise none is set.
      if (!username.isBlank() || !password.isBlank()) {
        // Use ScramLoginModule for SCRAM-SHA-512
        String jaas = "org.apache.kafka.common.security.scram.ScramLoginModule required "
            + "username=\"" + username + "\" password=\"" + password + "\";";
        props.put(SASL_JAAS_CONFIG, jaas);
      }
      return props;
    }

    if (Objects.equals(security, "SASL") || Objects.equals(security, "Sasl")) {
      // Defaults are SASL_PLAINTEXT for the protocol and PLAIN for the mechanism; both are passed
      // to Kafka as given, without case normalization.
      String protocol = java.util.Objects.toString(connection.saslSecurityProtocol(), "").trim();
      if (protocol.isEmpty()) {
        protocol = "SASL_PLAINTEXT";
      }
      props.put(SECURITY_PROTOCOL_CONFIG, protocol);

      String mechanism = java.util.Objects.toString(connection.saslMechanism(), "").trim();
      if (mechanism.isEmpty()) {
        mechanism = "PLAIN";
      }
      props.put(SASL_MECHANISM, mechanism);

      String username = java.util.Objects.toString(connection.saslUsername(), "");
      String password = java.util.Objects.toString(connection.saslPassword(), "");
      if (!username.isBlank() || !password.isBlank()) {
        // Only mechanisms starting with "SCRAM-" (for example SCRAM-SHA-256) or exactly "PLAIN"
        // get a JAAS entry. Any other mechanism, or a lowercase "plain", is set with no login
        // module from here.
        if (mechanism.startsWith("SCRAM-")) {
          String jaas = "org.apache.kafka.common.security.scram.ScramLoginModule required "
              + "username=\"" + username + "\" password=\"" + password + "\";";
          props.put(SASL_JAAS_CONFIG, jaas);
        } else if (Objects.equals(mechanism, "PLAIN")) {
          String jaas = "org.apache.kafka.common.security.plain.PlainLoginModule required "
              + "username=\"" + username + "\" password=\"" + password + "\";";
          props.put(SASL_JAAS_CONFIG, jaas);
        }
      }
      return props;
    }

    // Each store setting is added only when non-blank, so a blank trust store leaves Kafka's
    // default trust settings in effect.
    if (Objects.equals(security, "SSL")) {
      props.put(SECURITY_PROTOCOL_CONFIG, "SSL");
      props.put(SslConfigs.SSL_ENABLED_PROTOCOLS_CONFIG, "TLSv1.2,TLSv1.1,TLSv1");

      if (connection.trustStore() != null && !connection.trustStore().isBlank()) {
        props.put(SslConfigs.SSL_TRUSTSTORE_LOCATION_CONFIG, connection.trustStore());
      }
      if (connection.trustStorePassword() != null && !connection.trustStorePassword().isBlank()) {
        props.put(SslConfigs.SSL_TRUSTSTORE_PASSWORD_CONFIG, connection.trustStorePassword());
      }
      if (connection.keyStore() != null && !connection.keyStore().isBlank()) {
        props.put(SslConfigs.SSL_KEYSTORE_LOCATION_CONFIG, connection.keyStore());
      }
      if (connection.keyStorePassword() != null && !connection.keyStorePassword().isBlank()) {
        props.put(SslConfigs.SSL_KEYSTORE_PASSWORD_CONFIG, connection.keyStorePassword());
      }
      // The keyStorePrivateKey value is used as ssl.key.password, the password of the key inside
      // the keystore.
      if (connection.keyStorePrivateKey() != null && !connection.keyStorePrivateKey().isBlank()) {
        props.put(SslConfigs.SSL_KEY_PASSWORD_CONFIG, connection.keyStorePrivateKey());
      }
      return props;
    }

    // An unrecognized security option returns the base settings, the same as plaintext.
    return props;
  }

  /**
   * Variant of {@link #producerProps(ConnectionDetails, String)} configured for byte-array values.
   * <p>Used when publishing schema wire-format payloads.</p>
   *
   * @param connection connection metadata supplying credentials and bootstrap servers
   * @param partitionerOverride optional partitioner override supplied with the request
   * @return configured {@link Properties} for instantiating a byte message producer
   */
  private Properties producerPropsBytes(ConnectionDetails connection, String partitionerOverride) {
    // Must stay in step with producerProps: the only difference is the byte-array serializers, so
    // a change to timeouts, partitioner rules or security belongs in both.
    Properties props = new Properties();
    props.put(BOOTSTRAP_SERVERS_CONFIG, sanitizeBootstrapServers(connection.servers()));
    props.put(KEY_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
    props.put(VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
    props.put(ProducerConfig.ACKS_CONFIG, "all");
    props.put(ProducerConfig.ENABLE_IDEMPOTENCE_CONFIG, "true");
    props.put(ProducerConfig.RETRIES_CONFIG, Integer.toString(Integer.MAX_VALUE));
    props.put(ProducerConfig.MAX_IN_FLIGHT_REQUESTS_PER_CONNECTION, "5");
    props.put(ProducerConfig.RETRY_BACKOFF_MS_CONFIG, Long.toString(PRODUCER_RETRY_BACKOFF_MS));
    props.put(ProducerConfig.RETRY_BACKOFF_MAX_MS_CONFIG, Long.toString(PRODUCER_RETRY_BACKOFF_MAX_MS));

    // The same partitioner rules as producerProps apply: the "__kafka_default__" sentinel, then
    // the request value, then the connection value.
    String rawPartitioner = java.util.Objects.toString(partitionerOverride, "").trim();
    boolean forceKafkaDefault = java.util.Objects.equals(rawPartitioner, "__kafka_default__");
    if (forceKafkaDefault) {
      rawPartitioner = "";
    }
    if (rawPartitioner.isEmpty() && !forceKafkaDefault) {
      rawPartitioner = java.util.Objects.toString(connection.producerPartitioner(), "").trim();
    }
    if (!rawPartitioner.isEmpty()) {
      props.put(PARTITIONER_CLASS_CONFIG, rawPartitioner);
    }
    // These timeouts share the same derived values as the string producer, so both paths fail
    // within the same bounds.
    props.put(ProducerConfig.MAX_BLOCK_MS_CONFIG, Long.toString(producerMaxBlockMs()));
    props.put(ProducerConfig.REQUEST_TIMEOUT_MS_CONFIG, Long.toString(producerRequestTimeoutMs()));
    props.put(ProducerConfig.DELIVERY_TIMEOUT_MS_CONFIG, Long.toString(producerDeliveryTimeoutMs()));

    // Security handling mirrors producerProps branch for branch, with the same exact-string
    // matching.
    String security = connection.securityOption();
    if (security == null || security.isBlank() || Objects.equals(security, "Plaintext") || Objects.equals(security, "PLAINTEXT")) {
      return props;
    }
    if (Objects.equals(security, "Confluent")) {
      props.put(SECURITY_PROTOCOL_CONFIG, "SASL_SSL");
      props.put(SASL_MECHANISM, "PLAIN");
      String jaas = "org.apache.kafka.common.security.plain.PlainLoginModule required "
          + "username=\"" + java.util.Objects.toString(connection.apiKey(), "") + "\" "
          + "password=\"" + java.util.Objects.toString(connection.apiSecret(), "") + "\";";
      props.put(SASL_JAAS_CONFIG, jaas);
      return props;
    }

    if (Objects.equals(security, "AWS_MSK_IAM")
        || Objects.equals(security, "AwsMskIam")
        || Objects.equals(security, "AWS MSK IAM")) {
      props.put(SECURITY_PROTOCOL_CONFIG, "SASL_SSL");
      props.put(SASL_MECHANISM, "AWS_MSK_IAM");
      props.put(ProducerConfig.CLIENT_DNS_LOOKUP_CONFIG, "use_all_dns_ips");

      // Sets the same JVM-wide aws.region property as the string path, so the last IAM producer
      // created in the process decides its value.
      String region = java.util.Objects.toString(connection.awsRegion(), "").trim();
      if (!region.isEmpty()) {
        System.setProperty("aws.region", region);
      }
      String profile = java.util.Objects.toString(connection.awsProfile(), "").trim();
      if (profile.isEmpty()) {
        props.put(SASL_JAAS_CONFIG, "software.amazon.msk.auth.iam.IAMLoginModule required;");
      } else {
        props.put(SASL_JAAS_CONFIG,
            "software.amazon.msk.auth.iam.IAMLoginModule required awsProfileName=\"" + profile + "\" "
                + "awsAddDefaultProviders=\"false\";");
      }
      props.put(SASL_CLIENT_CALLBACK_HANDLER_CLASS, "software.amazon.msk.auth.iam.IAMClientCallbackHandler");
      return props;
    }

    if (Objects.equals(security, "AWS_MSK")
        || Objects.equals(security, "AwsMsk")
        || Objects.equals(security, "AWS MSK")) {
      props.put(SECURITY_PROTOCOL_CONFIG, "SASL_SSL");
      props.put(SASL_MECHANISM, "SCRAM-SHA-512");
      props.put(ProducerConfig.CLIENT_DNS_LOOKUP_CONFIG, "use_all_dns_ips");

      String username = java.util.Objects.toString(connection.awsMskUsername(), "");
      String password = java.util.Objects.toString(connection.awsMskPassword(), "");
      // As in producerProps, the SCRAM JAAS entry is omitted when both credentials are blank.
      if (!username.isBlank() || !password.isBlank()) {
        String jaas = "org.apache.kafka.common.security.scram.ScramLoginModule required "
            + "username=\"" + username + "\" password=\"" + password + "\";";
        props.put(SASL_JAAS_CONFIG, jaas);
      }
      return props;
    }

    if (Objects.equals(security, "SASL") || Objects.equals(security, "Sasl")) {
      String protocol = java.util.Objects.toString(connection.saslSecurityProtocol(), "").trim();
      if (protocol.isEmpty()) protocol = "SASL_PLAINTEXT";
      props.put(SECURITY_PROTOCOL_CONFIG, protocol);

      String mechanism = java.util.Objects.toString(connection.saslMechanism(), "").trim();
      if (mechanism.isEmpty()) mechanism = "PLAIN";
      props.put(SASL_MECHANISM, mechanism);

      String username = java.util.Objects.toString(connection.saslUsername(), "");
      String password = java.util.Objects.toString(connection.saslPassword(), "");
      if (!username.isBlank() || !password.isBlank()) {
        // The same mechanism rules apply: only a "SCRAM-" prefix or exactly "PLAIN" gets a JAAS
        // entry.
        if (mechanism.startsWith("SCRAM-")) {
          String jaas = "org.apache.kafka.common.security.scram.ScramLoginModule required "
              + "username=\"" + username + "\" password=\"" + password + "\";";
          props.put(SASL_JAAS_CONFIG, jaas);
        } else if (Objects.equals(mechanism, "PLAIN")) {
          String jaas = "org.apache.kafka.common.security.plain.PlainLoginModule required "
              + "username=\"" + username + "\" password=\"" + password + "\";";
          props.put(SASL_JAAS_CONFIG, jaas);
        }
      }
      return props;
    }

    // SSL store settings are copied only when present, the same as for the string producer.
    if (Objects.equals(security, "SSL")) {
      props.put(SECURITY_PROTOCOL_CONFIG, "SSL");
      props.put(SslConfigs.SSL_ENABLED_PROTOCOLS_CONFIG, "TLSv1.2,TLSv1.1,TLSv1");

      if (connection.trustStore() != null && !connection.trustStore().isBlank()) {
        props.put(SslConfigs.SSL_TRUSTSTORE_LOCATION_CONFIG, connection.trustStore());
      }
      if (connection.trustStorePassword() != null && !connection.trustStorePassword().isBlank()) {
        props.put(SslConfigs.SSL_TRUSTSTORE_PASSWORD_CONFIG, connection.trustStorePassword());
      }
      if (connection.keyStore() != null && !connection.keyStore().isBlank()) {
        props.put(SslConfigs.SSL_KEYSTORE_LOCATION_CONFIG, connection.keyStore());
      }
      if (connection.keyStorePassword() != null && !connection.keyStorePassword().isBlank()) {
        props.put(SslConfigs.SSL_KEYSTORE_PASSWORD_CONFIG, connection.keyStorePassword());
      }
      if (connection.keyStorePrivateKey() != null && !connection.keyStorePrivateKey().isBlank()) {
        props.put(SslConfigs.SSL_KEY_PASSWORD_CONFIG, connection.keyStorePrivateKey());
      }
      return props;
    }

    // An unrecognized option again falls back to the base settings.
    return props;
  }

  /**
   * Maximum wait time for the produce future to complete.
   * Exceeds the delivery timeout by five seconds.
   */
  private long producerFutureTimeoutMs() {
    // Example: delivery 180000 ms gives a 185000 ms wait on each send future.
    return producerDeliveryTimeoutMs() + 5_000L;
  }

  /**
   * The request timeout: the larger of the admin timeout setting or a hard floor.
   */
  private long producerRequestTimeoutMs() {
    // Example: an admin timeout of 2 s yields 10000 ms, and one of 45 s yields 45000 ms.
    return Math.max(MIN_PRODUCER_REQUEST_TIMEOUT_MS, properties.adminTimeout().toMillis());
  }

  /**
   * The total time the producer is allowed to persist a buffered request before failing delivery:
   * six request timeouts, but at least the delivery floor.
   */
  private long producerDeliveryTimeoutMs() {
    // Kafka requires the delivery timeout to be at least linger plus request timeout, and six
    // times the request timeout keeps well above that. Example: 10000 ms gives 60000 ms.
    return Math.max(MIN_PRODUCER_DELIVERY_TIMEOUT_MS, producerRequestTimeoutMs() * 6L);
  }

  /**
   * Maximum time the send call may block waiting for metadata or the record buffer.
   */
  private long producerMaxBlockMs() {
    // The same value as the future wait, so a send blocked on metadata or buffer space gives up no
    // later than get would.
    return producerDeliveryTimeoutMs() + 5_000L;
  }

  private static boolean isRetriableProduceFailure(Throwable error) {
    // The TimeoutException here is java.util.concurrent's, thrown when get runs out of time;
    // Kafka's own timeout error extends RetriableException and is covered by the first test.
    return error instanceof RetriableException || error instanceof TimeoutException;
  }

  private static Throwable rootCause(Throwable error) {
    Throwable root = error;
    // Follows getCause until there is none or a throwable names itself as its cause; a null input
    // is returned unchanged.
    while (root != null && root.getCause() != null && root.getCause() != root) {
      root = root.getCause();
    }
    return root == null ? error : root;
  }

  private static String describeProduceFailure(Throwable root, int attempts) {
    // Both replica errors get a hint message. Since Kafka treats them as retriable, they usually
    // appear only after all three attempts.
    if (root instanceof NotEnoughReplicasException || root instanceof NotEnoughReplicasAfterAppendException) {
      return "Failed to produce message after "
          + attempts
          + " attempt(s): NOT_ENOUGH_REPLICAS. The topic likely requires more in-sync replicas (check broker health and topic min.insync.replicas / replication factor).";
    }
    // Example: "Failed to produce message after 1 attempt(s): RecordTooLargeException: ..." with
    // the root's message, or empty if it has none.
    String cls = root == null ? "Exception" : root.getClass().getSimpleName();
    String msg = root == null ? "" : java.util.Objects.toString(root.getMessage(), "");
    return "Failed to produce message after " + attempts + " attempt(s): " + cls + ": " + msg;
  }

  private static void sleepBeforeRetry(int attempt) {
    // The delay doubles per attempt from 250 ms and is capped at 2000 ms: attempt 1 gives 250,
    // attempt 2 gives 500, and attempt 5 would give 4000, capped to 2000. With three attempts only
    // the first two values occur.
    long delayMs = Math.min(PRODUCER_RETRY_BACKOFF_MAX_MS, PRODUCER_RETRY_BACKOFF_MS * (1L << Math.max(0, attempt - 1)));
    try {
      Thread.sleep(delayMs);
    } catch (InterruptedException ie) {
      // The interrupt flag is restored before throwing so callers can still see it, and the
      // remaining attempts are abandoned.
      Thread.currentThread().interrupt();
      throw new IllegalStateException("Interrupted while retrying produce", ie);
    }
  }

  /**
   * Normalizes a comma-delimited bootstrap server string by trimming whitespace and dropping empty entries.
   */
  private static String sanitizeBootstrapServers(String raw) {
    // Null or blank input yields "", which is passed to Kafka as the bootstrap list.
    if (raw == null) return "";
    String trimmed = raw.trim();
    if (trimmed.isEmpty()) return "";
    // Example: " a:9092, ,b:9092 ," becomes "a:9092,b:9092"; blank entries and surrounding spaces
    // are removed and order is kept.
    String[] parts = trimmed.split(",");
    StringBuilder sb = new StringBuilder();
    for (String part : parts) {
      if (part == null) continue;
      String t = part.trim();
      if (t.isEmpty()) continue;
      if (!sb.isEmpty()) sb.append(',');
      sb.append(t);
    }
    return sb.toString();
  }
}
