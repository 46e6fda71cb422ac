/*
 * Keeps tasks as a JSON array in tasks.json under the configured working directory, and every
 * public operation rereads the whole file. The changing methods load the list, edit a copy in
 * memory and write it all back through saveAll while holding the one lock object, so these calls
 * cannot interleave their reads and writes within this JVM. Because load and saveAll take that
 * same lock again from inside those methods, the code relies on Java monitors being reentrant.
 */
package com.calvilio.kafkastreamyard.api.task.store;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvilio.kafkastreamyard.api.config.StreamyardProperties;
import com.calvilio.kafkastreamyard.api.task.dto.TaskDto;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Component;

/**
 * Simple file-based task repository.
 *
 * <p>This store persists tasks to {@code tasks.json} under the configured
 * working directory. It uses a single coarse-grained lock to keep
 * read-modify-write operations consistent within the JVM.</p>
 */
@Component
public class TaskStore {
    private static final String TASKS_FILE = "tasks.json";

    /**
     * Orders access only among threads of this JVM; it does nothing about other processes touching
     * the same file.
     */
    private final Object lock = new Object();
    private final ObjectMapper objectMapper;
    private final StreamyardProperties properties;

    public TaskStore(ObjectMapper objectMapper, StreamyardProperties properties) {
        this.objectMapper = objectMapper;
        this.properties = properties;
    }

    /**
     * @return List of tasks, newest first, with null entries removed.
     */
    public List<TaskDto> load() {
        synchronized (lock) {
            try {
                ensureWorkingDir();
                Path file = tasksFile();
                // A missing file is first written as an empty array so that later reads find valid
                // JSON, and this call still returns an empty list.
                if (!Files.exists(file)) {
                    Files.writeString(file, "[]");
                    return List.of();
                }
                String json = Files.readString(file);
                if (json == null || json.isBlank()) {
                    return List.of();
                }
                List<TaskDto> tasks = objectMapper.readValue(json, new TypeReference<List<TaskDto>>() {
                });
                if (tasks == null) {
                    return List.of();
                }
                List<TaskDto> out = tasks.stream().filter(Objects::nonNull).toList();
                // Sorts by createdAt descending, so tasks created at 300, 100 and 200 come back as
                // 300, 200, 100; the result is unmodifiable, which is why writers copy it into an
                // ArrayList.
                out = out.stream().sorted(Comparator.comparingLong(TaskDto::createdAt).reversed()).toList();
                return List.copyOf(out);
            } catch (Exception e) {
                throw new IllegalStateException("Failed to read " + TASKS_FILE, e);
            }
        }
    }

    /**
     * Lookup a task by id.
     */
    public TaskDto getById(String id) {
        if (id == null || id.isBlank())
            throw new IllegalArgumentException("Missing required field: id");
        // Takes no lock here because load locks itself; if ids repeat, the most recently created
        // match wins since load has already sorted.
        return load().stream().filter(t -> t != null && id.equals(t.id())).findFirst().orElse(null);
    }

    /**
     * Insert or update a task (upsert).
     */
    public TaskDto upsert(TaskDto task) {
        if (task == null || task.id() == null || task.id().isBlank()) {
            throw new IllegalArgumentException("Missing required field: task.id");
        }
        synchronized (lock) {
            // Works on the sorted order from load, so a replaced task keeps its slot and a new one
            // goes to the end; the file is then written newest first except for new tasks, which
            // the next load re-sorts.
            List<TaskDto> all = new ArrayList<>(load());
            int idx = -1;
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i) != null && task.id().equals(all.get(i).id())) {
                    idx = i;
                    break;
                }
            }
            if (idx >= 0) {
                all.set(idx, task);
            } else {
                all.add(task);
            }
            saveAll(all);
            return task;
        }
    }

    /**
     * Update a task only if it still exists.
     *
     * @return The stored task, or {@code null} if no task with that id exists.
     */
    public TaskDto upsertIfPresent(TaskDto task) {
        if (task == null || task.id() == null || task.id().isBlank()) {
            throw new IllegalArgumentException("Missing required field: task.id");
        }
        synchronized (lock) {
            List<TaskDto> all = new ArrayList<>(load());
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i) != null && task.id().equals(all.get(i).id())) {
                    all.set(i, task);
                    // Writes only on a match, so an unknown id leaves the file unchanged and
                    // yields null; only the first matching entry is replaced.
                    saveAll(all);
                    return task;
                }
            }
            return null;
        }
    }

    /**
     * Remove a task by id.
     */
    public void deleteById(String id) {
        if (id == null || id.isBlank())
            throw new IllegalArgumentException("Missing required field: id");
        synchronized (lock) {
            List<TaskDto> all = new ArrayList<>(load());
            // Removes every entry with this id; an unknown id still rewrites the file with the
            // same tasks.
            all.removeIf(t -> t != null && id.equals(t.id()));
            saveAll(all);
        }
    }

    private void saveAll(List<TaskDto> tasks) {
        synchronized (lock) {
            try {
                ensureWorkingDir();
                Path file = tasksFile();
                // Replaces the whole file with the pretty-printed list, writing a null list as an
                // empty array; errors are caught below, so callers return as if the write
                // succeeded.
                objectMapper
                        .writerWithDefaultPrettyPrinter()
                        .writeValue(file.toFile(), tasks == null ? List.of() : tasks);
            } catch (Exception e) {
                // Best-effort persistence
            }
        }
    }

    private void ensureWorkingDir() throws Exception {
        // Creates the directory and any missing parents, and does nothing if it already exists.
        Files.createDirectories(properties.workingDir());
    }

    private Path tasksFile() {
        return properties.workingDir().resolve(TASKS_FILE);
    }
}
