package com.calvilio.kafkastreamyard.api.auth;

import com.fasterxml.jackson.annotation.JsonIgnore;

/** The caller a request is handled for. */
public record UserPrincipal(String id, String username, UserRole role) {
    /**
     * Fallback principal when no user is set on the current thread; has the administrator role.
     */
    public static final UserPrincipal LOCAL = new UserPrincipal("local", "local", UserRole.ADMIN);

    /**
     * Kept out of JSON so serialization does not add an "admin" property derived from the role.
     */
    @JsonIgnore
    public boolean isAdmin() {
        return this.role == UserRole.ADMIN;
    }
}
