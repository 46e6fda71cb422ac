package com.calvilio.kafkastreamyard.api.cloudsync;

import static org.assertj.core.api.Assertions.assertThat;

import com.calvilio.kafkastreamyard.api.AuthModeTestSupport;
import com.calvilio.kafkastreamyard.stubs.StandIns;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.scheduling.config.ScheduledTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.scheduling.config.TriggerTask;
import org.springframework.scheduling.support.SimpleTriggerContext;

/**
 * Cloud sync of the app's working dir against the Bunny storage stand-in and S3Proxy (for
 * cloudflare-r2), with a second device (a CloudSyncService on a working dir of its own) syncing
 * the same folder.
 */
class CloudSyncTest extends AuthModeTestSupport {

    private static final String BUNNY = StandIns.bunnyStorage("bunny-key");
    /**
     * Base URL of the S3Proxy that serves as the cloudflare-r2 endpoint.
     */
    private static final String S3 = startS3Proxy();
    private static final String PRESETS = "criteria-presets.json";

    @Autowired
    List<ScheduledTaskHolder> scheduledTaskHolders;

    private static String startS3Proxy() {
        try {
            int port;
            // A free port is found by binding port 0 and closing the socket; it is then handed to
            // S3Proxy, which needs the port in its endpoint URL before it starts.
            try (ServerSocket probe = new ServerSocket(0)) {
                port = probe.getLocalPort();
            }
            // The transient jclouds store keeps blobs in memory. The bucket created here matches
            // r2Bucket in settings(), and the credentials below match r2AccessKeyId and the
            // default r2SecretAccessKey.
            BlobStore blobs = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore();
            blobs.createContainerInLocation(null, "bucket");
            S3Proxy.builder().blobStore(blobs).endpoint(URI.create("http://localhost:" + port))
                    .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "r2-id", "r2-secret").build().start();
            return "http://localhost:" + port;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The configure body for the provider; key and baseUrl replace the right ones when not null. */
    private static Map<String, Object> settings(String provider, String folder, String key, String baseUrl) {
        // The map is copied into a HashMap because the four puts below add to it and Map.of is
        // immutable. Passing one key sets the secrets of both providers, so a wrong key fails
        // either provider; a baseUrl likewise replaces both endpoints.
        Map<String, Object> settings = new HashMap<>(Map.of("enabled", true, "provider", provider, "folder", folder,
                "checkIntervalMinutes", 5, "storageZone", "zone", "r2Bucket", "bucket", "r2AccessKeyId", "r2-id"));
        settings.put("accessKey", key == null ? "bunny-key" : key);
        settings.put("r2SecretAccessKey", key == null ? "r2-secret" : key);
        settings.put("storageBaseUrl", baseUrl == null ? BUNNY : baseUrl);
        settings.put("r2Endpoint", baseUrl == null ? S3 : baseUrl);
        return settings;
    }

    private JsonNode configure(Map<String, Object> settings) throws Exception {
        as(adminCookie(), HttpMethod.POST, "/api/cloud-sync/configure", settings, 200);
        // Waits after configuring so that the test does not race a sync the new settings may
        // start.
        return settled();
    }

    /** The status once no sync runs any more. */
    private JsonNode settled() throws Exception {
        JsonNode status = as(adminCookie(), HttpMethod.GET, "/api/cloud-sync/status", null, 200);
        // Polls every 100 ms for up to 100 tries, about ten seconds; if the state is still syncing
        // after that, the last status is returned as it is.
        for (int i = 0; i < 100 && status.get("state").asText().equals("syncing"); i++) {
            Thread.sleep(100);
            status = as(adminCookie(), HttpMethod.GET, "/api/cloud-sync/status", null, 200);
        }
        return status;
    }

    private JsonNode sync() throws Exception {
        // Waits first so that the manual sync does not overlap one already running, then returns
        // the status that the sync answers with.
        settled();
        return as(adminCookie(), HttpMethod.POST, "/api/cloud-sync/sync", null, 200);
    }

    /** A second device syncing with these settings from a working dir of its own. */
    private CloudSyncService secondDevice(Path dir, Map<String, Object> settings) {
        // The same settings map the app was configured with is turned into properties, so both
        // devices share the provider, the folder and the keys.
        CloudSyncProperties properties = json.convertValue(settings, CloudSyncProperties.class);
        // Runnable::run makes any work the service hands off run on the calling thread, so
        // synchronize() has finished that work when it returns. The device's state and dataset
        // files live in dir, apart from the app's working dir.
        return new CloudSyncService(properties, new ProviderCloudStorageClient(properties,
                new BunnyCloudStorageClient(HttpClient.newHttpClient(), json, properties), new R2CloudStorageClient(properties)),
                new CloudSyncDatasetRegistry(), new CloudSyncStateStore(json, dir), new JsonDatasetFileManager(json, dir, Clock.systemUTC()),
                new CloudArtifactCodec(json), Runnable::run, Clock.systemUTC());
    }

    /** The filter of the preset with the id in a presets file, or null. */
    private String filterOf(Path dir, String id) throws Exception {
        // Reads the file as a JSON array and scans it, so the file must already exist.
        for (JsonNode preset : json.readTree(dir.resolve(PRESETS).toFile())) {
            if (preset.get("id").asText().equals(id)) {
                return preset.get("filter").asText();
            }
        }
        return null;
    }

    /** Writes the preset into the presets file directly (as another program would), with its updatedAt. */
    private void edit(Path dir, String id, String filter, long updatedAt) throws Exception {
        Path file = dir.resolve(PRESETS);
        ArrayNode presets = Files.exists(file) ? (ArrayNode) json.readTree(file.toFile()) : json.createArrayNode();
        // Removing any entry with the same id first keeps ids unique, so an edit replaces the
        // preset instead of adding a second one.
        presets.removeIf(p -> p.get("id").asText().equals(id));
        // The name uses the first four characters of the id, for example Preset 7a00. The caller
        // sets updatedAt, so the tests control which side is newer.
        presets.add(json.valueToTree(Map.of("id", id, "name", "Preset " + id.substring(0, 4), "filter", filter,
                "tags", List.of(), "pickCount", 0, "updatedAt", updatedAt)));
        json.writeValue(file.toFile(), presets);
    }

    private String upsertPreset(String name, String filter) throws Exception {
        // The POST answers with the whole preset list, so the id is found by name. Posting the
        // same name again gives back the same id, which the travel test relies on.
        for (JsonNode preset : as(adminCookie(), HttpMethod.POST, "/api/criteria-presets", Map.of("name", name, "filter", filter), 200)) {
            if (preset.get("name").asText().equals(name)) {
                return preset.get("id").asText();
            }
        }
        throw new AssertionError(name);
    }

    @AfterEach
    void disable() throws Exception {
        // Waits first and then disables sync, so that no sync from this test runs on into the next
        // one.
        settled();
        as(adminCookie(), HttpMethod.POST, "/api/cloud-sync/configure", Map.of("enabled", false), 200);
    }

    @ParameterizedTest
    @ValueSource(strings = {"bunny", "cloudflare-r2"})
    void presetsTravelBothWaysAndChangesAreUploadedOnChange(String provider, @TempDir Path laptopDir) throws Exception {
        // Each provider gets its own folder, so the two parameterized runs do not share remote
        // data.
        Map<String, Object> settings = settings(provider, "travel-" + provider, null, null);
        configure(settings);
        CloudSyncService laptop = secondDevice(laptopDir, settings);
        String local = upsertPreset("Written locally", "m.a == 1");
        assertThat(sync().get("state").asText()).isEqualTo("synced");

        // The laptop pulls the preset that the app uploaded.
        assertThat(laptop.synchronize().state()).isEqualTo("synced");
        assertThat(filterOf(laptopDir, local)).isEqualTo("m.a == 1");

        String remote = "7a000000-0000-0000-0000-000000000001";
        // A preset created only on the laptop, with updatedAt 1000, travels the other way: the
        // laptop uploads it, then the app's sync downloads it and leaves nothing pending.
        edit(laptopDir, remote, "m.b == 2", 1_000L);
        laptop.synchronize();
        assertThat(sync().get("pendingFiles")).isEmpty();
        assertThat(filterOf(AUTH_WORKING_DIR, remote)).isEqualTo("m.b == 2");

        // No /sync call: the write itself starts the upload.
        upsertPreset("Written locally", "m.a == 3 " + provider);
        // This only waits: the synced state comes from the upload that the write itself triggered.
        assertThat(settled().get("state").asText()).isEqualTo("synced");
        laptop.synchronize();
        assertThat(filterOf(laptopDir, local)).isEqualTo("m.a == 3 " + provider);
    }

    @Test
    void scheduledSyncRunsAtTheConfiguredInterval(@TempDir Path laptopDir) throws Exception {
        Map<String, Object> settings = settings("bunny", "scheduled", null, null);
        configure(settings);
        TriggerTask scheduled = scheduledTaskHolders.stream().flatMap(h -> h.getScheduledTasks().stream())
                .map(ScheduledTask::getTask).filter(TriggerTask.class::isInstance).map(TriggerTask.class::cast)
                .findFirst().orElseThrow();
        Instant before = Instant.now();
        // With an empty trigger context, the next run falls between five minutes after the start
        // and five minutes after now, which matches checkIntervalMinutes 5.
        assertThat(scheduled.getTrigger().nextExecution(new SimpleTriggerContext()))
                .isBetween(before.plus(Duration.ofMinutes(5)), Instant.now().plus(Duration.ofMinutes(5)));

        String id = "7a000000-0000-0000-0000-000000000002";
        edit(AUTH_WORKING_DIR, id, "m.c == 1", 1_000L);
        // Runs the scheduled task directly instead of waiting five minutes, and its upload of the
        // directly edited preset must reach the laptop.
        scheduled.getRunnable().run();
        assertThat(settled().get("state").asText()).isEqualTo("synced");
        secondDevice(laptopDir, settings).synchronize();
        assertThat(filterOf(laptopDir, id)).isEqualTo("m.c == 1");
    }

    @ParameterizedTest
    @ValueSource(strings = {"bunny", "cloudflare-r2"})
    void badAccessKeyEndsInErrorAndUnreachableHostOffline(String provider) throws Exception {
        configure(settings(provider, "failing", "wrong-key", null));
        JsonNode refused = sync();
        assertThat(refused.get("state").asText()).isEqualTo("error");
        // The error message must not echo the rejected key.
        assertThat(refused.get("message").asText()).doesNotContain("wrong-key");

        // Nothing is expected to answer on localhost port 1, so the sync cannot reach the host and
        // reports offline rather than error.
        configure(settings(provider, "failing", null, "http://localhost:1"));
        assertThat(sync().get("state").asText()).isEqualTo("offline");
    }

    @Test
    void theNewerUpdatedAtWinsAConflict(@TempDir Path laptopDir) throws Exception {
        Map<String, Object> settings = settings("bunny", "conflict", null, null);
        configure(settings);
        CloudSyncService laptop = secondDevice(laptopDir, settings);
        String id = "7a000000-0000-0000-0000-000000000003";
        // Step one: the preset, with updatedAt 1000, reaches both sides.
        edit(laptopDir, id, "first", 1_000L);
        laptop.synchronize();
        sync();

        // The app edits at 3000 and the laptop at 2000. After the laptop uploads and the app
        // syncs, the app keeps its own newer text, and the laptop then pulls it.
        edit(AUTH_WORKING_DIR, id, "app is newer", 3_000L);
        edit(laptopDir, id, "laptop is older", 2_000L);
        laptop.synchronize();
        sync();
        laptop.synchronize();
        assertThat(filterOf(AUTH_WORKING_DIR, id)).isEqualTo("app is newer");
        assertThat(filterOf(laptopDir, id)).isEqualTo("app is newer");

        // The roles are reversed: the laptop's 5000 beats the app's 4000, so the app takes the
        // laptop's text.
        edit(AUTH_WORKING_DIR, id, "app is older", 4_000L);
        edit(laptopDir, id, "laptop is newer", 5_000L);
        laptop.synchronize();
        sync();
        assertThat(filterOf(AUTH_WORKING_DIR, id)).isEqualTo("laptop is newer");
    }
}
