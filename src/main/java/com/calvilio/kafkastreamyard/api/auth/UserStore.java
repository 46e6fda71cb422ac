/*
 * Keeps user accounts as one list in users.json, rereading the whole file on each call and
 * rewriting it on each change. Every public method is synchronized on the instance, so the
 * read-modify-write steps in create, delete and updatePassword don't interleave within one store.
 * Usernames are trimmed and lowercased before storage and matched case-insensitively, and
 * passwords reach the file only as PasswordService hashes. verify combines the username lookup
 * with a hash comparison.
 */
package com.calvilio.kafkastreamyard.api.auth;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvilio.kafkastreamyard.api.store.AtomicJsonFileStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Component;

/** Persists local user accounts as a single JSON file, users.json. */
@Component
public class UserStore {
    private static final String FILE_NAME = "users.json";
    private static final int MAX_USERNAME_LENGTH = 128;

    private final AtomicJsonFileStore fileStore;
    private final PasswordService passwords;

    public UserStore(AtomicJsonFileStore fileStore, PasswordService passwords) {
        this.fileStore = fileStore;
        this.passwords = passwords;
    }

    public synchronized List<UserRecord> list() {
        // Returns an immutable copy so callers cannot change the loaded list.
        return List.copyOf(load());
    }

    public synchronized long count() {
        return load().size();
    }

    public synchronized Optional<UserRecord> findByUsername(String username) {
        String normalized = normalizeUsername(username);
        // A null or blank username normalizes to "", which matches no stored user because create
        // rejects empty names.
        return load().stream().filter(u -> u.username().equalsIgnoreCase(normalized)).findFirst();
    }

    public synchronized Optional<UserRecord> findById(String id) {
        if (id == null) {
            return Optional.empty();
        }
        return load().stream().filter(u -> u.id().equals(id)).findFirst();
    }

    public synchronized UserRecord create(String username, String rawPassword, UserRole role) {
        String normalized = normalizeUsername(username);
        // Length is checked after trimming: "  Alice  " is stored as "alice", five characters.
        if (normalized.isEmpty() || normalized.length() > MAX_USERNAME_LENGTH) {
            throw new IllegalArgumentException("A username of up to " + MAX_USERNAME_LENGTH + " characters is required");
        }
        if (role == null) {
            throw new IllegalArgumentException("A user role is required");
        }

        List<UserRecord> users = new ArrayList<>(load());
        // The duplicate check uses the normalized form, so "Alice" collides with an existing
        // "alice".
        boolean exists = users.stream().anyMatch(u -> u.username().equalsIgnoreCase(normalized));
        if (exists) {
            throw new IllegalArgumentException("Username already exists");
        }

        UserRecord user = new UserRecord(
                UUID.randomUUID().toString(), normalized, this.passwords.hash(rawPassword), role, System.currentTimeMillis());
        users.add(user);
        this.fileStore.write(FILE_NAME, users);
        return user;
    }

    public synchronized boolean delete(String id) {
        List<UserRecord> users = new ArrayList<>(load());
        boolean removed = users.removeIf(u -> u.id().equals(id));
        // An unknown id returns false and leaves the file untouched.
        if (removed) {
            this.fileStore.write(FILE_NAME, users);
        }
        return removed;
    }

    public synchronized void updatePassword(String id, String rawPassword) {
        List<UserRecord> users = new ArrayList<>(load());
        boolean changed = false;
        for (int i = 0; i < users.size(); i++) {
            UserRecord u = users.get(i);
            if (u.id().equals(id)) {
                // Records are immutable, so the entry is replaced by a copy carrying the new hash
                // while id, username, role and creation time are kept.
                users.set(i, new UserRecord(u.id(), u.username(), this.passwords.hash(rawPassword), u.role(), u.createdAt()));
                changed = true;
                break;
            }
        }
        if (!changed) {
            throw new IllegalArgumentException("User not found");
        }
        this.fileStore.write(FILE_NAME, users);
    }

    public synchronized Optional<UserRecord> verify(String username, String rawPassword) {
        // An unknown user and a wrong password both give empty, so callers cannot tell which
        // failed.
        return findByUsername(username).filter(u -> this.passwords.matches(rawPassword, u.passwordHash()));
    }

    private List<UserRecord> load() {
        return this.fileStore.read(FILE_NAME, new TypeReference<List<UserRecord>>() {}, ArrayList::new);
    }

    private static String normalizeUsername(String username) {
        return username == null ? "" : username.trim().toLowerCase(Locale.ROOT);
    }
}
