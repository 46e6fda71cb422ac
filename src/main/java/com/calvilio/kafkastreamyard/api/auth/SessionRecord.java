package com.calvilio.kafkastreamyard.api.auth;

/** Persisted server-side session. Opaque random token -> user, with an absolute expiry. */
public record SessionRecord(String token, String userId, long createdAt, long expiresAt) {}
