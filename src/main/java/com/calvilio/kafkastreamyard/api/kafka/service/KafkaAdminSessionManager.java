/*
 * Opens, tests and tracks Kafka AdminClient connections built from ConnectionDetails. open and
 * test follow the same path: check that servers is present, probe the brokers over DNS, TCP and
 * TLS for the AWS MSK options, then build client properties in adminProps from the security
 * option. Each then forces a describeCluster call, bounded by the configured admin timeout, so
 * failures show up at once. open keeps the connected client in a concurrent map under a random
 * UUID, which get and close look up, while test always closes its client. A session stays in the
 * map, with its client open, until close is called for its id.
 */
package com.calvilio.kafkastreamyard.api.kafka.service;

import com.calvilio.kafkastreamyard.api.config.StreamyardProperties;
import com.calvilio.kafkastreamyard.api.kafka.dto.ConnectionDetails;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class KafkaAdminSessionManager {

  private static final Logger log = LoggerFactory.getLogger(KafkaAdminSessionManager.class);
  private final StreamyardProperties properties;

  /**
   * The adminClient held here stays open for as long as the session is in the map;
   * close(connectionId) is what releases it.
   */
  public record Session(
      String connectionId,
      ConnectionDetails connection,
      AdminClient adminClient,
      Instant createdAt) {
  }

  /**
   * A concurrent map lets open, get and close run from different threads. Nothing here evicts
   * entries, so unclosed sessions stay for the life of the bean.
   */
  private final Map<String, Session> sessions = new ConcurrentHashMap<>();

  public KafkaAdminSessionManager(StreamyardProperties properties) {
    this.properties = properties;
  }

  public Session open(ConnectionDetails connection) {
    // Uses a progress callback that does nothing, for callers that do not report stages.
    return open(connection, stage -> {});
  }

  public Session open(ConnectionDetails connection, Consumer<String> progress) {
    if (connection == null)
      throw new IllegalArgumentException("Missing required field: connection");
    if (connection.servers() == null || connection.servers().isBlank())
      throw new IllegalArgumentException("Missing required field: connection.servers");

    // Replacing a null callback means the accept calls below need no null checks.
    if (progress == null) progress = stage -> {};

    // A null option becomes the empty string, so hasAuthentication and isAwsMskIam always receive
    // a non-null, trimmed value.
    String security = Objects.toString(connection.securityOption(), "").trim();
    progress.accept("connecting");
    // Quick probe to catch DNS/Network/TLS issues early and return actionable errors.
    if (isAwsMskIam(security)) {
      String diag = probeBrokersTls(connection.servers());
      // A non-null diagnostic means no listed broker passed every probe stage. The call fails
      // before any AdminClient is created.
      if (diag != null) {
        log.warn("Kafka broker probe failed (pre-auth): {}", diag);
        throw new IllegalStateException(diag);
      }
    }
    // The "authenticating" stage is reported for any option other than empty, plaintext or none,
    // in any letter case.
    if (hasAuthentication(security)) {
      progress.accept("authenticating");
    }
    // The id is created before the connection attempt but is stored only once the connection
    // succeeds.
    String connectionId = UUID.randomUUID().toString();

    AdminClient adminClient = AdminClient.create(adminProps(connection));
    try {
      // force an early connection attempt so failures surface during open
      adminClient.describeCluster().nodes().get(properties.adminTimeout().toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
    } catch (Exception e) {
      // The client must be closed here because, on failure, nothing else keeps a reference to it.
      adminClient.close();
      log.warn(
          "Failed to connect to Kafka (open): servers={} securityOption={} root={}: {}",
          connection.servers(),
          connection.securityOption(),
          rootCause(e).getClass().getSimpleName(),
          Objects.toString(rootCause(e).getMessage(), ""),
          e);
      // The thrown message is generic, while the log line carries the root cause's class name and
      // message, and the exception stays attached as the cause.
      throw new IllegalStateException("Failed to connect to Kafka", e);
    }
    Session session = new Session(connectionId, connection, adminClient, Instant.now());
    sessions.put(connectionId, session);
    return session;
  }

  /**
   * Test Kafka connectivity without creating a reusable session.
   */
  public void test(ConnectionDetails connection) {
    if (connection == null)
      throw new IllegalArgumentException("Missing required field: connection");
    if (connection.servers() == null || connection.servers().isBlank())
      throw new IllegalArgumentException("Missing required field: connection.servers");

    String security = Objects.toString(connection.securityOption(), "").trim();
    if (isAwsMskIam(security)) {
      String diag = probeBrokersTls(connection.servers());
      if (diag != null) {
        log.warn("Kafka broker probe failed (pre-auth): {}", diag);
        throw new IllegalStateException(diag);
      }
    }

    AdminClient adminClient = AdminClient.create(adminProps(connection));
    try {
      // This uses the same forced describeCluster check as open, so test and open reject the same
      // configurations.
      adminClient.describeCluster().nodes().get(properties.adminTimeout().toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
    } catch (Exception e) {
      log.warn(
          "Failed to connect to Kafka (test): servers={} securityOption={} root={}: {}",
          connection.servers(),
          connection.securityOption(),
          rootCause(e).getClass().getSimpleName(),
          Objects.toString(rootCause(e).getMessage(), ""),
          e);
      throw new IllegalStateException("Failed to connect to Kafka", e);
    } finally {
      try {
        // The finally block closes the client on success and on failure alike. A failure while
        // closing is swallowed so it cannot hide the connection result.
        adminClient.close();
      } catch (Exception ignored) {
      }
    }
  }

  public Session get(String connectionId) {
    Session session = sessions.get(connectionId);
    // A closed or never-opened id throws an exception rather than returning null.
    if (session == null)
      throw new IllegalArgumentException("Unknown connectionId");
    return session;
  }

  public void close(String connectionId) {
    // Removing the entry before closing the client makes a repeated close, or a close of an
    // unknown id, a no-op.
    Session session = sessions.remove(connectionId);
    if (session != null) {
      try {
        session.adminClient().close();
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Maps the security option to AdminClient properties. Each branch matches exact, case-sensitive
   * spellings. An option matching no branch gets only bootstrap servers and timeouts, the same as
   * plaintext.
   */
  private Properties adminProps(ConnectionDetails c) {
    Properties props = new Properties();
    String rawServers = c.servers();
    String servers = sanitizeBootstrapServers(rawServers);
    // Logs only when sanitizing changed the string, e.g. " a:9092, ,b:9092 " becomes
    // "a:9092,b:9092".
    if (!java.util.Objects.equals(java.util.Objects.toString(rawServers, ""), servers)) {
      log.info("Sanitized bootstrap.servers: raw={} sanitized={}", rawServers, servers);
    }
    props.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, servers);

    // Ensure connectivity failures (TLS/SASL/metadata) surface quickly.
    long timeoutMs = properties.adminTimeout().toMillis();
    // Both timeouts get the same admin timeout, so a 30 s setting becomes "30000" for each.
    props.put(AdminClientConfig.DEFAULT_API_TIMEOUT_MS_CONFIG, Long.toString(timeoutMs));
    props.put(AdminClientConfig.REQUEST_TIMEOUT_MS_CONFIG, Long.toString(timeoutMs));

    String security = c.securityOption();
    // A null, blank, "Plaintext" or "PLAINTEXT" option adds no security properties.
    if (security == null || security.isBlank() || Objects.equals(security, "Plaintext")
        || Objects.equals(security, "PLAINTEXT")) {
      return props;
    }

    if (Objects.equals(security, "Confluent")) {
      props.put("security.protocol", "SASL_SSL");
      props.put("sasl.mechanism", "PLAIN");
      // The API key and secret become the PLAIN username and password. A null value becomes an
      // empty string.
      String jaas = "org.apache.kafka.common.security.plain.PlainLoginModule required username=\""
          + java.util.Objects.toString(c.apiKey(), "") + "\" password=\""
          + java.util.Objects.toString(c.apiSecret(), "") + "\";";
      props.put("sasl.jaas.config", jaas);
      return props;
    }

    if (Objects.equals(security, "AWS_MSK_IAM") || Objects.equals(security, "AwsMskIam")
        || Objects.equals(security, "AWS MSK IAM")) {
      props.put("security.protocol", "SASL_SSL");
      props.put("sasl.mechanism", "AWS_MSK_IAM");

      // Back off between reconnect attempts so actions retry instead of failing hard.
      props.put("reconnect.backoff.ms", "1000");
      props.put("reconnect.backoff.max.ms", "10000");
      // Prefer to use all resolved brokers (when a DNS name maps to multiple IPs).
      props.put("client.dns.lookup", "use_all_dns_ips");

      // Ensure the AWS SDK region is set so the IAM provider can resolve credentials correctly.
      String region = java.util.Objects.toString(c.awsRegion(), "").trim();
      if (!region.isEmpty()) {
        // System.setProperty is JVM-wide, so the region from this connection applies to every
        // later AWS SDK lookup in the process until another connection sets it again.
        System.setProperty("aws.region", region);
      }

      String profile = java.util.Objects.toString(c.awsProfile(), "").trim();
      // With no profile, the login module resolves credentials through its default chain. A named
      // profile turns off the default providers so only that profile is used.
      if (profile.isEmpty()) {
        // Use default credential chain (no profile pinned)
        props.put("sasl.jaas.config", "software.amazon.msk.auth.iam.IAMLoginModule required;");
      } else {
        // Use a pinned profile without the default providers
        props.put(
            "sasl.jaas.config",
            "software.amazon.msk.auth.iam.IAMLoginModule required awsProfileName=\""
                + profile
                + "\" awsAddDefaultProviders=\"false\";");
      }
      // This callback handler is set in every IAM case, whether or not a profile is pinned.
      props.put(
          "sasl.client.callback.handler.class",
          "software.amazon.msk.auth.iam.IAMClientCallbackHandler");
      log.info(
          "Kafka adminProps: AWS MSK IAM enabled servers={} awsProfile={} saslMechanism=AWS_MSK_IAM securityProtocol=SASL_SSL",
          c.servers(),
          profile.isEmpty() ? "(default)" : profile);
      return props;
    }

    if (Objects.equals(security, "AWS_MSK") || Objects.equals(security, "AwsMsk")
        || Objects.equals(security, "AWS MSK")) {
      props.put("security.protocol", "SASL_SSL");
      // MSK SASL/SCRAM from saved credentials.
      props.put("sasl.mechanism", "SCRAM-SHA-512");
      props.put("client.dns.lookup", "use_all_dns_ips");

      String username = java.util.Objects.toString(c.awsMskUsername(), "");
      String password = java.util.Objects.toString(c.awsMskPassword(), "");
      // A JAAS config is written only when the username or password is non-blank; otherwise
      // sasl.jaas.config is left unset.
      if (!username.isBlank() || !password.isBlank()) {
        String jaas = "org.apache.kafka.common.security.scram.ScramLoginModule required username=\""
            + username + "\" password=\"" + password + "\";";
        props.put("sasl.jaas.config", jaas);
      }

      log.info(
          "Kafka adminProps: AWS MSK SCRAM enabled servers={} saslMechanism=SCRAM-SHA-512 securityProtocol=SASL_SSL",
          c.servers());
      return props;
    }

    if (Objects.equals(security, "SASL") || Objects.equals(security, "Sasl")) {
      // An empty protocol defaults to SASL_PLAINTEXT, and an empty mechanism defaults to PLAIN.
      String protocol = java.util.Objects.toString(c.saslSecurityProtocol(), "").trim();
      if (protocol.isEmpty())
        protocol = "SASL_PLAINTEXT";
      props.put("security.protocol", protocol);

      String mechanism = java.util.Objects.toString(c.saslMechanism(), "").trim();
      if (mechanism.isEmpty())
        mechanism = "PLAIN";
      props.put("sasl.mechanism", mechanism);

      String username = java.util.Objects.toString(c.saslUsername(), "");
      String password = java.util.Objects.toString(c.saslPassword(), "");
      if (!username.isBlank() || !password.isBlank()) {
        // Mechanisms starting with SCRAM- use the SCRAM login module and PLAIN uses the plain one.
        // Any other mechanism gets no JAAS config from this method.
        if (mechanism.startsWith("SCRAM-")) {
          String jaas = "org.apache.kafka.common.security.scram.ScramLoginModule required username=\""
              + username + "\" password=\"" + password + "\";";
          props.put("sasl.jaas.config", jaas);
        } else if (Objects.equals(mechanism, "PLAIN")) {
          String jaas = "org.apache.kafka.common.security.plain.PlainLoginModule required username=\""
              + username + "\" password=\"" + password + "\";";
          props.put("sasl.jaas.config", jaas);
        }
      }
      return props;
    }

    if (Objects.equals(security, "SSL")) {
      props.put("security.protocol", "SSL");
      // Each SSL setting is added only when it is non-blank. keyStorePrivateKey is the value
      // passed as ssl.key.password.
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

    // Unrecognized options reach this point with only bootstrap servers and timeouts set.
    return props;
  }

  /**
   * Follows the getCause chain for at most 20 hops and stops early on a self-referencing cause, so
   * a cyclic chain cannot loop forever.
   */
  private static Throwable rootCause(Throwable t) {
    Throwable cur = t;
    int limit = 20;
    while (cur != null && cur.getCause() != null && cur.getCause() != cur && limit-- > 0) {
      cur = cur.getCause();
    }
    return cur == null ? t : cur;
  }

  /**
   * Trims each comma-separated entry and drops empty ones. A null or blank input becomes "", which
   * probeBrokersTls reports as an empty bootstrap list.
   */
  private static String sanitizeBootstrapServers(String raw) {
    if (raw == null) return "";
    String trimmed = raw.trim();
    if (trimmed.isEmpty()) return "";
    String[] parts = trimmed.split(",");
    StringBuilder sb = new StringBuilder();
    for (String p : parts) {
      if (p == null) continue;
      String s = p.trim();
      if (s.isEmpty()) continue;
      if (sb.length() > 0) sb.append(',');
      sb.append(s);
    }
    return sb.toString();
  }

  private static boolean isAwsMskIam(String security) {
    // Only these exact spellings enable the pre-connection probe; other spellings of the same
    // option skip it.
    return Objects.equals(security, "AWS_MSK_IAM")
        || Objects.equals(security, "AwsMskIam")
        || Objects.equals(security, "AWS MSK IAM")
        // AWS MSK (SCRAM) is probed the same way as IAM.
        || Objects.equals(security, "AWS_MSK")
        || Objects.equals(security, "AwsMsk")
        || Objects.equals(security, "AWS MSK");
  }

  private static boolean hasAuthentication(String security) {
    // Expects a non-null argument; both callers pass the trimmed, null-to-empty security string.
    return !security.isEmpty() && !security.equalsIgnoreCase("plaintext") && !security.equalsIgnoreCase("none");
  }

  /**
   * Returns null as soon as one broker passes DNS, TCP and TLS in that order. Otherwise it returns
   * a message listing the first failing stage for each broker.
   */
  private static String probeBrokersTls(String rawServers) {
    String servers = sanitizeBootstrapServers(rawServers);
    if (servers.isBlank()) {
      return "bootstrap.servers is empty";
    }
    String[] parts = servers.split(",");
    StringBuilder errors = new StringBuilder();
    for (String p : parts) {
      String hostPort = p == null ? "" : p.trim();
      if (hostPort.isEmpty()) continue;
      String host = hostPort;
      // Port 9098 is used when there is no port or it does not parse. For example, "b1:9094" gives
      // host b1 and port 9094, while "b1" or "b1:x" gives host b1 and port 9098.
      int port = 9098;
      int colon = hostPort.lastIndexOf(':');
      if (colon > 0 && colon < hostPort.length() - 1) {
        host = hostPort.substring(0, colon).trim();
        try {
          port = Integer.parseInt(hostPort.substring(colon + 1).trim());
        } catch (Exception ignored) {
          port = 9098;
        }
      }

      // DNS
      try {
        java.net.InetAddress[] addrs = java.net.InetAddress.getAllByName(host);
        if (addrs == null || addrs.length == 0) {
          throw new IllegalStateException("DNS resolved to 0 addresses");
        }
      } catch (Exception e) {
        appendProbeError(errors, hostPort, "DNS", e);
        // A DNS failure skips the TCP and TLS stages for this entry and moves on to the next
        // broker.
        continue;
      }

      // TCP
      try (java.net.Socket s = new java.net.Socket()) {
        // The 2.5 s connect timeout bounds each unreachable broker, so the total probe time grows
        // with the number of listed brokers.
        s.connect(new java.net.InetSocketAddress(host, port), 2500);
      } catch (Exception e) {
        appendProbeError(errors, hostPort, "TCP", e);
        continue;
      }

      // TLS handshake
      try {
        // The default SSL socket factory trusts only the JVM's default trust store, so a broker
        // certificate outside it fails at the handshake.
        javax.net.ssl.SSLSocketFactory f = (javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory
            .getDefault();
        try (javax.net.ssl.SSLSocket s = (javax.net.ssl.SSLSocket) f.createSocket()) {
          s.connect(new java.net.InetSocketAddress(host, port), 2500);
          s.setSoTimeout(2500);
          s.startHandshake();
        }
        // The first broker that passes ends the probe; the remaining brokers are not checked.
        return null; // ok
      } catch (Exception e) {
        appendProbeError(errors, hostPort, "TLS", e);
      }
    }
    if (errors.isEmpty()) {
      return "No valid bootstrap servers to probe";
    }
    return "Unable to reach MSK brokers over TLS (DNS/TCP/TLS failed): " + errors;
  }

  /**
   * Produces entries such as "b1:9098 TCP=ConnectException: Connection refused", separated by " |
   * ".
   */
  private static void appendProbeError(StringBuilder sb, String hostPort, String kind, Exception e) {
    if (sb.length() > 0) sb.append(" | ");
    sb.append(hostPort)
        .append(" ")
        .append(kind)
        .append("=")
        .append(e.getClass().getSimpleName())
        .append(": ")
        .append(Objects.toString(e.getMessage(), ""));
  }
}
