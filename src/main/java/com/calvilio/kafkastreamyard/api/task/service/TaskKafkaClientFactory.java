/*
 * Builds the Kafka client configuration `Properties` for admin, producer and consumer clients from
 * a `ConnectionDetails` record and the application-wide admin timeout. Every builder first
 * normalizes the bootstrap server list, then sets role-specific settings, and finally layers
 * security settings chosen by an exact, case-sensitive match on `securityOption`. The admin path
 * carries its own copy of the security branches, while producers and consumers share
 * `applySecurity`, so the two must be edited together to stay consistent. Producer timeouts form a
 * chain derived from the admin timeout, and callers read the same values through the public
 * timeout methods.
 */
package com.calvilio.kafkastreamyard.api.task.service;

import com.calvilio.kafkastreamyard.api.config.StreamyardProperties;
import com.calvilio.kafkastreamyard.api.kafka.dto.ConnectionDetails;

import java.util.Objects;
import java.util.Properties;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.stereotype.Component;

@Component
public class TaskKafkaClientFactory {

    /**
     * Floor for the producer request timeout; used when the admin timeout is shorter than ten
     * seconds.
     */
    private static final long MIN_PRODUCER_REQUEST_TIMEOUT_MS = 10_000;
    /**
     * Floor for the producer delivery timeout, so a very short admin timeout still leaves at least
     * a minute for retries.
     */
    private static final long MIN_PRODUCER_DELIVERY_TIMEOUT_MS = 60_000;
    /**
     * Starting backoff between producer retries; the Kafka client grows it toward the maximum
     * below.
     */
    private static final long PRODUCER_RETRY_BACKOFF_MS = 250;
    private static final long PRODUCER_RETRY_BACKOFF_MAX_MS = 2_000;

    /**
     * Source of the admin timeout that drives both admin timeouts and the whole producer timeout
     * chain.
     */
    private final StreamyardProperties properties;

    public TaskKafkaClientFactory(StreamyardProperties properties) {
        this.properties = properties;
    }

    /**
     * Builds a new client on every call and keeps no reference to it, so the caller owns it and
     * must close it.
     */
    public AdminClient createAdminClient(ConnectionDetails c) {
        return AdminClient.create(adminProps(c));
    }

    /**
     * Returns only bootstrap servers and timeouts when no security option matches; an unrecognized
     * option silently yields an unsecured connection config rather than an error.
     */
    public Properties adminProps(ConnectionDetails c) {
        Properties props = new Properties();
        // Uses the literal key rather than the config constant; the value is the sanitized list,
        // which may be empty when `servers` is null or blank.
        props.put("bootstrap.servers", sanitizeBootstrapServers(c.servers()));
        long adminTimeoutMs = properties.adminTimeout().toMillis();
        // The same admin timeout is used both for the per-request limit and for the overall API
        // call limit, so one slow request can consume the whole call budget.
        props.put(AdminClientConfig.DEFAULT_API_TIMEOUT_MS_CONFIG, Long.toString(adminTimeoutMs));
        props.put(AdminClientConfig.REQUEST_TIMEOUT_MS_CONFIG, Long.toString(adminTimeoutMs));
        String security = c.securityOption();
        // A null or blank option means plaintext, which needs no extra properties.
        if (security == null || security.isBlank()) {
            return props;
        }
        if (Objects.equals(security, "Plaintext") || Objects.equals(security, "PLAINTEXT")) {
            return props;
        }
        // For this option the API key and secret become the PLAIN username and password, and the
        // JAAS line is written even when both are empty.
        if (Objects.equals(security, "Confluent")) {
            props.put("security.protocol", "SASL_SSL");
            props.put("sasl.mechanism", "PLAIN");
            // Null key or secret becomes an empty string inside the quotes; values are not
            // escaped, so a quote character in them would break the JAAS line.
            String jaas = "org.apache.kafka.common.security.plain.PlainLoginModule required username=\""
                    + Objects.toString(c.apiKey(), "") + "\" password=\"" + Objects.toString(c.apiSecret(), "") + "\";";
            props.put("sasl.jaas.config", jaas);
            return props;
        }
        // Three spellings are accepted for IAM; any other casing falls through to the unmatched
        // default.
        if (Objects.equals(security, "AWS_MSK_IAM") || Objects.equals(security, "AwsMskIam") || Objects.equals(security, "AWS MSK IAM")) {
            props.put("security.protocol", "SASL_SSL");
            props.put("sasl.mechanism", "AWS_MSK_IAM");
            // Resolves every address behind each bootstrap host name, which matters when a broker
            // name maps to several IPs.
            props.put(AdminClientConfig.CLIENT_DNS_LOOKUP_CONFIG, "use_all_dns_ips");
            String region = Objects.toString(c.awsRegion(), "").trim();
            if (!region.isEmpty()) {
                // Sets a JVM-wide system property, so the region affects every client in the
                // process, not just this one; a blank region leaves any earlier value in place.
                System.setProperty("aws.region", region);
            }
            String profile = Objects.toString(c.awsProfile(), "").trim();
            // Without a profile the login module relies on the default credential provider chain;
            // with one, default providers are turned off so only the named profile is used.
            if (profile.isEmpty()) {
                props.put("sasl.jaas.config", "software.amazon.msk.auth.iam.IAMLoginModule required;");
            } else {
                props.put(
                        "sasl.jaas.config",
                        "software.amazon.msk.auth.iam.IAMLoginModule required awsProfileName=\""
                                + profile + "\" awsAddDefaultProviders=\"false\";");
            }
            props.put("sasl.client.callback.handler.class", "software.amazon.msk.auth.iam.IAMClientCallbackHandler");
            return props;
        }
        // Unlike the Confluent branch, the SCRAM login line here is added only when a username or
        // password is present; with both blank, JAAS must come from elsewhere or authentication
        // fails.
        if (Objects.equals(security, "AWS_MSK") || Objects.equals(security, "AwsMsk") || Objects.equals(security, "AWS MSK")) {
            props.put("security.protocol", "SASL_SSL");
            props.put("sasl.mechanism", "SCRAM-SHA-512");
            props.put(AdminClientConfig.CLIENT_DNS_LOOKUP_CONFIG, "use_all_dns_ips");
            String username = Objects.toString(c.awsMskUsername(), "");
            String password = Objects.toString(c.awsMskPassword(), "");
            if (!username.isBlank() || !password.isBlank()) {
                String jaas = "org.apache.kafka.common.security.scram.ScramLoginModule required username=\""
                        + username + "\" password=\"" + password + "\";";
                props.put("sasl.jaas.config", jaas);
            }
            return props;
        }
        // Protocol and mechanism fall back to `SASL_PLAINTEXT` and `PLAIN` when blank, so an
        // option of just "SASL" still produces a complete configuration.
        if (Objects.equals(security, "SASL") || Objects.equals(security, "Sasl")) {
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
            // Credentials are written only for SCRAM mechanisms (prefix match, case-sensitive) or
            // exactly `PLAIN`; any other mechanism, such as `GSSAPI`, gets no JAAS line from this
            // code even when credentials are given.
            if (!username.isBlank() || !password.isBlank()) {
                if (mechanism.startsWith("SCRAM-")) {
                    String jaas =
                            "org.apache.kafka.common.security.scram.ScramLoginModule required username=\""
                                    + username
                                    + "\" password=\""
                                    + password
                                    + "\";";
                    props.put("sasl.jaas.config", jaas);
                } else if (Objects.equals(mechanism, "PLAIN")) {
                    String jaas =
                            "org.apache.kafka.common.security.plain.PlainLoginModule required username=\""
                                    + username
                                    + "\" password=\""
                                    + password
                                    + "\";";
                    props.put("sasl.jaas.config", jaas);
                }
            }
            return props;
        }
        // Each store setting is copied only when non-null and non-blank, so missing stores leave
        // the Kafka defaults untouched.
        if (Objects.equals(security, "SSL")) {
            props.put("security.protocol", "SSL");
            props.put("ssl.enabled.protocols", "TLSv1.2,TLSv1.1,TLSv1");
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
            // The `keyStorePrivateKey` value is stored as the key password, not as key material.
            if (c.keyStorePrivateKey() != null && !c.keyStorePrivateKey().isBlank()) {
                props.put("ssl.key.password", c.keyStorePrivateKey());
            }
            return props;
        }
        // Reached for any unrecognized option, returning the same properties as plaintext.
        return props;
    }

    /**
     * Producer settings favor durable, ordered delivery: all in-sync replicas must acknowledge,
     * and idempotence prevents duplicates when requests are retried.
     */
    public Properties producerProps(ConnectionDetails c) {
        Properties props = new Properties();
        props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, sanitizeBootstrapServers(c.servers()));
        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        // Idempotent producer with acks=all; retries are bounded by delivery.timeout.ms below.
        props.put(ProducerConfig.ACKS_CONFIG, "all");
        props.put(ProducerConfig.ENABLE_IDEMPOTENCE_CONFIG, "true");
        props.put(ProducerConfig.RETRIES_CONFIG, Integer.toString(Integer.MAX_VALUE));
        // Five is the largest in-flight count Kafka allows with idempotence enabled while still
        // preserving per-partition ordering.
        props.put(ProducerConfig.MAX_IN_FLIGHT_REQUESTS_PER_CONNECTION, "5");
        props.put(ProducerConfig.RETRY_BACKOFF_MS_CONFIG, Long.toString(PRODUCER_RETRY_BACKOFF_MS));
        props.put(ProducerConfig.RETRY_BACKOFF_MAX_MS_CONFIG, Long.toString(PRODUCER_RETRY_BACKOFF_MAX_MS));
        // A blank or null partitioner leaves the client's default partitioner in place; a
        // non-blank value must name a loadable class or producer creation fails.
        String partitioner = Objects.toString(c.producerPartitioner(), "").trim();
        if (!partitioner.isEmpty()) {
            props.put(ProducerConfig.PARTITIONER_CLASS_CONFIG, partitioner);
        }
        // With the default admin timeout of 30 s, the chain gives request 30000, delivery 180000
        // and max block 185000 ms.
        props.put(ProducerConfig.MAX_BLOCK_MS_CONFIG, Long.toString(producerMaxBlockMs()));
        props.put(ProducerConfig.REQUEST_TIMEOUT_MS_CONFIG, Long.toString(producerRequestTimeoutMs()));
        // Delivery must be at least `linger.ms` plus the request timeout or the producer refuses
        // the config; six times the request timeout keeps that true with the default `linger.ms`
        // of zero.
        props.put(ProducerConfig.DELIVERY_TIMEOUT_MS_CONFIG, Long.toString(producerDeliveryTimeoutMs()));
        return applySecurity(props, c);
    }

    /**
     * Adds 5 s on top of the delivery timeout, so a caller waiting on a send result lets the
     * producer's own timeout fail the send first; with 30 s admin timeout this is 185000 ms.
     */
    public long producerFutureTimeoutMs() {
        return producerDeliveryTimeoutMs() + 5_000;
    }

    /**
     * Example: a 5 s admin timeout gives max(10000, 5000) = 10000 ms; a 30 s one gives 30000 ms.
     */
    public long producerRequestTimeoutMs() {
        return Math.max(MIN_PRODUCER_REQUEST_TIMEOUT_MS, properties.adminTimeout().toMillis());
    }

    /**
     * Example: a 10000 ms request timeout gives max(60000, 60000) = 60000 ms; a 30000 ms one gives
     * 180000 ms.
     */
    public long producerDeliveryTimeoutMs() {
        return Math.max(MIN_PRODUCER_DELIVERY_TIMEOUT_MS, producerRequestTimeoutMs() * 6L);
    }

    /**
     * Bounds how long send() may block on metadata or buffer space; equal to the future timeout,
     * so both share the 5 s margin.
     */
    public long producerMaxBlockMs() {
        return producerDeliveryTimeoutMs() + 5_000;
    }

    /**
     * Sets only connection, string deserializers, optional timeouts and security; group id,
     * offsets and commit behavior are left for the caller to add.
     */
    public Properties consumerProps(ConnectionDetails c) {
        Properties props = new Properties();
        props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, sanitizeBootstrapServers(c.servers()));
        props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        // Optional consumer timeouts; only positive values override the client defaults.
        Integer consumerRequestTimeoutMs = c.kafkaConsumerRequestTimeoutMs();
        // Zero, negative or null values leave the Kafka client default in place.
        if (consumerRequestTimeoutMs != null && consumerRequestTimeoutMs > 0) {
            props.put(ConsumerConfig.REQUEST_TIMEOUT_MS_CONFIG, Integer.toString(consumerRequestTimeoutMs));
        }
        Integer defaultApiTimeoutMs = c.kafkaConsumerDefaultApiTimeoutMs();
        if (defaultApiTimeoutMs != null && defaultApiTimeoutMs > 0) {
            props.put(ConsumerConfig.DEFAULT_API_TIMEOUT_MS_CONFIG, Integer.toString(defaultApiTimeoutMs));
        }
        Integer fetchMaxWaitMs = c.kafkaConsumerFetchMaxWaitMs();
        if (fetchMaxWaitMs != null && fetchMaxWaitMs > 0) {
            props.put(ConsumerConfig.FETCH_MAX_WAIT_MS_CONFIG, Integer.toString(fetchMaxWaitMs));
        }
        return applySecurity(props, c);
    }

    /** Applies the security settings for producers and consumers (same options as {@link #adminProps}). */
    private Properties applySecurity(Properties props, ConnectionDetails c) {
        // The branch order and option spellings mirror `adminProps` exactly; a change to one copy
        // must be made in the other.
        String security = c.securityOption();
        if (security == null || security.isBlank()) {
            return props;
        }
        if (Objects.equals(security, "Plaintext") || Objects.equals(security, "PLAINTEXT")) {
            return props;
        }
        if (Objects.equals(security, "Confluent")) {
            props.put("security.protocol", "SASL_SSL");
            props.put("sasl.mechanism", "PLAIN");
            String jaas = "org.apache.kafka.common.security.plain.PlainLoginModule required username=\""
                    + Objects.toString(c.apiKey(), "") + "\" password=\"" + Objects.toString(c.apiSecret(), "") + "\";";
            props.put("sasl.jaas.config", jaas);
            return props;
        }
        if (Objects.equals(security, "AWS_MSK_IAM") || Objects.equals(security, "AwsMskIam") || Objects.equals(security, "AWS MSK IAM")) {
            props.put("security.protocol", "SASL_SSL");
            props.put("sasl.mechanism", "AWS_MSK_IAM");
            // Literal key with the same meaning as the admin builder's `CLIENT_DNS_LOOKUP_CONFIG`.
            props.put("client.dns.lookup", "use_all_dns_ips");
            String region = Objects.toString(c.awsRegion(), "").trim();
            if (!region.isEmpty()) {
                // Same process-wide side effect as in the admin builder; the last client built
                // with a region sets it for all.
                System.setProperty("aws.region", region);
            }
            String profile = Objects.toString(c.awsProfile(), "").trim();
            if (profile.isEmpty()) {
                props.put("sasl.jaas.config", "software.amazon.msk.auth.iam.IAMLoginModule required;");
            } else {
                props.put(
                        "sasl.jaas.config",
                        "software.amazon.msk.auth.iam.IAMLoginModule required awsProfileName=\""
                                + profile + "\" awsAddDefaultProviders=\"false\";");
            }
            props.put("sasl.client.callback.handler.class", "software.amazon.msk.auth.iam.IAMClientCallbackHandler");
            return props;
        }
        if (Objects.equals(security, "AWS_MSK") || Objects.equals(security, "AwsMsk") || Objects.equals(security, "AWS MSK")) {
            props.put("security.protocol", "SASL_SSL");
            props.put("sasl.mechanism", "SCRAM-SHA-512");
            props.put("client.dns.lookup", "use_all_dns_ips");
            String username = Objects.toString(c.awsMskUsername(), "");
            String password = Objects.toString(c.awsMskPassword(), "");
            if (!username.isBlank() || !password.isBlank()) {
                String jaas = "org.apache.kafka.common.security.scram.ScramLoginModule required username=\""
                        + username + "\" password=\"" + password + "\";";
                props.put("sasl.jaas.config", jaas);
            }
            return props;
        }
        // Same defaults as the admin builder: `SASL_PLAINTEXT` and `PLAIN` when blank, and
        // credentials are written only for SCRAM or `PLAIN`.
        if (Objects.equals(security, "SASL") || Objects.equals(security, "Sasl")) {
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
                if (mechanism.startsWith("SCRAM-")) {
                    String jaas =
                            "org.apache.kafka.common.security.scram.ScramLoginModule required username=\""
                                    + username
                                    + "\" password=\""
                                    + password
                                    + "\";";
                    props.put("sasl.jaas.config", jaas);
                } else if (Objects.equals(mechanism, "PLAIN")) {
                    String jaas =
                            "org.apache.kafka.common.security.plain.PlainLoginModule required username=\""
                                    + username
                                    + "\" password=\""
                                    + password
                                    + "\";";
                    props.put("sasl.jaas.config", jaas);
                }
            }
            return props;
        }
        // Store locations and passwords are copied only when present, as in the admin builder.
        if (Objects.equals(security, "SSL")) {
            props.put("security.protocol", "SSL");
            props.put("ssl.enabled.protocols", "TLSv1.2,TLSv1.1,TLSv1");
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
        // An unrecognized option leaves the role-specific properties without any security keys.
        return props;
    }

    /**
     * Normalizes a comma-separated server list by trimming each entry and dropping empty ones;
     * null or blank input yields an empty string.
     */
    private static String sanitizeBootstrapServers(String raw) {
        if (raw == null) {
            return "";
        }
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        // Example: " a:9092, ,b:9092 , " splits into "a:9092", " ", "b:9092 " and trailing parts;
        // the blank pieces are skipped, giving "a:9092,b:9092".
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
            // A comma is added only before the second and later kept entries, so the result never
            // starts or ends with one.
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(s);
        }
        return sb.toString();
    }
}
