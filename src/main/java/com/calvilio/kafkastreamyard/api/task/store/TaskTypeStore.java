package com.calvilio.kafkastreamyard.api.task.store;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvilio.kafkastreamyard.api.config.StreamyardProperties;
import com.calvilio.kafkastreamyard.api.task.dto.TaskType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Simple file-based store for task types.
 *
 * <p>The file is stored as {@code task-types.json} in the configured working directory.
 * On load, the file is created (if missing) and filled with all values from
 * {@link TaskType#values()}.</p>
 */
@Component
public class TaskTypeStore {
    private static final String FILE_NAME = "task-types.json";

    private final ObjectMapper objectMapper;
    private final StreamyardProperties properties;

    public TaskTypeStore(ObjectMapper objectMapper, StreamyardProperties properties) {
        this.objectMapper = objectMapper;
        this.properties = properties;
    }

    /**
     * Load the configured task type list from disk.
     *
     * @return Parsed task types; defaults to all enum values on error.
     */
    public List<TaskType> load() {
        // Unlike TaskStore, there is no lock here; concurrent first loads may both write the seed
        // file.
        try {
            ensureWorkingDir();
            Path file = properties.workingDir().resolve(FILE_NAME);
            // The first load seeds the file with every enum value, in declaration order.
            if (!Files.exists(file)) {
                List<TaskType> seeded = List.of(TaskType.values());
                objectMapper.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), seeded);
                return seeded;
            }
            String json = Files.readString(file);
            // A blank file or an empty array falls back to all values without rewriting the file.
            if (json == null || json.isBlank()) {
                return List.of(TaskType.values());
            }
            List<TaskType> parsed = objectMapper.readValue(json, new TypeReference<List<TaskType>>() {
            });
            if (parsed == null || parsed.isEmpty()) {
                return List.of(TaskType.values());
            }
            // File order is kept and missing enum values are appended. For example, file [B] with
            // enum A, B, C gives [B, A, C].
            List<TaskType> out = new ArrayList<>(parsed);
            for (TaskType type : TaskType.values()) {
                if (!out.contains(type))
                    out.add(type);
            }
            return List.copyOf(out);
        } catch (Exception e) {
            // Any read or parse error also yields the full enum list.
            return List.of(TaskType.values());
        }
    }

    private void ensureWorkingDir() throws Exception {
        Files.createDirectories(properties.workingDir());
    }
}
