/*
 * Issues random session tokens mapped to user ids with a fixed 24-hour lifetime, keeping the full
 * list in sessions.json through AtomicJsonFileStore. Each public method is synchronized and starts
 * by loading only unexpired sessions, which rewrites the file when any have expired, so expiry is
 * enforced lazily on access rather than by a timer. Resolving a token looks the user up again in
 * UserStore, so a deleted user's sessions resolve to empty even before they are revoked.
 */
package com.calvilio.kafkastreamyard.api.auth;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvilio.kafkastreamyard.api.store.AtomicJsonFileStore;

import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;

/** Issues, resolves and revokes opaque server-side sessions backed by sessions.json. */
@Component
public class SessionManager {
    public static final String COOKIE_NAME = "SY_SESSION";
    public static final Duration SESSION_TTL = Duration.ofHours(24);

    private static final String FILE_NAME = "sessions.json";

    private final AtomicJsonFileStore fileStore;
    private final UserStore users;
    private final SecureRandom random = new SecureRandom();

    public SessionManager(AtomicJsonFileStore fileStore, UserStore users) {
        this.fileStore = fileStore;
        this.users = users;
    }

    public synchronized SessionRecord createSession(String userId) {
        // 32 random bytes become a 64-character lowercase hex token.
        byte[] raw = new byte[32];
        this.random.nextBytes(raw);
        long now = System.currentTimeMillis();
        // Expiry is absolute: creation time plus 24 hours, never extended by later use.
        SessionRecord session = new SessionRecord(HexFormat.of().formatHex(raw), userId, now, now + SESSION_TTL.toMillis());

        List<SessionRecord> sessions = loadLive(now);
        sessions.add(session);
        persist(sessions);
        return session;
    }

    public synchronized Optional<UserPrincipal> resolvePrincipal(String token) {
        if (token == null || token.isBlank()) {
            return Optional.empty();
        }
        long now = System.currentTimeMillis();
        Optional<SessionRecord> session = loadLive(now).stream().filter(s -> s.token().equals(token)).findFirst();
        // A live session whose user no longer exists resolves to empty.
        return session.flatMap(s -> users.findById(s.userId()))
                .map(u -> new UserPrincipal(u.id(), u.username(), u.role()));
    }

    public synchronized void revoke(String token) {
        if (token == null) {
            return;
        }
        List<SessionRecord> sessions = loadLive(System.currentTimeMillis());
        if (sessions.removeIf(s -> s.token().equals(token))) {
            persist(sessions);
        }
    }

    public synchronized void revokeAllForUser(String userId) {
        List<SessionRecord> sessions = loadLive(System.currentTimeMillis());
        if (sessions.removeIf(s -> s.userId().equals(userId))) {
            persist(sessions);
        }
    }

    private List<SessionRecord> loadLive(long now) {
        List<SessionRecord> sessions = this.fileStore.read(FILE_NAME, new TypeReference<List<SessionRecord>>() {}, ArrayList::new);
        // A session whose expiresAt equals now counts as expired; the result is copied into a
        // mutable list so callers can add or remove entries.
        List<SessionRecord> live = new ArrayList<>(sessions.stream().filter(s -> s.expiresAt() > now).toList());
        // Writes only when something was dropped, so lookups with nothing expired leave the file
        // alone.
        if (live.size() != sessions.size()) {
            persist(live);
        }
        return live;
    }

    private void persist(List<SessionRecord> sessions) {
        this.fileStore.write(FILE_NAME, sessions);
    }
}
