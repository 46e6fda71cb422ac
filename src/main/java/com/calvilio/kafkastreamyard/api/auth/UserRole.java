package com.calvilio.kafkastreamyard.api.auth;

/** Role of a user account. */
public enum UserRole {
    /**
     * Only ADMIN passes UserContext.requireAdmin(). Every other role gets 403.
     */
    ADMIN,
    USER
}
