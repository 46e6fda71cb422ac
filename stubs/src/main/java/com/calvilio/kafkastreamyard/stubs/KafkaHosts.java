package com.calvilio.kafkastreamyard.stubs;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.cli.ConnectStandalone;
import org.apache.kafka.connect.runtime.Connect;
import org.apache.kafka.metadata.storage.Formatter;

/**
 * Starts the real Apache Kafka hosts in this JVM: one KRaft node (broker and controller) with its
 * log dirs in a temp folder and the StandardAuthorizer, and a Kafka Connect worker (standalone
 * herder, FileStream connectors from connect-file on the class path) against it.
 *
 * Clients use the PLAINTEXT listener as User:ANONYMOUS, so ACLs apply to them, with
 * allow.everyone.if.no.acl.found=true. The controller listener uses SASL/PLAIN as User:broker, a
 * super user, so ACLs created by the app can never lock the node out of its own controller.
 */
final class KafkaHosts {
    /**
     * The controller listener's login both identifies this node as the broker user and defines
     * that user's password, so only this process can use the controller listener.
     */
    private static final String BROKER_LOGIN = "org.apache.kafka.common.security.plain.PlainLoginModule required "
            + "username=\"broker\" password=\"broker-secret\" user_broker=\"broker-secret\";";

    private KafkaHosts() {
    }

    static KafkaRaftServer startBroker(int port, int controllerPort, Path logDir, String clusterId) throws Exception {
        Properties p = new Properties();
        p.put("process.roles", "broker,controller");
        p.put("node.id", "1");
        p.put("controller.quorum.voters", "1@localhost:" + controllerPort);
        p.put("listeners", "PLAINTEXT://localhost:" + port + ",CONTROLLER://localhost:" + controllerPort);
        p.put("advertised.listeners", "PLAINTEXT://localhost:" + port);
        p.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:SASL_PLAINTEXT");
        p.put("controller.listener.names", "CONTROLLER");
        p.put("inter.broker.listener.name", "PLAINTEXT");
        p.put("sasl.enabled.mechanisms", "PLAIN");
        p.put("sasl.mechanism.controller.protocol", "PLAIN");
        p.put("listener.name.controller.plain.sasl.jaas.config", BROKER_LOGIN);
        p.put("authorizer.class.name", "org.apache.kafka.metadata.authorizer.StandardAuthorizer");
        p.put("allow.everyone.if.no.acl.found", "true");
        p.put("super.users", "User:broker");
        p.put("log.dirs", logDir.toString());
        p.put("num.partitions", "1");
        // Kafka's defaults for these internal topics (replication factor 3, transaction log min
        // ISR 2) cannot be met by a single node, so they are lowered to 1; the rebalance delay
        // drops from its 3000 ms default to 0.
        p.put("offsets.topic.replication.factor", "1");
        p.put("transaction.state.log.replication.factor", "1");
        p.put("transaction.state.log.min.isr", "1");
        p.put("group.initial.rebalance.delay.ms", "0");
        KafkaConfig config = new KafkaConfig(p, false);
        // A KRaft node will not start on log dirs that have not been formatted, so the fresh dirs
        // get meta.properties with this cluster id first; the formatter's output is discarded.
        new Formatter().setPrintStream(new PrintStream(OutputStream.nullOutputStream()))
                .setNodeId(1).setClusterId(clusterId).setControllerListenerName("CONTROLLER")
                .setMetadataLogDirectory(config.metadataLogDir()).setDirectories(List.of(logDir.toString())).run();
        KafkaRaftServer server = new KafkaRaftServer(config, Time.SYSTEM);
        server.startup();
        return server;
    }

    static String newClusterId() {
        return Uuid.randomUuid().toString();
    }

    static Connect<?> startConnect(int port, String bootstrapServers, Path dir) {
        return new ConnectStandalone().startConnect(Map.of(
                "bootstrap.servers", bootstrapServers,
                "listeners", "http://localhost:" + port,
                "rest.advertised.host.name", "localhost",
                "key.converter", "org.apache.kafka.connect.json.JsonConverter",
                "value.converter", "org.apache.kafka.connect.json.JsonConverter",
                "offset.storage.file.filename", dir.resolve("connect.offsets").toString()));
    }
}
