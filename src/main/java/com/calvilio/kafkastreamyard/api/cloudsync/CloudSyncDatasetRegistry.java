/*
 * Fixed catalogue of the local JSON dataset files that cloud sync manages. Each file is tied to a
 * cloud folder, an artifact type and the adapter that splits it into items. The list keeps its
 * declaration order and is also indexed by file name.
 */
package com.calvilio.kafkastreamyard.api.cloudsync;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public final class CloudSyncDatasetRegistry {

    public record ManagedDataset(
            String name,
            String fileName,
            String cloudFolder,
            String artifactType,
            CloudSyncDatasetAdapter adapter
    ) {}

    /**
     * The array adapter has no fields, so this one instance serves every array dataset.
     */
    private static final CloudSyncDatasetAdapter ARRAY = new ArrayCloudSyncDatasetAdapter();

    /**
     * Entries not built with arrayDataset either use a file name that does not match the dataset
     * name or, for views, a different adapter.
     */
    private static final List<ManagedDataset> DATASETS = List.of(
            arrayDataset("criteria-presets", "criteria-presets.json"),
            arrayDataset("topic-filter-presets", "topic-filter-presets.json"),
            new ManagedDataset(
                    "message-list-views",
                    "message-list-view-presets.json",
                    "message-list-views",
                    "message-list-view",
                    ARRAY),
            new ManagedDataset(
                    "playbooks",
                    "kafka-playbooks.json",
                    "playbooks",
                    "playbook",
                    ARRAY),
            arrayDataset("ksql-scripts", "ksql-scripts.json"),
            arrayDataset("sample-messages", "sample-messages.json"),
            arrayDataset("sample-favorite-folders", "sample-favorite-folders.json"),
            arrayDataset("filter-history", "filter-history.json"),
            new ManagedDataset(
                    "views",
                    "views.json",
                    "views",
                    "view",
                    new ViewsCloudSyncDatasetAdapter())
    );

    /**
     * toUnmodifiableMap throws IllegalStateException on a repeated file name, so a duplicate entry
     * fails when the registry is created.
     */
    private final Map<String, ManagedDataset> byFileName = DATASETS.stream()
            .collect(Collectors.toUnmodifiableMap(ManagedDataset::fileName, Function.identity()));

    public List<ManagedDataset> datasets() {
        return DATASETS;
    }

    public ManagedDataset byFileName(String fileName) {
        // Returns null for a file that is not managed.
        return byFileName.get(fileName);
    }

    private static ManagedDataset arrayDataset(String name, String fileName) {
        // Drops one trailing "s": "criteria-presets" becomes "criteria-preset", while
        // "filter-history" stays unchanged.
        String artifactType = name.endsWith("s") ? name.substring(0, name.length() - 1) : name;
        return new ManagedDataset(name, fileName, name, artifactType, ARRAY);
    }
}
