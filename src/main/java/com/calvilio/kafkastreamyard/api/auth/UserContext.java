package com.calvilio.kafkastreamyard.api.auth;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

/**
 * Carries the current {@link UserPrincipal} for the calling thread. Holding none means local mode,
 * which is treated as {@link UserPrincipal#LOCAL} with the administrator role.
 */
public final class UserContext {
    /**
     * Values are per thread. Whoever calls set() must call clear() afterwards, or a reused thread
     * would keep the previous caller.
     */
    private static final ThreadLocal<UserPrincipal> CURRENT = new ThreadLocal<>();

    private UserContext() {}

    public static UserPrincipal current() {
        UserPrincipal principal = CURRENT.get();
        return principal != null ? principal : UserPrincipal.LOCAL;
    }

    /**
     * True when nothing is set, even though current() then reports an administrator.
     */
    public static boolean isLocalMode() {
        return CURRENT.get() == null;
    }

    /** Gate an operation to administrators. Local mode is always trusted. */
    public static void requireAdmin() {
        if (!current().isAdmin()) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Administrator access required");
        }
    }

    public static void set(UserPrincipal principal) {
        CURRENT.set(principal);
    }

    public static void clear() {
        CURRENT.remove();
    }
}
