/*
 * Binds the signed-in user to the request thread for the length of each request and rejects
 * session-less /api requests with a JSON 401 when auth is enabled. doFilterInternal resolves the
 * SY_SESSION cookie through SessionManager, asks requiresSession whether a missing principal is
 * fatal, then sets UserContext before handing on to the rest of the chain. It clears UserContext
 * in a finally block, so the thread carries no user once the request ends.
 */
package com.calvilio.kafkastreamyard.api.auth;

import com.calvilio.kafkastreamyard.api.config.StreamyardProperties;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;
import java.util.Set;

import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.UrlPathHelper;
import org.springframework.web.util.WebUtils;

/**
 * Resolves the session cookie into the {@link UserContext} for the duration of each request,
 * including the WebSocket handshake on /api/ws/streams. With auth mode "none" every request passes
 * through untouched. Otherwise /api requests without a valid session get 401, except the few a
 * signed-out client needs and CORS preflights.
 */
@Component
public class AuthFilter extends OncePerRequestFilter {

    /**
     * Matched by exact string equality against the path within the application, so
     * /api/auth/login/ with a trailing slash, or any extra segment, is not public.
     */
    private static final Set<String> PUBLIC_PATHS = Set.of(
            "/api/auth/status",
            "/api/auth/bootstrap",
            "/api/auth/login",
            "/api/mode");

    private final StreamyardProperties properties;
    private final SessionManager sessions;

    public AuthFilter(StreamyardProperties properties, SessionManager sessions) {
        this.properties = properties;
        this.sessions = sessions;
    }

    /** The SY_SESSION cookie value, or null when the request carries none. */
    public static String sessionToken(HttpServletRequest request) {
        Cookie cookie = WebUtils.getCookie(request, SessionManager.COOKIE_NAME);
        return cookie != null ? cookie.getValue() : null;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        if (!properties.isAuthEnabled()) {
            chain.doFilter(request, response);
            return;
        }
        // Resolved even for public paths, so a signed-in caller of /api/auth/status still gets its
        // UserContext set.
        Optional<UserPrincipal> principal = sessions.resolvePrincipal(sessionToken(request));
        if (principal.isEmpty() && requiresSession(request)) {
            response.setStatus(HttpStatus.UNAUTHORIZED.value());
            response.setContentType(MediaType.APPLICATION_JSON_VALUE);
            response.getWriter().write("{\"error\":\"Unauthorized\",\"message\":\"Authentication required\"}");
            return;
        }
        // Without a session (public paths only) nothing is set, so the request sees UserContext's
        // default.
        principal.ifPresent(UserContext::set);
        // The finally clear stops a pooled worker thread from carrying this user into a later
        // request, and it runs even when the chain throws.
        try {
            chain.doFilter(request, response);
        } finally {
            UserContext.clear();
        }
    }

    private static boolean requiresSession(HttpServletRequest request) {
        // CORS preflights carry no cookies, so they must pass for the browser to go on and send
        // the real request.
        if (HttpMethod.OPTIONS.matches(request.getMethod())) {
            return false;
        }
        // The path without the context path, e.g. /app/api/mode under context /app gives
        // /api/mode; anything outside /api/, such as static files, needs no session.
        String path = UrlPathHelper.defaultInstance.getPathWithinApplication(request);
        return path.startsWith("/api/") && !PUBLIC_PATHS.contains(path);
    }
}
