package com.calvilio.kafkastreamyard.api.store;

import com.calvilio.kafkastreamyard.api.auth.UserContext;
import com.calvilio.kafkastreamyard.api.config.StreamyardProperties;

import org.springframework.stereotype.Component;

/**
 * Computes the per-user storage scope for the current request.
 *
 * <p>When authentication is enabled, each user's objects live under
 * {@link #privateDir()} ({@code users/<id>}) and shared objects under
 * {@link #sharedDir()} ({@code shared}).
 *
 * <p>When authentication is disabled scoping is a no-op
 * and {@link #privateDir()} returns the empty string, preserving the
 * single-user on-disk layout.
 */
@Component
public class ObjectScopeService {

    /** Directory for data shared across users. */
    public static final String SHARED_DIR = "shared";

    private final StreamyardProperties properties;

    public ObjectScopeService(StreamyardProperties properties) {
        this.properties = properties;
    }

    /** Whether this deployment partitions object definitions per user. */
    public boolean isScoped() {
        return properties.isAuthEnabled();
    }

    /** The current user's private storage directory, or {@code ""} when not scoped (flat layout). */
    public String privateDir() {
        // When not scoped, "" selects the flat single-user layout.
        if (!isScoped()) {
            return "";
        }
        // When scoped, every call needs a user id on the current request's UserContext. A blank id
        // throws rather than producing "users/". For id "42" the result is "users/42".
        var userId = UserContext.current().id();
        if (userId == null || userId.isBlank()) {
            throw new IllegalStateException("No user scope for request");
        }
        return "users/" + userId;
    }

    /** The shared storage directory. Only meaningful when {@link #isScoped()} is {@code true}. */
    public String sharedDir() {
        // The same for every user. It is only read when isScoped() is true.
        return SHARED_DIR;
    }
}
