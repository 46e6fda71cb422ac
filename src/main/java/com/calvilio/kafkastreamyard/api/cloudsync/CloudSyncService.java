/*
 * Keeps local JSON dataset files in step with one JSON object per item in remote cloud storage,
 * and merges each item by last-writer-wins on its update time. Startup, a periodic hook,
 * configuration changes and local file changes all start runs through requestSync, which hands the
 * work to the injected executor; synchronize runs it on the caller's thread instead. The running
 * flag lets only one run proceed at a time, and rerunRequested queues one more run after it. Each
 * run loads the saved sync state and reconciles every registered dataset in turn. For each dataset
 * it lists the cloud folder, downloads changed objects, merges, rewrites the local file and
 * uploads, saving state after every dataset. Status fields are volatile so status() can read them
 * from any thread during a run.
 */
package com.calvilio.kafkastreamyard.api.cloudsync;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.net.http.HttpTimeoutException;
import java.time.Clock;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public final class CloudSyncService implements LocalDatasetChangeListener {

    private final CloudSyncProperties properties;
    private final CloudStorageClient storageClient;
    private final CloudSyncDatasetRegistry registry;
    private final CloudSyncStateStore stateStore;
    private final JsonDatasetFileManager fileManager;
    private final CloudArtifactCodec artifactCodec;
    private final Executor executor;
    private final Clock clock;
    /**
     * Claimed by compare-and-set in both requestSync and synchronize, so a caller that loses the
     * race only gets the current status back.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Survives only when a local change arrives while a run is active; the finishing run clears it
     * and starts one follow-up run.
     */
    private final AtomicBoolean rerunRequested = new AtomicBoolean(false);

    /**
     * Replaced after every dataset in a run, so status() shows partial progress before the run
     * ends.
     */
    private volatile CloudSyncState latestState;
    private volatile Instant lastAttemptAt;
    private volatile Instant lastSuccessAt;
    private volatile String lastError;
    /**
     * Set when a failure's cause chain contains a connection, host-lookup or HTTP timeout error;
     * status reports such runs as offline rather than error.
     */
    private volatile boolean offline;
    /**
     * Error text keyed by dataset file name, swapped as a whole map at the end of each run.
     */
    private volatile Map<String, String> fileErrors = Map.of();

    /**
     * Spring constructor: the work runs on the executor bean qualified as cloudSyncExecutor, and
     * times come from the UTC system clock.
     */
    @Autowired
    public CloudSyncService(CloudSyncProperties properties,
                            CloudStorageClient storageClient,
                            CloudSyncDatasetRegistry registry,
                            CloudSyncStateStore stateStore,
                            JsonDatasetFileManager fileManager,
                            CloudArtifactCodec artifactCodec,
                            @Qualifier("cloudSyncExecutor") Executor executor) {
        this(properties, storageClient, registry, stateStore, fileManager, artifactCodec, executor, Clock.systemUTC());
    }

    /**
     * Takes the clock explicitly, so attempt times, tombstone times and fallback item timestamps
     * can come from a fixed clock.
     */
    CloudSyncService(CloudSyncProperties properties,
                     CloudStorageClient storageClient,
                     CloudSyncDatasetRegistry registry,
                     CloudSyncStateStore stateStore,
                     JsonDatasetFileManager fileManager,
                     CloudArtifactCodec artifactCodec,
                     Executor executor,
                     Clock clock) {
        // Assigned first so status() has a state to read before the first run has loaded anything.
        this.latestState = CloudSyncState.empty();
        this.properties = Objects.requireNonNull(properties, "properties");
        this.storageClient = Objects.requireNonNull(storageClient, "storageClient");
        this.registry = Objects.requireNonNull(registry, "registry");
        this.stateStore = Objects.requireNonNull(stateStore, "stateStore");
        this.fileManager = Objects.requireNonNull(fileManager, "fileManager");
        this.artifactCodec = Objects.requireNonNull(artifactCodec, "artifactCodec");
        this.executor = Objects.requireNonNull(executor, "executor");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /**
     * Overwrites every stored setting from the request, credentials included, and clears the
     * previous error and offline flag before optionally starting a run.
     */
    public CloudSyncStatus configure(CloudSyncConfigurationRequest request) {
        if (request == null) throw new IllegalArgumentException("Missing Cloud Sync configuration");
        properties.setEnabled(request.enabled());
        properties.setProvider(request.provider());
        properties.setStorageBaseUrl(request.storageBaseUrl());
        properties.setStorageZone(request.storageZone());
        properties.setAccessKey(request.accessKey());
        properties.setR2Endpoint(request.r2Endpoint());
        properties.setR2Bucket(request.r2Bucket());
        properties.setR2AccessKeyId(request.r2AccessKeyId());
        properties.setR2SecretAccessKey(request.r2SecretAccessKey());
        properties.setFolder(request.folder());
        // Clamps the check interval into 1..60 minutes; for example 0 becomes 1 and 90 becomes 60.
        properties.setCheckIntervalMinutes(Math.min(60L, Math.max(1L, request.checkIntervalMinutes())));
        lastError = null;
        offline = false;
        // requestSync still refuses to start when required fields are missing, and records the
        // not-configured message instead.
        if (properties.isEnabled()) requestSync();
        return status();
    }

    /**
     * Returns at once because the actual work is handed to the executor.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void initialSync() { requestSync(); }

    public void scheduledSync() { requestSync(); }

    @Override
    public void localDatasetChanged(String fileName) {
        // Changes to files the registry does not manage, and all changes while sync is disabled,
        // are ignored.
        if (!properties.isEnabled() || registry.byFileName(fileName) == null) return;
        // Set before requestSync. If a run is active, the flag survives and that run starts
        // another when it ends. If none is active, requestSync clears it and starts a run that
        // reads the new file anyway.
        rerunRequested.set(true);
        requestSync();
    }

    public CloudSyncStatus requestSync() {
        if (!properties.isEnabled()) return status();
        if (!properties.isConfigured()) {
            lastError = notConfiguredError();
            return status();
        }
        // A caller that loses the race sees state "syncing" in the returned status.
        if (!running.compareAndSet(false, true)) return status();
        // Cleared because the run about to start reads every change made up to this point.
        rerunRequested.set(false);
        try {
            executor.execute(() -> {
                try {
                    // The finally block releases the flag even when the run throws, then starts
                    // one more run if a local change arrived meanwhile. That nested call re-checks
                    // the enabled and configured settings.
                    synchronizeSafely();
                } finally {
                    running.set(false);
                    if (rerunRequested.getAndSet(false)) requestSync();
                }
            });
        } catch (RuntimeException error) {
            // A rejected hand-off must release the flag here; otherwise no later sync could ever
            // start.
            running.set(false);
            lastError = safeError(error);
        }
        return status();
    }

    /**
     * Builds a snapshot only from the last saved state and the volatile fields, without any
     * storage call, so it can be called cheaply during a run.
     */
    public CloudSyncStatus status() {
        CloudSyncState state = latestState;
        Map<String, CloudSyncStatus.FileStatus> statuses = new LinkedHashMap<>();
        List<String> pendingItems = new ArrayList<>();
        for (CloudSyncDatasetRegistry.ManagedDataset dataset : registry.datasets()) {
            // A dataset with no saved state yet shows null checksums and nothing pending.
            CloudSyncState.DatasetState datasetState = state.datasets().getOrDefault(dataset.cloudFolder(), CloudSyncState.DatasetState.empty());
            List<CloudSyncState.ItemState> items = datasetState.items().values().stream().toList();
            datasetState.items().forEach((id, item) -> {
                if (item.dirty()) pendingItems.add(dataset.cloudFolder() + "/" + id);
            });
            // The file's pending action comes from the first dirty item in saved order, or NONE
            // when every item is clean.
            CloudSyncState.PendingAction pending = items.stream()
                .filter(CloudSyncState.ItemState::dirty)
                .map(CloudSyncState.ItemState::pending)
                .findFirst()
                .orElse(CloudSyncState.PendingAction.NONE);
            statuses.put(dataset.fileName(), new CloudSyncStatus.FileStatus(
                dataset.name(),
                combinedChecksum(items, true),
                combinedChecksum(items, false),
                items.stream().anyMatch(CloudSyncState.ItemState::dirty),
                pending,
                fileErrors.get(dataset.fileName())));
        }
        // An enabled but incomplete configuration always reports the configuration message, which
        // hides any error from the last run.
        String configurationError = properties.isEnabled() && !properties.isConfigured()
            ? notConfiguredError()
            : lastError;
        // Priority is disabled, syncing, offline, error, synced. For example, an idle service
        // whose last run failed on a connection error reports offline even though an error text is
        // set.
        String stateName;
        if (!properties.isEnabled()) stateName = "disabled";
        else if (running.get()) stateName = "syncing";
        else if (offline) stateName = "offline";
        else if (configurationError != null) stateName = "error";
        else stateName = "synced";
        return new CloudSyncStatus(properties.isEnabled(), properties.isConfigured(), stateName,
            state.generation(), lastAttemptAt, lastSuccessAt, List.copyOf(pendingItems), state.changedDatasets(),
            configurationError, Map.copyOf(statuses));
    }

    /**
     * Runs on the calling thread and returns the status after the run. If another run holds the
     * flag, it returns immediately without waiting for it.
     */
    public CloudSyncStatus synchronize() {
        if (!properties.isEnabled() || !properties.isConfigured()) {
            if (properties.isEnabled() && !properties.isConfigured()) lastError = notConfiguredError();
            return status();
        }
        if (!running.compareAndSet(false, true)) return status();
        try {
            synchronizeSafely();
        } finally {
            running.set(false);
            // A local change recorded during this run schedules a follow-up asynchronously.
            if (rerunRequested.getAndSet(false)) requestSync();
        }
        return status();
    }

    void synchronizeNow() { synchronize(); }

    /**
     * Per-run fields are reset before the work, so a successful run wipes earlier failures. Any
     * failure ends up as text in lastError instead of propagating to the executor or the caller.
     */
    private void synchronizeSafely() {
        lastAttemptAt = clock.instant();
        lastError = null;
        offline = false;
        fileErrors = Map.of();
        try {
            synchronizeDatasets();
        } catch (InterruptedException error) {
            // Restores the interrupt flag so the owning thread still sees the interruption.
            Thread.currentThread().interrupt();
            lastError = "Cloud sync was interrupted";
        } catch (Exception error) {
            // Walks the whole cause chain; for example, an IOException wrapping a ConnectException
            // marks the service offline.
            offline = isConnectivityError(error);
            lastError = safeError(error);
        }
    }

    /**
     * Reconciles each registered dataset against the baseline loaded from the state store. A
     * failure in one dataset is recorded under its file name and the loop moves on; only
     * interruption aborts the whole run.
     */
    private void synchronizeDatasets() throws Exception {
        CloudSyncState baseline = stateStore.load();
        // Works on a copy, so state for datasets no longer in the registry is carried over
        // unchanged.
        Map<String, CloudSyncState.DatasetState> datasets = new LinkedHashMap<>(baseline.datasets());
        Map<String, String> errors = new LinkedHashMap<>();
        List<String> changedDatasets = new ArrayList<>();

        for (CloudSyncDatasetRegistry.ManagedDataset dataset : registry.datasets()) {
            try {
                DatasetSyncResult result = synchronizeDataset(dataset,
                    datasets.getOrDefault(dataset.cloudFolder(), CloudSyncState.DatasetState.empty()),
                    baseline.sourceDeviceId());
                datasets.put(dataset.cloudFolder(), result.state());
                if (result.localAggregateChanged()) changedDatasets.add(dataset.name());
                if (!result.errors().isEmpty()) {
                    errors.put(dataset.fileName(), String.join("; ", result.errors()));
                }
            } catch (InterruptedException error) {
                throw error;
            } catch (Exception error) {
                // Only ever raised during a run, never lowered, so one connectivity failure in any
                // dataset marks the whole run offline.
                offline = offline || isConnectivityError(error);
                errors.put(dataset.fileName(), safeError(error));
            }
            // Saving after each dataset, failed ones included, keeps finished uploads recorded if
            // a later dataset fails; the generation is left alone until the end.
            CloudSyncState progress = baseline.withDatasets(datasets);
            stateStore.save(progress);
            latestState = progress;
        }

        // The generation rises by exactly one only when some local file was rewritten. For
        // example, generation 7 with one dataset rewritten becomes 8, listing that dataset's name.
        // With no rewrites, the generation stays and the changed list is emptied.
        CloudSyncState finalState = changedDatasets.isEmpty()
            ? new CloudSyncState(baseline.version(), baseline.generation(), List.of(),
                baseline.sourceDeviceId(), datasets)
            : baseline.withGeneration(baseline.generation() + 1L, changedDatasets, datasets);
        stateStore.save(finalState);
        latestState = finalState;
        fileErrors = Map.copyOf(errors);
        // lastSuccessAt moves only when no dataset reported any error, and skipped cloud files
        // count as errors.
        if (errors.isEmpty()) {
            lastSuccessAt = clock.instant();
            lastError = null;
        } else {
            // Joins entries as "file: message" pairs separated by semicolons, in registry order.
            lastError = errors.entrySet().stream()
                .map(entry -> entry.getKey() + ": " + entry.getValue())
                .collect(Collectors.joining("; "));
        }
    }

    /**
     * Works in phases: list the cloud folder, download objects whose checksum moved, pick a winner
     * for every known item, rewrite the local file, then upload. The local file is written before
     * any upload. Items to upload are first recorded dirty and only turn clean after their put
     * succeeds, so a failed upload is retried on the next run.
     */
    private DatasetSyncResult synchronizeDataset(CloudSyncDatasetRegistry.ManagedDataset dataset,
                                                 CloudSyncState.DatasetState previousDataset,
                                                 UUID localDeviceId) throws Exception {
        JsonNode localAggregate = fileManager.readTree(dataset.fileName());
        // Local items are keyed by UUID, the same key used for cloud file names.
        Map<UUID, JsonNode> localItems = dataset.adapter().readItems(localAggregate, dataset.fileName());
        Map<UUID, CloudStorageClient.RemoteObject> remoteObjects = new LinkedHashMap<>();
        List<String> errors = new ArrayList<>();
        String remoteFolder = datasetFolder(dataset);
        for (CloudStorageClient.RemoteObject remote : storageClient.list(remoteFolder)) {
            if (remote.directory()) continue;
            // Only canonical lowercase UUID names ending in .json are accepted; any other name is
            // reported but does not stop the dataset.
            UUID id = strictCloudFileId(remote.fileName());
            if (id == null) {
                errors.add("Skipped invalid cloud item filename " + remote.fileName() + "; expected <canonical-uuid>.json");
                continue;
            }
            remoteObjects.put(id, remote);
        }

        Map<UUID, RemoteCandidate> changedRemote = new LinkedHashMap<>();
        Set<UUID> blockedRemoteItems = new LinkedHashSet<>();
        for (Map.Entry<UUID, CloudStorageClient.RemoteObject> entry : remoteObjects.entrySet()) {
            UUID id = entry.getKey();
            CloudStorageClient.RemoteObject remote = entry.getValue();
            CloudSyncState.ItemState previous = previousDataset.items().get(id.toString());
            String listedChecksum = normalizeChecksum(remote.checksum());
            // When the listing carries a valid checksum equal to the one recorded at the last
            // sync, the object is not downloaded at all.
            if (listedChecksum != null && previous != null
                    && Objects.equals(listedChecksum, previous.remoteChecksum())) continue;
            try {
                byte[] content = storageClient.get(remoteFolder, remote.fileName());
                String actualChecksum = JsonDatasetFileManager.sha256(content);
                // A listed checksum that disagrees with the downloaded bytes counts as a failed
                // read, not as a change.
                if (listedChecksum != null && !listedChecksum.equals(actualChecksum)) {
                    throw new IOException("Cloud checksum did not match content");
                }
                // When the listing had no usable checksum, the downloaded bytes themselves show
                // whether the object is unchanged.
                if (previous != null && Objects.equals(actualChecksum, previous.remoteChecksum())) continue;
                CloudArtifactEnvelope envelope = artifactCodec.readEnvelope(content, remote.fileName());
                validateRemoteEnvelope(dataset, id, envelope);
                changedRemote.put(id, new RemoteCandidate(envelope, actualChecksum));
            } catch (InterruptedException error) {
                throw error;
            } catch (Exception error) {
                // A blocked item is left out of this run's merge, and it keeps its recorded remote
                // checksum further down so it is read again next run.
                blockedRemoteItems.add(id);
                offline = offline || isConnectivityError(error);
                errors.add("Skipped invalid cloud item " + remote.fileName() + ": " + safeError(error));
            }
        }

        // The union of local ids, saved-state ids and listed ids, so a deletion on either side is
        // still visited. State keys that are not UUIDs are reported and skipped.
        Set<UUID> ids = new LinkedHashSet<>(localItems.keySet());
        previousDataset.items().keySet().forEach(value -> {
            try { ids.add(UUID.fromString(value)); }
            catch (IllegalArgumentException ignored) { errors.add("Skipped invalid UUID in cloud sync state: " + value); }
        });
        ids.addAll(remoteObjects.keySet());

        // Starts from the local items; each winner then overwrites or removes its entry.
        Map<UUID, JsonNode> mergedItems = new LinkedHashMap<>(localItems);
        Map<String, CloudSyncState.ItemState> nextStates = new LinkedHashMap<>();
        List<ItemPlan> plans = new ArrayList<>();

        for (UUID id : ids) {
            JsonNode localPayload = localItems.get(id);
            CloudSyncState.ItemState previous = previousDataset.items().get(id.toString());
            boolean blockedRemote = blockedRemoteItems.contains(id);
            // Built even for unchanged items. An item that disappeared locally since the last sync
            // becomes a tombstone candidate.
            Candidate local = localCandidate(dataset, id, localPayload, previous, localDeviceId);
            RemoteCandidate remoteCandidate = changedRemote.get(id);
            Candidate remote = remoteCandidate == null ? null
                : new Candidate(remoteCandidate.envelope(), true);
            Candidate winner = latest(local, remote);
            // This only happens for a remote-only item whose object could not be read: it gets no
            // state now and is tried again next run.
            if (winner == null) continue;

            // The checksum of what the local file will hold after the merge; it is null for
            // deleted winners.
            String localChecksum = winner.envelope().deleted() ? null
                : artifactCodec.payloadChecksum(winner.envelope().payload());
            boolean localChanged = hasLocalChanged(localPayload, previous, localChecksum);
            boolean remoteExists = remoteObjects.containsKey(id);
            // A blocked item keeps its recorded checksum. Otherwise the downloaded, listed or
            // recorded checksum is used, or null when the object is gone.
            String currentRemoteChecksum = blockedRemote && previous != null ? previous.remoteChecksum()
                : remoteChecksum(id, remoteObjects, remoteCandidate, previous);
            // With no saved state, any existing cloud object counts as a remote change.
            boolean remoteChanged = previous == null ? remoteExists
                : !Objects.equals(currentRemoteChecksum, previous.remoteChecksum());
            // An item left dirty by a failed upload is retried even when nothing else changed.
            boolean retryUpload = previous != null && previous.dirty()
                && previous.pending() == CloudSyncState.PendingAction.UPLOAD;
            // A remote winner is never uploaded back. A local winner is uploaded when anything
            // differs from the recorded state or when the cloud object is missing. A cloud object
            // that could not be read (blocked) keeps its recorded checksum so it is read again later.
            boolean needsPut = !winner.fromRemote()
                && (retryUpload || localChanged || remoteChanged || !remoteExists);

            // Serialized before any write, so a serialization failure aborts the dataset before
            // the local file is touched.
            byte[] envelopeBytes = needsPut ? artifactCodec.writeEnvelope(winner.envelope()) : null;
            // A deleted winner removes the item locally; otherwise a deep copy is stored so the
            // merged map does not share nodes with the envelope.
            if (winner.envelope().deleted()) mergedItems.remove(id);
            else mergedItems.put(id, winner.envelope().payload().deepCopy());

            // Items to upload are saved dirty with pending UPLOAD and the old remote checksum
            // until their put succeeds.
            CloudSyncState.ItemState provisional = needsPut
                ? new CloudSyncState.ItemState(localChecksum, currentRemoteChecksum,
                    winner.envelope().createdAtUtc(), winner.envelope().updatedAtUtc(),
                    winner.envelope().revision(), winner.envelope().sourceDeviceId(),
                    winner.envelope().deleted(), true, CloudSyncState.PendingAction.UPLOAD)
                : CloudSyncState.ItemState.clean(localChecksum, currentRemoteChecksum, winner.envelope());
            nextStates.put(id.toString(), provisional);
            plans.add(new ItemPlan(id, winner.envelope(), localChecksum, needsPut, envelopeBytes));
        }

        JsonNode mergedAggregate = dataset.adapter().writeItems(mergedItems);
        // A missing local file counts as changed only when there is at least one item to write;
        // otherwise the merged JSON is compared with the file's JSON.
        boolean aggregateChanged = localAggregate == null ? !mergedItems.isEmpty()
            : !localAggregate.equals(mergedAggregate);
        if (aggregateChanged) {
            fileManager.replaceAtomicallyWithBackup(dataset.fileName(), fileManager.serialize(mergedAggregate));
        }

        // One failed upload is recorded and leaves that item dirty, while the remaining items are
        // still uploaded.
        for (ItemPlan plan : plans) {
            if (!plan.needsPut()) continue;
            try {
                String fileName = plan.id() + ".json";
                storageClient.put(remoteFolder, fileName, plan.envelopeBytes());
                // Records the SHA-256 of the exact bytes written, which is what later listings and
                // downloads are compared against.
                String uploadedChecksum = JsonDatasetFileManager.sha256(plan.envelopeBytes());
                nextStates.put(plan.id().toString(), CloudSyncState.ItemState.clean(
                    plan.localChecksum(), uploadedChecksum, plan.envelope()));
            } catch (InterruptedException error) {
                throw error;
            } catch (Exception error) {
                offline = offline || isConnectivityError(error);
                errors.add("Failed to upload " + plan.id() + ".json: " + safeError(error));
            }
        }

        // aggregateChanged tells the caller whether to bump the generation.
        return new DatasetSyncResult(new CloudSyncState.DatasetState(nextStates), aggregateChanged, List.copyOf(errors));
    }

    private Candidate localCandidate(CloudSyncDatasetRegistry.ManagedDataset dataset,
                                     UUID id,
                                     JsonNode payload,
                                     CloudSyncState.ItemState previous,
                                     UUID localDeviceId) throws IOException {
        // No payload and no saved state means the item never existed locally, so there is no local
        // side to offer.
        if (payload == null) {
            if (previous == null) return null;
            // An item already recorded as deleted reuses its saved tombstone metadata, so its time
            // and revision stay stable from run to run.
            if (previous.deleted()) return new Candidate(envelopeFromState(dataset, id, null, previous), false);
            // A newly missing item becomes a tombstone stamped now, with a fresh revision and this
            // device as source; its original creation time is kept when known.
            Instant now = clock.instant();
            CloudArtifactEnvelope tombstone = new CloudArtifactEnvelope(
                CloudArtifactEnvelope.CURRENT_SCHEMA_VERSION, id, dataset.artifactType(),
                previous.createdAtUtc() == null ? now : previous.createdAtUtc(),
                now, UUID.randomUUID(), localDeviceId, true, null);
            return new Candidate(tombstone, false);
        }

        String checksum = artifactCodec.payloadChecksum(payload);
        // An unchanged payload with complete saved metadata reuses that metadata. Its old update
        // time then lets a newer remote edit win.
        if (previous != null && !previous.deleted() && Objects.equals(checksum, previous.localChecksum())
                && previous.createdAtUtc() != null && previous.updatedAtUtc() != null
                && previous.revision() != null && previous.sourceDeviceId() != null) {
            return new Candidate(envelopeFromState(dataset, id, payload, previous), false);
        }

        // Otherwise the item counts as edited: it gets a fresh revision, and its update time is
        // read from the payload, falling back to now.
        Instant updatedAt = itemTimestamp(payload);
        Instant createdAt = previous != null && previous.createdAtUtc() != null
            ? previous.createdAtUtc() : itemCreatedAt(payload, updatedAt);
        CloudArtifactEnvelope envelope = new CloudArtifactEnvelope(
            CloudArtifactEnvelope.CURRENT_SCHEMA_VERSION, id, dataset.artifactType(), createdAt, updatedAt,
            UUID.randomUUID(), localDeviceId, false, payload);
        return new Candidate(envelope, false);
    }

    private CloudArtifactEnvelope envelopeFromState(CloudSyncDatasetRegistry.ManagedDataset dataset,
                                                    UUID id,
                                                    JsonNode payload,
                                                    CloudSyncState.ItemState state) {
        return new CloudArtifactEnvelope(CloudArtifactEnvelope.CURRENT_SCHEMA_VERSION, id, dataset.artifactType(),
            state.createdAtUtc(), state.updatedAtUtc(), state.revision(), state.sourceDeviceId(), state.deleted(), payload);
    }

    /**
     * Prefers a numeric epoch-millisecond createdAt, then a textual ISO-8601 createdAtUtc. An
     * unparsable value falls through to the fallback.
     */
    private Instant itemCreatedAt(JsonNode payload, Instant fallback) {
        JsonNode numeric = payload.get("createdAt");
        if (numeric != null && numeric.isNumber()) {
            try { return Instant.ofEpochMilli(numeric.longValue()); }
            catch (DateTimeException ignored) { }
        }
        JsonNode iso = payload.get("createdAtUtc");
        if (iso != null && iso.isTextual()) {
            try { return Instant.parse(iso.textValue()); }
            catch (DateTimeException ignored) { return fallback; }
        }
        return fallback;
    }

    /**
     * Same order for updatedAt and updatedAtUtc, but the fallback is the clock. For example,
     * updatedAt 1500 gives one and a half seconds after the epoch.
     */
    private Instant itemTimestamp(JsonNode payload) {
        JsonNode numeric = payload.get("updatedAt");
        if (numeric != null && numeric.isNumber()) {
            try { return Instant.ofEpochMilli(numeric.longValue()); }
            catch (DateTimeException ignored) { }
        }
        JsonNode iso = payload.get("updatedAtUtc");
        if (iso != null && iso.isTextual()) {
            try { return Instant.parse(iso.textValue()); }
            catch (DateTimeException ignored) { }
        }
        return clock.instant();
    }

    /**
     * Later updatedAtUtc wins. A time tie goes to the larger revision string, and a full tie keeps
     * the local candidate. For example, at equal times a local revision beginning with "a" loses
     * to a remote one beginning with "b".
     */
    private static Candidate latest(Candidate local, Candidate remote) {
        if (local == null) return remote;
        if (remote == null) return local;
        Comparator<CloudArtifactEnvelope> comparator = Comparator.comparing(CloudArtifactEnvelope::updatedAtUtc)
            .thenComparing(envelope -> envelope.revision().toString());
        return comparator.compare(local.envelope(), remote.envelope()) >= 0 ? local : remote;
    }

    /**
     * With no saved state, any local payload is a change. A missing payload is a change unless
     * already recorded deleted. Otherwise a restored item or a new checksum counts.
     */
    private static boolean hasLocalChanged(JsonNode localPayload,
                                           CloudSyncState.ItemState previous,
                                           String winnerChecksum) {
        if (previous == null) return localPayload != null;
        if (localPayload == null) return !previous.deleted();
        return previous.deleted() || !Objects.equals(winnerChecksum, previous.localChecksum());
    }

    /**
     * Null when the object is not listed. Otherwise the checksum of freshly downloaded bytes, else
     * the listed one, else the recorded one.
     */
    private static String remoteChecksum(UUID id,
                                         Map<UUID, CloudStorageClient.RemoteObject> remoteObjects,
                                         RemoteCandidate changedRemote,
                                         CloudSyncState.ItemState previous) {
        if (!remoteObjects.containsKey(id)) return null;
        if (changedRemote != null) return changedRemote.checksum();
        String listed = normalizeChecksum(remoteObjects.get(id).checksum());
        return listed != null ? listed : previous == null ? null : previous.remoteChecksum();
    }

    private static void validateRemoteEnvelope(CloudSyncDatasetRegistry.ManagedDataset dataset,
                                               UUID fileId,
                                               CloudArtifactEnvelope envelope) throws IOException {
        // The envelope id must equal the UUID taken from the file name, and the artifact type must
        // match the dataset.
        if (!fileId.equals(envelope.id())) throw new IOException("Envelope id does not match its filename");
        if (!dataset.artifactType().equals(envelope.artifactType())) {
            throw new IOException("Envelope artifactType does not match dataset " + dataset.cloudFolder());
        }
        // Tombstones carry no payload, so only live items have their payload id checked.
        if (!envelope.deleted()) {
            UUID payloadId = CloudSyncDatasetAdapter.strictUuid(envelope.payload(), fileId + ".json payload");
            if (!fileId.equals(payloadId)) throw new IOException("Payload id does not match its envelope id");
            // View items additionally need a textual connectionName in the payload.
            if (dataset.adapter() instanceof ViewsCloudSyncDatasetAdapter
                    && !envelope.payload().path("connectionName").isTextual()) {
                throw new IOException("View payload is missing connectionName");
            }
        }
    }

    private String notConfiguredError() {
        // Any provider value other than the one compared here gets the second message.
        return "cloudflare-r2".equals(properties.getProvider())
            ? "Cloud sync is enabled but the Cloudflare R2 endpoint, bucket, Access Key ID, and Secret Access Key are required"
            : "Cloud sync is enabled but the Bunny storage endpoint, storage zone, and AccessKey are required";
    }

    private String datasetFolder(CloudSyncDatasetRegistry.ManagedDataset dataset) {
        // Trims the root, turns backslashes into slashes and strips outer slashes. For example, "
        // \team\sync/ " with cloud folder "views" gives "team/sync/views"; a null or empty root
        // uses the dataset folder alone.
        String root = properties.getFolder() == null ? "" : properties.getFolder().trim()
            .replace('\\', '/').replaceAll("^/+|/+$", "");
        return root.isEmpty() ? dataset.cloudFolder() : root + "/" + dataset.cloudFolder();
    }

    private static UUID strictCloudFileId(String fileName) {
        if (fileName == null || !fileName.endsWith(".json")) return null;
        String value = fileName.substring(0, fileName.length() - ".json".length());
        try {
            UUID id = UUID.fromString(value);
            // The round-trip check rejects forms UUID.fromString still accepts, such as uppercase
            // hex.
            return id.toString().equals(value) ? id : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Sorting makes the result independent of item order. Null checksums, such as deleted items on
     * the local side, are skipped, and an empty set gives null.
     */
    private static String combinedChecksum(List<CloudSyncState.ItemState> items, boolean local) {
        String joined = items.stream()
            .map(item -> local ? item.localChecksum() : item.remoteChecksum())
            .filter(Objects::nonNull)
            .sorted()
            .collect(Collectors.joining());
        return joined.isEmpty() ? null : JsonDatasetFileManager.sha256(joined.getBytes());
    }

    /**
     * Falls back to the exception's class name when there is no message. Each configured
     * credential text is then replaced by a marker, so stored error text does not show it
     * verbatim.
     */
    private String safeError(Throwable error) {
        String message = error.getMessage();
        if (message == null || message.isBlank()) message = error.getClass().getSimpleName();
        for (String credential : List.of(
                Objects.toString(properties.getAccessKey(), "").trim(),
                Objects.toString(properties.getR2AccessKeyId(), "").trim(),
                Objects.toString(properties.getR2SecretAccessKey(), "").trim())) {
            if (!credential.isEmpty()) message = message.replace(credential, "[redacted]");
        }
        return message;
    }

    private static boolean isConnectivityError(Throwable error) {
        // Follows getCause links to the end of the chain, so wrapped network errors are still
        // found.
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof ConnectException
                || current instanceof UnknownHostException
                || current instanceof HttpTimeoutException) {
                return true;
            }
        }
        return false;
    }

    private static String normalizeChecksum(String checksum) {
        if (checksum == null || checksum.isBlank()) return null;
        String value = checksum.trim().toLowerCase(Locale.ROOT);
        // Accepts exactly 64 hex digits, in either case. For example, a 32-digit value or a blank
        // gives null, which callers treat as no listed checksum, so the object gets downloaded.
        return value.matches("[0-9a-f]{64}") ? value : null;
    }

    /**
     * fromRemote marks a candidate taken from a downloaded cloud envelope; such a winner is never
     * uploaded back.
     */
    private record Candidate(CloudArtifactEnvelope envelope, boolean fromRemote) { }
    /**
     * The checksum is of the downloaded bytes, not the value from the listing.
     */
    private record RemoteCandidate(CloudArtifactEnvelope envelope, String checksum) { }
    /**
     * envelopeBytes is null whenever needsPut is false.
     */
    private record ItemPlan(UUID id, CloudArtifactEnvelope envelope, String localChecksum,
                            boolean needsPut, byte[] envelopeBytes) { }
    /**
     * errors holds per-item problems that did not abort the dataset.
     */
    private record DatasetSyncResult(CloudSyncState.DatasetState state, boolean localAggregateChanged,
                                     List<String> errors) { }
}
