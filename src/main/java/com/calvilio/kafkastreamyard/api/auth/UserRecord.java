package com.calvilio.kafkastreamyard.api.auth;

/** A local user account. Persisted to users.json via {@link UserStore}. */
public record UserRecord(String id, String username, String passwordHash, UserRole role, long createdAt) {}
