package com.calvilio.kafkastreamyard.stubs;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

import kafka.server.KafkaRaftServer;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.connect.runtime.Connect;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;

/**
 * Launcher that starts every outside host the API talks to, on localhost, prints each address and
 * stays up until Ctrl-C: the real Kafka broker and Kafka Connect worker, GreenMail SMTP, S3Proxy,
 * and the stand-ins in this folder (Schema Registry, ksqlDB, AI providers, licence server, Bunny
 * Edge Storage).
 *
 * Each setting has a default and can be changed with an argument name=value or a system property
 * stubs.name, e.g. -Dstubs.kafka.port=19092. Model lists are comma-separated.
 */
public final class StubHosts {
    private static final Map<String, String> DEFAULTS = new LinkedHashMap<>();

    static {
        DEFAULTS.put("kafka.port", "9092");
        DEFAULTS.put("kafka.controller-port", "9093");
        DEFAULTS.put("connect.port", "8083");
        DEFAULTS.put("schema-registry.port", "8081");
        DEFAULTS.put("ksqldb.port", "8088");
        DEFAULTS.put("smtp.port", "3025");
        DEFAULTS.put("s3.port", "9000");
        DEFAULTS.put("s3.bucket", "streamyard");
        DEFAULTS.put("s3.access-key", "local-access-key");
        DEFAULTS.put("s3.secret-key", "local-secret-key");
        DEFAULTS.put("bunny.port", "8085");
        DEFAULTS.put("bunny.access-key", "local-bunny-key");
        DEFAULTS.put("ai.port", "8086");
        DEFAULTS.put("ai.openai.models", "gpt-4o-mini,gpt-4.1-mini,o4-mini");
        DEFAULTS.put("ai.openrouter.models", "~openai/gpt-latest,openai/gpt-4o-mini,anthropic/claude-3.5-haiku");
        DEFAULTS.put("ai.anthropic.models", "claude-sonnet-5,claude-3-5-haiku-latest");
        DEFAULTS.put("ai.gemini.models", "gemini-flash-latest,gemini-2.5-flash");
        DEFAULTS.put("ai.reply-file", "");
        DEFAULTS.put("licence.port", "8087");
    }

    private StubHosts() {
    }

    public static void main(String[] args) {
        try {
            run(args);
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static void run(String[] args) throws Exception {
        Map<String, String> settings = new LinkedHashMap<>();
        DEFAULTS.forEach((name, value) -> settings.put(name, System.getProperty("stubs." + name, value)));
        for (String arg : args) {
            String[] kv = arg.split("=", 2);
            if (kv.length != 2 || !DEFAULTS.containsKey(kv[0])) throw new IllegalArgumentException("Unknown setting " + arg + "; known: " + DEFAULTS.keySet());
            settings.put(kv[0], kv[1]);
        }
        List<AutoCloseable> running = new CopyOnWriteArrayList<>();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> stopAll(running)));

        // Kafka logs and Connect offsets live under this temp dir, which is deleted on shutdown,
        // so topics and data never survive a restart.
        Path dir = Files.createTempDirectory("streamyard-stubs");
        running.add(() -> deleteTree(dir));
        String clusterId = KafkaHosts.newClusterId();
        String bootstrap = "localhost:" + settings.get("kafka.port");
        KafkaRaftServer broker = KafkaHosts.startBroker(port(settings, "kafka.port"), port(settings, "kafka.controller-port"),
                Files.createDirectories(dir.resolve("kafka-logs")), clusterId);
        running.add(() -> {
            broker.shutdown();
            broker.awaitShutdown();
        });
        try (Admin admin = Admin.create(Map.of("bootstrap.servers", bootstrap))) {
            admin.describeCluster().nodes().get();
        }
        Connect<?> connect = KafkaHosts.startConnect(port(settings, "connect.port"), bootstrap, dir);
        running.add(() -> {
            // Connect's own shutdown hook may already be stopping it; wait until it has.
            connect.stop();
            connect.awaitStop();
        });

        // GreenMail keeps each mail in memory and delivers nothing onward, unlike a real SMTP
        // server; the printer thread is the only way to see what arrived.
        GreenMail mail = new GreenMail(new ServerSetup(port(settings, "smtp.port"), "localhost", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        running.add(mail::stop);
        Thread.ofPlatform().daemon().name("mail-printer").start(() -> printMail(mail));

        // The transient store keeps the bucket and its objects only in memory, so they are lost on
        // stop, unlike a real S3 store.
        BlobStoreContext blobs = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class);
        BlobStore blobStore = blobs.getBlobStore();
        blobStore.createContainerInLocation(null, settings.get("s3.bucket"));
        S3Proxy s3 = S3Proxy.builder().blobStore(blobStore)
                .endpoint(URI.create("http://localhost:" + settings.get("s3.port")))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, settings.get("s3.access-key"), settings.get("s3.secret-key"))
                .build();
        s3.start();
        running.add(s3::stop);
        running.add(blobs);

        Map<String, List<String>> models = new LinkedHashMap<>();
        for (String provider : List.of("openai", "openrouter", "anthropic", "gemini")) {
            models.put(provider, Arrays.stream(settings.get("ai." + provider + ".models").split(","))
                    .map(String::trim).filter(s -> !s.isEmpty()).toList());
        }
        Path replyFile = settings.get("ai.reply-file").isBlank() ? null : Path.of(settings.get("ai.reply-file")).toAbsolutePath();
        for (Map.Entry<String, StandIn> e : Map.of(
                "schema-registry.port", new SchemaRegistryStandIn(),
                "ksqldb.port", new KsqlDbStandIn(clusterId),
                "ai.port", new AiProvidersStandIn(models, replyFile),
                "licence.port", new LicenceServerStandIn(),
                "bunny.port", new BunnyStorageStandIn(settings.get("bunny.access-key"))).entrySet()) {
            running.add(e.getValue().start(port(settings, e.getKey()))::stop);
        }

        String ai = "http://localhost:" + settings.get("ai.port");
        String licence = "http://localhost:" + settings.get("licence.port");
        System.out.println(String.join("\n",
                "",
                "==================== Outside hosts for Kafka Streamyard API (Ctrl-C stops them) ====================",
                "Kafka broker (real, KRaft, ACLs on)           " + bootstrap + "   cluster id " + clusterId,
                "Kafka Connect worker (real, FileStream)       http://localhost:" + settings.get("connect.port"),
                "Schema Registry (stand-in)                    http://localhost:" + settings.get("schema-registry.port"),
                "ksqlDB (stand-in)                             http://localhost:" + settings.get("ksqldb.port"),
                "SMTP (GreenMail, mail is printed here)        localhost:" + settings.get("smtp.port"),
                "S3 for cloudflare-r2 (S3Proxy, in memory)     http://localhost:" + settings.get("s3.port") + "   bucket "
                        + settings.get("s3.bucket") + "   access key " + settings.get("s3.access-key") + "   secret " + settings.get("s3.secret-key"),
                "Bunny Edge Storage (stand-in, in memory)      http://localhost:" + settings.get("bunny.port")
                        + "   any zone   AccessKey " + settings.get("bunny.access-key"),
                "Licence server (stand-in, refuses all)        " + licence,
                "AI providers (stand-in), base URL and models; each reply is "
                        + (replyFile == null ? "the last user message (set ai.reply-file=PATH to answer with a file's text)"
                                : "the text of " + replyFile + " while it exists (read on each call), else the last user message") + ":",
                "  OpenAI      " + ai + "/openai       " + models.get("openai"),
                "  OpenRouter  " + ai + "/openrouter   " + models.get("openrouter"),
                "  Anthropic   " + ai + "/anthropic    " + models.get("anthropic"),
                "  Gemini      " + ai + "/gemini       " + models.get("gemini"),
                "Kafka data and Connect offsets: " + dir,
                "API settings for these hosts:",
                "  --streamyard.license-server-base-url=" + licence + " --spring.mail.host=localhost --spring.mail.port="
                        + settings.get("smtp.port"),
                "  --streamyard.ai.openai-base-url=" + ai + "/openai --streamyard.ai.openrouter-base-url=" + ai + "/openrouter",
                "  --streamyard.ai.anthropic-base-url=" + ai + "/anthropic --streamyard.ai.gemini-base-url=" + ai + "/gemini",
                "====================================================================================================",
                ""));
        new CountDownLatch(1).await();
    }

    /** Prints each mail GreenMail receives once, even when it went to several recipients. */
    private static void printMail(GreenMail mail) {
        Set<String> seen = new HashSet<>();
        while (true) {
            try {
                for (MimeMessage m : mail.getReceivedMessages()) {
                    if (!seen.add(m.getMessageID())) continue;
                    Object content = m.getContent();
                    System.out.println("\n----- mail received by GreenMail -----\nFrom:    " + Arrays.toString(m.getFrom())
                            + "\nTo:      " + Arrays.toString(m.getAllRecipients()) + "\nSubject: " + m.getSubject() + "\n\n"
                            + (content instanceof String text ? text : GreenMailUtil.getBody(m)) + "\n--------------------------------------");
                }
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                System.out.println("Could not print a received mail: " + e);
            }
        }
    }

    private static int port(Map<String, String> settings, String name) {
        return Integer.parseInt(settings.get(name));
    }

    private static void stopAll(List<AutoCloseable> running) {
        for (AutoCloseable closeable : running.reversed()) {
            try {
                closeable.close();
            } catch (Exception e) {
                System.err.println("While stopping: " + e);
            }
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        try (Stream<Path> paths = Files.walk(dir)) {
            for (Path p : paths.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
        }
    }
}
