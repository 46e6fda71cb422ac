package com.calvilio.kafkastreamyard.stubs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * Starts the stand-ins of stubs/ for tests, each on a free localhost port, and answers its base
 * URL. They stop when the test JVM ends.
 */
public final class StandIns {

    private StandIns() {
    }

    public static String licenceServer() {
        return start(new LicenceServerStandIn());
    }

    public static String bunnyStorage(String accessKey) {
        return start(new BunnyStorageStandIn(accessKey));
    }

    public static String schemaRegistry() {
        return start(new SchemaRegistryStandIn());
    }

    public static String ksqlDb(String clusterId) {
        return start(new KsqlDbStandIn(clusterId));
    }

    /** replyFile may be null: the stand-in then echoes the last user message. */
    public static String aiProviders(Map<String, List<String>> models, Path replyFile) {
        return start(new AiProvidersStandIn(models, replyFile));
    }

    private static String start(StandIn standIn) {
        try {
            int port;
            try (ServerSocket probe = new ServerSocket(0)) {
                port = probe.getLocalPort();
            }
            standIn.start(port);
            return "http://localhost:" + port;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
