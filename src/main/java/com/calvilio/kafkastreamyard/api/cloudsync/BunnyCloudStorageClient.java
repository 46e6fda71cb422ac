/*
 * Lists, downloads and uploads JSON objects in a Bunny storage zone over java.net.http. Each
 * public method first builds a path from zonePath plus folderPath or objectPath, which validate
 * and percent-encode every segment. It then passes a request builder to send, which adds the key
 * header and enforces a 2xx status. Failures raised inside each try are rewrapped by
 * storageFailure with the operation name. The client keeps no state of its own beyond its three
 * collaborators.
 */
package com.calvilio.kafkastreamyard.api.cloudsync;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * HTTP client for Bunny Edge Storage. Every request goes to {storageBaseUrl}/{storageZone}/...
 * with the AccessKey header, and the properties are read on every call so a new configuration
 * applies at once. Transport failures, non-2xx answers and unreadable listings surface as
 * IOException with the original cause kept.
 */
public final class BunnyCloudStorageClient implements CloudStorageClient {

    private final HttpClient httpClient;
    private final ObjectMapper objectMapper;
    private final CloudSyncProperties properties;

    /**
     * Null collaborators fail here at construction rather than on the first request.
     */
    public BunnyCloudStorageClient(HttpClient httpClient, ObjectMapper objectMapper, CloudSyncProperties properties) {
        this.httpClient = Objects.requireNonNull(httpClient, "httpClient");
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper");
        this.properties = Objects.requireNonNull(properties, "properties");
    }

    @Override
    public List<RemoteObject> list(String folder) throws IOException, InterruptedException {
        // A missing storage zone or an invalid folder throws before the try, so it is not wrapped
        // as IOException.
        String path = zonePath() + folderPath(folder);
        try {
            // The trailing slash in folderPath makes Bunny answer with the folder's listing rather
            // than a file.
            HttpResponse<byte[]> response = send(HttpRequest.newBuilder(uri(path)).GET());
            // An empty body makes readTree return null or a missing node, neither of which is an
            // array, so it fails as an unreadable listing.
            JsonNode entries = objectMapper.readTree(response.body());
            if (entries == null || !entries.isArray()) {
                throw new IOException("listing is not a JSON array");
            }
            List<RemoteObject> objects = new ArrayList<>();
            for (JsonNode entry : entries) {
                // Entries without an ObjectName, or with a blank one, are skipped rather than
                // failing the whole listing.
                String name = clean(entry.path("ObjectName").asText(""));
                if (name.isEmpty()) {
                    continue;
                }
                boolean directory = entry.path("IsDirectory").asBoolean(false);
                // Directories carry no checksum, and a file whose Checksum is absent or malformed
                // gets null as well.
                objects.add(new RemoteObject(name, directory ? null : checksum(entry.path("Checksum")), directory));
            }
            // Returns an unmodifiable copy of the collected entries.
            return List.copyOf(objects);
        } catch (IOException | RuntimeException error) {
            // A missing base URL or AccessKey (IllegalStateException) or a malformed address
            // (IllegalArgumentException) is raised inside the try, so unlike a missing zone it is
            // wrapped here as IOException.
            throw storageFailure("list", error);
        }
    }

    @Override
    public byte[] get(String folder, String fileName) throws IOException, InterruptedException {
        String path = zonePath() + objectPath(folder, fileName);
        try {
            // A missing object is a 404, which fails like any other non-2xx answer.
            return send(HttpRequest.newBuilder(uri(path)).GET()).body();
        } catch (IOException | RuntimeException error) {
            throw storageFailure("download", error);
        }
    }

    @Override
    public void put(String folder, String fileName, byte[] json) throws IOException, InterruptedException {
        // Checked outside the try, so a null body fails with an unwrapped NullPointerException
        // before any path is built.
        Objects.requireNonNull(json, "json");
        String path = zonePath() + objectPath(folder, fileName);
        try {
            // The response body is discarded, and only the status decides success.
            send(HttpRequest.newBuilder(uri(path))
                .header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofByteArray(json)));
        } catch (IOException | RuntimeException error) {
            throw storageFailure("upload", error);
        }
    }

    /**
     * Adds the AccessKey header and throws for any status outside 2xx. InterruptedException is
     * passed on unchanged.
     */
    private HttpResponse<byte[]> send(HttpRequest.Builder builder) throws IOException, InterruptedException {
        HttpRequest request = builder
            .header("AccessKey", required(properties.getAccessKey(), "Bunny storage AccessKey"))
            .build();
        HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
        // E.g. a 404 gives IOException("HTTP 404"), which the calling method then wraps with its
        // operation name.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IOException("HTTP " + response.statusCode());
        }
        return response;
    }

    /**
     * Trailing slashes of the base URL are trimmed, so https://storage.bunnycdn.com/ and
     * https://storage.bunnycdn.com give the same address. Malformed input makes URI.create throw
     * IllegalArgumentException.
     */
    private URI uri(String path) {
        String base = required(properties.getStorageBaseUrl(), "Bunny storage endpoint");
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return URI.create(base + path);
    }

    /**
     * For example, zone my-zone gives /my-zone/.
     */
    private String zonePath() {
        // The zone is encoded as one segment, so a zone name containing a slash becomes %2F rather
        // than a nested path.
        return "/" + encode(required(properties.getStorageZone(), "Bunny storage zone")) + "/";
    }

    /**
     * For example, folder a\b and file x.json give a/b/x.json.
     */
    static String objectPath(String folder, String fileName) {
        // The folder is validated first, so a bad folder is reported before a bad file name.
        String prefix = folderPath(folder);
        String name = required(fileName, "Bunny storage file name");
        // A file name containing / or \ is rejected, rather than split into folders as folderPath
        // does.
        validateSegment(name, "file name");
        return prefix + encode(name);
    }

    /**
     * Backslashes become slashes, repeated slashes collapse and blank segments are dropped, so "
     * a\b//c/ " gives a/b/c/. Empty input gives an empty path, which is the zone root. A . or ..
     * segment throws. Each segment is percent-encoded.
     */
    static String folderPath(String folder) {
        // clean trims the whole string and turns null into empty, so a null folder is the zone
        // root.
        String normalized = clean(folder).replace('\\', '/');
        if (normalized.isEmpty()) {
            return "";
        }
        StringBuilder path = new StringBuilder();
        // Splitting on /+ merges runs of slashes; a leading slash yields an empty first segment,
        // which is skipped below.
        for (String raw : normalized.split("/+")) {
            // Trimming each segment makes "a/ b " the same folder as "a/b".
            String segment = raw.trim();
            if (segment.isEmpty()) {
                continue;
            }
            validateSegment(segment, "folder");
            path.append(encode(segment)).append('/');
        }
        return path.toString();
    }

    /**
     * Bunny reports the SHA-256 in upper case. Returns it lowercased, or null when it is not
     * exactly 64 hex digits.
     */
    private static String checksum(JsonNode value) {
        String normalized = value.isTextual() ? clean(value.textValue()).toLowerCase(Locale.ROOT) : "";
        // A numeric or null JSON value is not textual and also yields null.
        return normalized.matches("[0-9a-f]{64}") ? normalized : null;
    }

    private static void validateSegment(String value, String label) {
        // The slash and backslash checks can only reject file names, because folderPath has
        // already split on both.
        if (value.isEmpty()
            || value.equals(".")
            || value.equals("..")
            || value.indexOf('/') >= 0
            || value.indexOf('\\') >= 0) {
            throw new IllegalArgumentException("Invalid Bunny storage " + label);
        }
    }

    /**
     * URLEncoder writes a space as +, which a path would keep literally, so it is turned into
     * %20.
     */
    private static String encode(String segment) {
        // Other reserved characters such as / ? # are percent-encoded too, so each segment stays a
        // single path element.
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Uses the exception's simple class name when the message is null or blank. The cause is kept
     * so connectivity failures can still be recognised.
     */
    private static IOException storageFailure(String operation, Exception error) {
        // E.g. list failing with IOException("HTTP 500") gives "Bunny storage list failed: HTTP
        // 500".
        String message = error.getMessage();
        if (message == null || message.isBlank()) {
            message = error.getClass().getSimpleName();
        }
        return new IOException("Bunny storage " + operation + " failed: " + message, error);
    }

    private static String required(String value, String label) {
        // Configured values are trimmed, so surrounding whitespace is ignored and an all-blank
        // value counts as not configured.
        String clean = clean(value);
        if (clean.isEmpty()) {
            throw new IllegalStateException(label + " is not configured");
        }
        return clean;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
