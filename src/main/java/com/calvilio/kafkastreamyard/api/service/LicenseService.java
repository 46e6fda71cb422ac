/*
 * Manages the desktop license session: it signs users in with an email and a code, keeps the
 * stored access token fresh, re-checks the session with the license server from time to time and
 * reports a LicenseStatus built from the stored session or from local device data. The public
 * entry points and the scheduled refresh all synchronize on the service instance, so the session
 * store, the user id store and startupValidationDone change under one lock. Every remote call goes
 * through postJson or getJson into sendRequest, which turns non-2xx replies into
 * RemoteCallException and network failures into IllegalStateException. Callers treat a 401 as a
 * final rejection that clears local state and treat other failures as transient.
 */
package com.calvilio.kafkastreamyard.api.service;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvilio.kafkastreamyard.api.config.StreamyardProperties;
import com.calvilio.kafkastreamyard.api.store.LicenseDeviceIdStore;
import com.calvilio.kafkastreamyard.api.store.LicenseSessionStore;
import com.calvilio.kafkastreamyard.api.store.LicenseSessionStore.StoredLicenseSession;
import com.calvilio.kafkastreamyard.api.store.LicenseUserIdStore;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class LicenseService
{
    /**
     * An access token that expires within five minutes of now is renewed early; see shouldRefresh.
     */
    private static final Duration REFRESH_MARGIN = Duration.ofMinutes(5);
    /**
     * Foreground status checks re-validate with the server once the last validation is at least
     * this old.
     */
    private static final Duration VALIDATE_INTERVAL = Duration.ofDays(7);

    private final ObjectMapper objectMapper;
    private final StreamyardProperties properties;
    private final LicenseDeviceIdStore deviceIdStore;
    private final LicenseUserIdStore userIdStore;
    private final LicenseSessionStore sessionStore;
    private final HttpClient httpClient;

    /**
     * Set only after the first successful validation or a 401 rejection in ensureUsableSession. It
     * stays false after offline or non-401 failures and after a plain token refresh, so a later
     * call retries the startup check.
     */
    private volatile boolean startupValidationDone = false;

    public LicenseService(
        ObjectMapper objectMapper,
        StreamyardProperties properties,
        LicenseDeviceIdStore deviceIdStore,
        LicenseUserIdStore userIdStore,
        LicenseSessionStore sessionStore
    ) {
        this.objectMapper = objectMapper;
        this.properties = properties;
        this.deviceIdStore = deviceIdStore;
        this.userIdStore = userIdStore;
        this.sessionStore = sessionStore;
        // The connect timeout comes from the same setting that each request later uses as its
        // overall timeout.
        this.httpClient = buildHttpClient(properties.licenseRequestTimeout());
    }

    static HttpClient buildHttpClient(Duration timeout) {
        // License requests always use HTTP/1.1.
        return HttpClient.newBuilder()
            .connectTimeout(timeout)
            .version(HttpClient.Version.HTTP_1_1)
            .build();
    }

    /**
     * This may contact the license server, because ensureUsableSession can refresh or validate the
     * session before the status is built. Device data is read first so that an unauthenticated
     * reply still describes this machine.
     */
    public synchronized LicenseStatus status() {
        DeviceMetadata device = currentDeviceMetadata();
        StoredLicenseSession session = ensureUsableSession(false);
        if (session == null) {
            return unauthenticated(device);
        }
        return toStatus(session);
    }

    /**
     * This only asks the server to start sign-in and stores nothing locally. A 4xx reply becomes
     * IllegalArgumentException and other HTTP errors become IllegalStateException; network
     * failures already arrive as IllegalStateException from sendRequest.
     */
    public synchronized void requestCode(String email) {
        String normalizedEmail = normalizeEmail(email);
        try {
            this.postJson("/api/auth/request-code", new RemoteRequestCodeRequest(normalizedEmail), null);
        } catch (RemoteCallException ex) {
            throw mapRemoteException(ex);
        }
    }

    public synchronized LicenseStatus verifyCode(String email, String code) {
        String normalizedEmail = normalizeEmail(email);
        // A null code becomes empty and is rejected below, before any network call.
        String normalizedCode = Objects.toString(code, "").trim();
        if (normalizedCode.isBlank()) {
            throw new IllegalArgumentException("Missing code");
        }

        DeviceMetadata device = currentDeviceMetadata();
        RemoteSessionResponse response;
        try {
            response = this.postJson(
                "/api/auth/verify-code",
                new RemoteVerifyCodeRequest(
                    normalizedEmail,
                    normalizedCode,
                    device.deviceId(),
                    device.deviceName(),
                    device.platform(),
                    device.arch(),
                    device.osVersion(),
                    device.appVersion(),
                    device.hostName()
                ),
                RemoteSessionResponse.class
            );
        } catch (RemoteCallException ex) {
            throw mapRemoteException(ex);
        }

        // toStoredSession throws IllegalStateException if the reply has no user or an invalid user
        // id, and in that case nothing is saved.
        StoredLicenseSession stored = toStoredSession(response, device);
        // The new session is stamped as validated now, so the weekly check restarts from this
        // sign-in.
        saveValidatedSession(stored);
        return toStatus(stored);
    }

    public synchronized void logout() {
        StoredLicenseSession session = sessionStore.load();
        // Without a non-blank refresh token there is nothing to revoke remotely, so only local
        // state is cleared.
        if (session != null && session.refreshToken() != null && !session.refreshToken().isBlank()) {
            try {
                this.postJson("/api/auth/logout", new RemoteLogoutRequest(session.refreshToken()), null);
            } catch (RuntimeException ignored) {
                // Best-effort — clear locally even if the server call fails.
            }
        }
        // This runs even when the remote logout failed, so the app always ends up signed out
        // locally.
        clearSession();
    }

    /**
     * Silent background refresh every hour — keeps the access token fresh and
     * runs the startup validation if it has not happened yet.
     */
    @Scheduled(fixedDelay = 3_600_000L, initialDelay = 60_000L)
    public void backgroundRefresh() {
        synchronized (this) {
            // Passing background=true skips the weekly validation but still performs a pending
            // startup validation. The result is discarded because the stores already persist any
            // change.
            ensureUsableSession(true);
        }
    }

    /**
     * A null session never needs renewal, and a blank token or unknown expiry always does.
     * Otherwise the token is renewed when its expiry is at or before now plus the margin; at
     * 10:00, an expiry of 10:04 or 10:05 refreshes and 10:06 does not.
     */
    static boolean shouldRefresh(StoredLicenseSession session, Instant now) {
        if (session == null) {
            return false;
        }
        if (session.accessToken() == null || session.accessToken().isBlank()) {
            return true;
        }
        if (session.accessTokenExpiresAt() == null) {
            return true;
        }
        return !session.accessTokenExpiresAt().isAfter(now.plus(REFRESH_MARGIN));
    }

    /**
     * Validation is due when the session was never validated or its last validation is at least
     * seven days old. A session validated exactly seven days ago is due; one validated six days
     * and 23 hours ago is not.
     */
    static boolean remoteValidationDue(StoredLicenseSession session, Instant now) {
        if (session == null) {
            return false;
        }
        Instant last = session.lastValidatedAt();
        if (last == null) {
            return true;
        }
        return !last.isAfter(now.minus(VALIDATE_INTERVAL));
    }

    /**
     * Maps an os.name-style string to a platform token by substring checks in a fixed order: win,
     * then mac or darwin, then nux or linux, and the first match wins. Blank input gives null, and
     * any other value is returned trimmed and lowercased.
     */
    static String normalizePlatform(String raw) {
        String value = Objects.toString(raw, "").trim().toLowerCase();
        if (value.isEmpty()) {
            return null;
        }
        if (value.contains("win")) {
            return "windows";
        }
        if (value.contains("mac") || value.contains("darwin")) {
            return "darwin";
        }
        if (value.contains("nux") || value.contains("linux")) {
            return "linux";
        }
        return value;
    }

    private StoredLicenseSession ensureUsableSession(boolean background) {
        // The session is reloaded from the store on every call instead of being cached in this
        // service.
        StoredLicenseSession session = sessionStore.load();
        if (session == null) {
            // Keeps the user id store consistent when no session exists.
            userIdStore.clear();
            return null;
        }

        Instant now = Instant.now();
        // An expired refresh token cannot be renewed, so the session is dropped without contacting
        // the server. A null expiry is treated as never expiring.
        if (session.refreshTokenExpiresAt() != null && session.refreshTokenExpiresAt().isBefore(now)) {
            clearSession();
            return null;
        }

        if (shouldRefresh(session, now)) {
            try {
                // A successful refresh returns at once and skips the validation below; the refresh
                // reply already carries user and account data.
                StoredLicenseSession refreshed = refreshSession(session);
                saveValidatedSession(refreshed);
                return refreshed;
            } catch (RemoteCallException ex) {
                if (ex.statusCode == 401) {
                    // The server explicitly rejected the session → clean out.
                    clearSession();
                    return null;
                }
                // Transient (server hiccup), keep the current session usable.
                return session;
            } catch (RuntimeException ex) {
                // Offline / unreachable server → keep the current session usable.
                return session;
            }
        }

        // Token still fresh. Re-validate against the server once per app
        // startup, and then at most once per week on foreground status checks.
        // A definitive rejection (401) clears the session; anything else
        // (like offline) keeps it usable.
        boolean startupCheck = !startupValidationDone;
        // Because && binds tighter, this reads as startupCheck || (!background && due). The
        // startup check therefore runs even from the background job, while the weekly check runs
        // only on foreground calls.
        if (startupCheck || !background && remoteValidationDue(session, now)) {
            try {
                StoredLicenseSession validated = validateSession(session);
                saveValidatedSession(validated);
                startupValidationDone = true;
                return validated;
            } catch (RemoteCallException ex) {
                if (ex.statusCode == 401) {
                    clearSession();
                    startupValidationDone = true;
                    return null;
                }
            } catch (RuntimeException ex) {
                // Offline / unreachable server → keep the current session usable.
            }
        }
        // Reached when no validation was needed or when it failed for a reason other than 401; the
        // stored session is returned unchanged.
        return session;
    }

    /**
     * Fetches the current user and account with the stored access token and merges them into the
     * session. Failures propagate to ensureUsableSession, which decides whether to clear or keep
     * the session.
     */
    private StoredLicenseSession validateSession(StoredLicenseSession session) {
        RemoteMeResponse response = this.getJson(
            "/api/auth/me",
            session.accessToken(),
            RemoteMeResponse.class
        );
        return mergeValidatedSession(session, response);
    }

    private StoredLicenseSession refreshSession(StoredLicenseSession session) {
        DeviceMetadata current = currentDeviceMetadata();
        // Device data is read fresh, except the host name, which keeps the value recorded in the
        // session when one exists.
        DeviceMetadata device = new DeviceMetadata(
            current.deviceId(),
            current.deviceName(),
            current.platform(),
            current.arch(),
            current.osVersion(),
            current.appVersion(),
            session.hostName() != null ? session.hostName() : current.hostName()
        );

        RemoteSessionResponse response = this.postJson(
            "/api/auth/refresh",
            new RemoteRefreshRequest(
                session.refreshToken(),
                device.deviceId(),
                device.deviceName(),
                device.platform(),
                device.arch(),
                device.osVersion(),
                device.appVersion(),
                device.hostName()
            ),
            RemoteSessionResponse.class
        );
        // The new session carries the rotated tokens from the reply together with the device data
        // that was sent.
        return toStoredSession(response, device);
    }

    private LicenseStatus unauthenticated(DeviceMetadata device) {
        // The device fields still describe this machine, all license fields are null or false, and
        // the pricing link is included.
        return new LicenseStatus(
            false,
            null,
            null,
            device.deviceId(),
            device.deviceName(),
            device.hostName(),
            device.platform(),
            device.arch(),
            device.osVersion(),
            device.appVersion(),
            null,
            null,
            false,
            null,
            null,
            pricingUrl()
        );
    }

    private LicenseStatus toStatus(StoredLicenseSession session) {
        return new LicenseStatus(
            true,
            session.email(),
            session.userId(),
            session.deviceId(),
            session.deviceName(),
            session.hostName(),
            session.platform(),
            session.arch(),
            session.osVersion(),
            session.appVersion(),
            session.status(),
            session.plan(),
            session.paid(),
            session.trialEndsAt(),
            session.expiresAt(),
            pricingUrl()
        );
    }

    /**
     * Keeps the tokens and device fields from the stored session, replaces user and account data
     * with the server reply and stamps lastValidatedAt with now. A missing account yields null
     * fields and paid=false.
     */
    private StoredLicenseSession mergeValidatedSession(StoredLicenseSession session, RemoteMeResponse response) {
        RemoteUser user = requireRemoteUser(response.user());
        String email = normalizeEmail(user.email());
        String userId = validateRemoteUserId(user.publicId());
        RemoteAccount account = response.account();

        return new StoredLicenseSession(
            email,
            userId,
            session.accessToken(),
            session.accessTokenExpiresAt(),
            session.refreshToken(),
            session.refreshTokenExpiresAt(),
            session.deviceId(),
            session.deviceName(),
            session.platform(),
            session.arch(),
            session.osVersion(),
            session.appVersion(),
            session.hostName(),
            account == null ? null : trimToNull(account.status()),
            account == null ? null : trimToNull(account.plan()),
            account != null && account.paid(),
            account == null ? null : account.trialEndsAt(),
            account == null ? null : account.expiresAt(),
            Instant.now()
        );
    }

    /**
     * Builds a session from a sign-in or refresh reply. User and account handling matches
     * mergeValidatedSession, the tokens come from the reply, and lastValidatedAt is set to now.
     */
    private StoredLicenseSession toStoredSession(RemoteSessionResponse response, DeviceMetadata device) {
        RemoteUser user = requireRemoteUser(response.user());
        String email = normalizeEmail(user.email());
        String userId = validateRemoteUserId(user.publicId());
        RemoteAccount account = response.account();

        return new StoredLicenseSession(
            email,
            userId,
            response.accessToken(),
            response.accessTokenExpiresAt(),
            response.refreshToken(),
            response.refreshTokenExpiresAt(),
            device.deviceId(),
            device.deviceName(),
            device.platform(),
            device.arch(),
            device.osVersion(),
            device.appVersion(),
            device.hostName(),
            account == null ? null : trimToNull(account.status()),
            account == null ? null : trimToNull(account.plan()),
            account != null && account.paid(),
            account == null ? null : account.trialEndsAt(),
            account == null ? null : account.expiresAt(),
            Instant.now()
        );
    }

    private RemoteUser requireRemoteUser(RemoteUser user) {
        if (user == null) {
            throw new IllegalStateException("License server response is missing user");
        }
        return user;
    }

    /**
     * Rewraps the store's IllegalArgumentException as IllegalStateException, which keeps it apart
     * from the input errors that normalizeEmail and mapRemoteException raise.
     */
    private String validateRemoteUserId(String userId) {
        try {
            return userIdStore.validate(userId);
        } catch (IllegalArgumentException ex) {
            throw new IllegalStateException("License server returned invalid user id", ex);
        }
    }

    private void saveValidatedSession(StoredLicenseSession session) {
        // The user id is saved before the session, and clearSession removes them in the opposite
        // order.
        userIdStore.save(session.userId());
        sessionStore.save(session);
    }

    private void clearSession() {
        sessionStore.clear();
        userIdStore.clear();
    }

    private DeviceMetadata currentDeviceMetadata() {
        // The device id comes from the store, while the host and OS values are read fresh on each
        // call.
        String deviceId = deviceIdStore.getOrCreate();
        String hostName = resolveHostName();
        String deviceName = hostName != null ? hostName : "Kafka Streamyard Desktop";
        String osName = trimToNull(System.getProperty("os.name"));
        String osVersion = trimToNull(System.getProperty("os.version"));
        // Joins the OS name and version with a space and trims the result, so a missing half
        // leaves just the other and both missing gives null. For example, Linux and 6.1 give
        // "Linux 6.1".
        String combinedOsVersion = trimToNull(((osName == null ? "" : osName) + " " + (osVersion == null ? "" : osVersion)).trim());
        // The app version is the package's manifest implementation version; it is null when none
        // is recorded.
        return new DeviceMetadata(
            deviceId,
            deviceName,
            normalizePlatform(osName),
            trimToNull(System.getProperty("os.arch")),
            combinedOsVersion,
            trimToNull(LicenseService.class.getPackage().getImplementationVersion()),
            hostName
        );
    }

    private <T> T getJson(String path, String accessToken, Class<T> responseType) {
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(resolveUri(path))
            .timeout(properties.licenseRequestTimeout())
            .version(HttpClient.Version.HTTP_1_1)
            .GET();
        // The bearer header is sent only for a non-blank token; otherwise the request goes out
        // without authorization.
        if (accessToken != null && !accessToken.isBlank()) {
            requestBuilder.header("Authorization", "Bearer " + accessToken.trim());
        }
        return sendRequest(requestBuilder.build(), responseType);
    }

    private <T> T postJson(String path, Object body, Class<T> responseType) {
        String payload;
        try {
            // A null body is sent as an empty JSON object, so the server always receives valid
            // JSON.
            payload = objectMapper.writeValueAsString(body == null ? Map.of() : body);
        } catch (IOException ex) {
            throw new IllegalStateException("Failed to build license request", ex);
        }

        HttpRequest request = HttpRequest.newBuilder(resolveUri(path))
            .timeout(properties.licenseRequestTimeout())
            .version(HttpClient.Version.HTTP_1_1)
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
            .build();
        return sendRequest(request, responseType);
    }

    private <T> T sendRequest(HttpRequest request, Class<T> responseType) {
        HttpResponse<String> response;
        try {
            response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before turning the interruption into an unchecked
            // exception.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("License request interrupted", ex);
        } catch (IOException ex) {
            // Network failures become IllegalStateException rather than RemoteCallException, so
            // ensureUsableSession treats them as offline and keeps the session.
            throw new IllegalStateException("License server is not reachable", ex);
        }

        String responseBody = Objects.toString(response.body(), "");
        // Any status outside 200 to 299 is an error. The status code is kept on the exception for
        // the 401 checks and for mapping 4xx replies to input errors.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new RemoteCallException(response.statusCode(), extractErrorMessage(responseBody, response.statusCode()));
        }
        // Callers that expect no body pass null, and an empty success body also yields null.
        if (responseType == null || responseBody.isBlank()) {
            return null;
        }
        try {
            return objectMapper.readValue(responseBody, responseType);
        } catch (IOException ex) {
            throw new IllegalStateException("License server returned invalid JSON", ex);
        }
    }

    private String pricingUrl() {
        // The pricing link lives under the same base URL, so a missing base URL makes status
        // reporting fail too.
        return resolveUri("/pricing.html").toString();
    }

    private URI resolveUri(String path) {
        String baseUrl = trimToNull(properties.licenseServerBaseUrl());
        if (baseUrl == null) {
            throw new IllegalStateException("Missing license server base URL");
        }
        // Strips one trailing slash so that joining it with a path that starts with a slash gives
        // exactly one slash.
        String normalizedBase = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        return URI.create(normalizedBase + path);
    }

    private String extractErrorMessage(String rawBody, int statusCode) {
        // Used when the body is blank; for example, a 503 with no body gives "License request
        // failed (HTTP 503)".
        String fallback = "License request failed (HTTP " + statusCode + ")";
        if (rawBody == null || rawBody.isBlank()) {
            return fallback;
        }
        try {
            JsonNode root = objectMapper.readTree(rawBody);
            if (root != null && root.isObject()) {
                // The first non-blank text value among detail, message and error wins; for
                // example, {"message":"Invalid code"} yields "Invalid code". Non-text values such
                // as objects are skipped.
                for (String key : new String[] { "detail", "message", "error" }) {
                    JsonNode node = root.get(key);
                    if (node != null && node.isTextual()) {
                        String value = trimToNull(node.asText());
                        if (value != null) {
                            return value;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            // Fall back to the raw body.
        }
        // A body that is not JSON, or JSON without a usable key, is returned trimmed as the
        // message.
        return trimToNull(rawBody) != null ? trimToNull(rawBody) : fallback;
    }

    private static String normalizeEmail(String email) {
        String normalized = trimToNull(email);
        // Only a non-blank value that contains @ passes; the result is trimmed and lowercased.
        if (normalized == null || !normalized.contains("@")) {
            throw new IllegalArgumentException("Please enter a valid email address");
        }
        return normalized.toLowerCase();
    }

    private RuntimeException mapRemoteException(RemoteCallException ex) {
        // A 4xx reply becomes IllegalArgumentException carrying only the server message. Any other
        // status becomes IllegalStateException, which keeps the original exception as its cause.
        if (ex.statusCode >= 400 && ex.statusCode < 500) {
            return new IllegalArgumentException(ex.getMessage());
        }
        return new IllegalStateException(ex.getMessage(), ex);
    }

    private static String trimToNull(String value) {
        String trimmed = Objects.toString(value, "").trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Tries the resolved local host name first, then the COMPUTERNAME and HOSTNAME environment
     * variables. It returns null if none of them gives a non-blank value.
     */
    private static String resolveHostName() {
        try {
            String host = trimToNull(InetAddress.getLocalHost().getHostName());
            if (host != null) {
                return host;
            }
        } catch (Exception ignored) {
            // fall through to env vars
        }

        String computerName = trimToNull(System.getenv("COMPUTERNAME"));
        if (computerName != null) {
            return computerName;
        }
        return trimToNull(System.getenv("HOSTNAME"));
    }

    /**
     * Status returned to clients: authenticated is false only when no usable session exists, and
     * pricingUrl is always filled in.
     */
    public record LicenseStatus(
        boolean authenticated,
        String email,
        String userId,
        String deviceId,
        String deviceName,
        String hostName,
        String platform,
        String arch,
        String osVersion,
        String appVersion,
        String status,
        String plan,
        boolean paid,
        Instant trialEndsAt,
        Instant expiresAt,
        String pricingUrl
    ) {
    }

    /**
     * A snapshot of this machine's identity that is sent with sign-in and refresh and copied into
     * the stored session.
     */
    private record DeviceMetadata(
        String deviceId,
        String deviceName,
        String platform,
        String arch,
        String osVersion,
        String appVersion,
        String hostName
    ) {
    }

    private record RemoteRequestCodeRequest(String email) {
    }

    /**
     * JSON body for verify-code. The annotations give snake_case names to the multiword fields,
     * while single-word fields keep their names.
     */
    private record RemoteVerifyCodeRequest(
        String email,
        String code,
        @JsonProperty("device_id") String deviceId,
        @JsonProperty("device_name") String deviceName,
        String platform,
        String arch,
        @JsonProperty("os_version") String osVersion,
        @JsonProperty("app_version") String appVersion,
        @JsonProperty("host_name") String hostName
    ) {
    }

    private record RemoteRefreshRequest(
        @JsonProperty("refresh_token") String refreshToken,
        @JsonProperty("device_id") String deviceId,
        @JsonProperty("device_name") String deviceName,
        String platform,
        String arch,
        @JsonProperty("os_version") String osVersion,
        @JsonProperty("app_version") String appVersion,
        @JsonProperty("host_name") String hostName
    ) {
    }

    private record RemoteLogoutRequest(@JsonProperty("refresh_token") String refreshToken) {
    }

    /**
     * Reply from verify-code and refresh. Both expiry instants map from snake_case fields and may
     * be null, which shouldRefresh and ensureUsableSession handle.
     */
    private record RemoteSessionResponse(
        @JsonProperty("access_token") String accessToken,
        @JsonProperty("access_token_expires_at") Instant accessTokenExpiresAt,
        @JsonProperty("refresh_token") String refreshToken,
        @JsonProperty("refresh_token_expires_at") Instant refreshTokenExpiresAt,
        RemoteUser user,
        RemoteAccount account
    ) {
    }

    private record RemoteMeResponse(RemoteUser user, RemoteAccount account) {
    }

    private record RemoteUser(
        @JsonProperty("public_id") String publicId,
        String email
    ) {
    }

    /**
     * A missing paid field deserializes as false because it is a primitive.
     */
    private record RemoteAccount(
        String status,
        String plan,
        boolean paid,
        @JsonProperty("trial_ends_at") Instant trialEndsAt,
        @JsonProperty("expires_at") Instant expiresAt
    ) {
    }

    /**
     * Carries the HTTP status of a non-2xx reply so callers can tell a 401 or another 4xx from
     * other failures. Every caller in this service catches or maps it, so it never leaves the
     * service as is.
     */
    private static final class RemoteCallException extends RuntimeException {
        private final int statusCode;

        private RemoteCallException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }
    }
}
