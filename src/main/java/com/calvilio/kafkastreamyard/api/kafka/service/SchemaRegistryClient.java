/*
 * Wraps a Confluent-style Schema Registry REST API for one connection at a time. Public methods
 * trim and check their arguments, then build a path from URL-encoded segments. Every request goes
 * through requestJson, which resolves the base URL with effectiveBaseUrl, adds Basic auth when
 * credentials are set, sends the request on the shared HTTP/1.1 client and parses the JSON reply.
 * Any non-2xx reply becomes a SchemaRegistryHttpException that carries the status and body, so
 * callers can react to specific codes. fetchSchema picks one of three lookups, and each returns a
 * SchemaItem whose type defaults to AVRO.
 */
package com.calvilio.kafkastreamyard.api.kafka.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvilio.kafkastreamyard.api.kafka.dto.ConnectionDetails;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
public class SchemaRegistryClient {
    /**
     * id is the registry's schema id, which the fetchers require to be positive; schema is the raw
     * schema text and schemaType is the registry's type name.
     */
    public record SchemaItem(int id, String schema, String schemaType) {
    }

    /**
     * Because this extends IllegalStateException, callers that catch IllegalStateException also
     * catch HTTP failures. The message holds the request path but not the full URL.
     */
    public static class SchemaRegistryHttpException extends IllegalStateException {
        private final int status;
        private final String responseBody;

        public SchemaRegistryHttpException(int status, String path, String responseBody) {
            super("Schema Registry returned status " + status + " for " + path + ": " + Objects.toString(responseBody, ""));
            this.status = status;
            // A null body is stored as an empty string, so responseBody() never returns null.
            this.responseBody = Objects.toString(responseBody, "");
        }

        public int status() {
            return status;
        }

        public String responseBody() {
            return responseBody;
        }
    }

    private final ObjectMapper objectMapper;
    /**
     * The client is built once and reused for every request. Each request also pins HTTP/1.1 on
     * its own.
     */
    private final HttpClient httpClient;

    public SchemaRegistryClient(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
        this.httpClient = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .build();
    }

    /**
     * A null connection or a blank schemaUrl yields "", which requestJson rejects. For Apicurio, a
     * base with trailing slashes is first stripped and then given /apis/ccompat/v7, while a base
     * already ending in /apis/ccompat/v6 is left as is.
     */
    static String effectiveBaseUrl(ConnectionDetails connection) {
        String base = normalizeBaseUrl(Objects.toString(connection == null ? null : connection.schemaUrl(), ""));
        if (base.isEmpty()) {
            return "";
        }
        // The type is compared after trimming and lowercasing, so " Apicurio " matches. Any other
        // value, including null, leaves the base unchanged.
        String type = Objects.toString(connection == null ? null : connection.schemaRegistryType(), "").trim().toLowerCase();
        if (type.equals("apicurio")) {
            // Apicurio exposes a Confluent-compatible API at /apis/ccompat/v{n}; append v7 when no version is given.
            if (!base.matches(".*/apis/ccompat/v\\d+\\z")) {
                base = base + "/apis/ccompat/v7";
            }
        }
        return base;
    }

    /**
     * The input is checked in a fixed order: a blank value throws, "latest" in any case reads the
     * topic's key or value subject, a digits-only value is a schema id, and anything else is a
     * subject name. For example, "42" requests /schemas/ids/42. Because of this order, a subject
     * named "latest" or one made only of digits cannot be reached through the subject-name path.
     */
    public SchemaItem fetchSchema(ConnectionDetails connection, String topic, boolean isValue, String schemaIdOrSubjectOrLatest) {
        String raw = Objects.toString(schemaIdOrSubjectOrLatest, "").trim();
        if (raw.isEmpty()) {
            throw new IllegalArgumentException("Missing schema id/subject");
        }

        if (raw.equalsIgnoreCase("latest")) {
            return fetchLatestByTopicSubject(connection, topic, isValue);
        }

        // Digit strings too large for an int are still sent to the registry unchanged as the id
        // segment.
        if (raw.matches("\\d+")) {
            return fetchById(connection, raw);
        }

        // Treat any non-numeric input as a Schema Registry subject name (e.g. value/key subjects).
        return fetchLatestBySubjectName(connection, raw);
    }

    /**
     * A reply that is not an array, or an empty reply that parsed to null, gives an empty list
     * instead of an error. HTTP failures still throw.
     */
    public List<String> listSubjects(ConnectionDetails connection) {
        JsonNode json = get(connection, "/subjects");
        if (json == null || !json.isArray()) {
            return List.of();
        }
        return objectMapper.convertValue(json, objectMapper.getTypeFactory().constructCollectionType(List.class, String.class));
    }

    public List<Integer> listVersions(ConnectionDetails connection, String subject) {
        String s = Objects.toString(subject, "").trim();
        if (s.isEmpty()) {
            throw new IllegalArgumentException("Missing required field: subject");
        }
        // Encoding the subject keeps characters such as "/" or spaces inside a single path
        // segment.
        JsonNode json = get(connection, "/subjects/" + encodeSegment(s) + "/versions");
        if (json == null || !json.isArray()) {
            return List.of();
        }
        return objectMapper.convertValue(json, objectMapper.getTypeFactory().constructCollectionType(List.class, Integer.class));
    }

    /**
     * Proxy helpers for schema registry management operations.
     *
     * Notes:
     * - Uses the registry "effective base URL" (see effectiveBaseUrl) so callers can point at Apicurio ccompat.
     */
    public JsonNode registerSchema(ConnectionDetails connection, String subject, JsonNode request) {
        String s = Objects.toString(subject, "").trim();
        if (s.isEmpty()) {
            throw new IllegalArgumentException("Missing required field: subject");
        }
        if (request == null || request.isNull()) {
            throw new IllegalArgumentException("Missing request body");
        }
        // Map.of() means no query string is added. The body is sent as its JSON text, and the
        // registry's reply is returned unparsed beyond JSON.
        return requestJson(connection, "POST", "/subjects/" + encodeSegment(s) + "/versions", request, Map.of());
    }

    public JsonNode checkCompatibility(ConnectionDetails connection, String subject, String version, JsonNode request) {
        String s = Objects.toString(subject, "").trim();
        if (s.isEmpty()) {
            throw new IllegalArgumentException("Missing required field: subject");
        }
        String v = Objects.toString(version, "").trim();
        if (v.isEmpty()) {
            throw new IllegalArgumentException("Missing required field: version");
        }
        if (request == null || request.isNull()) {
            throw new IllegalArgumentException("Missing request body");
        }
        // The version is encoded as its own segment, so either a number or a keyword like "latest"
        // passes through.
        return requestJson(connection, "POST", "/compatibility/subjects/" + encodeSegment(s) + "/versions/" + encodeSegment(v), request, Map.of());
    }

    public JsonNode getConfig(ConnectionDetails connection) {
        return requestJson(connection, "GET", "/config", null, Map.of());
    }

    public JsonNode getSubjectConfig(ConnectionDetails connection, String subject) {
        String s = Objects.toString(subject, "").trim();
        if (s.isEmpty()) {
            throw new IllegalArgumentException("Missing required field: subject");
        }
        try {
            return requestJson(connection, "GET", "/config/" + encodeSegment(s), null, Map.of());
        } catch (SchemaRegistryHttpException e) {
            // A 404 means the subject has no config of its own; treat it as "no override".
            if (e.status() == 404) {
                // requestJson also returns null for a 204 or a blank reply, so callers see null in
                // both that case and the no-override case.
                return null;
            }
            throw e;
        }
    }

    public JsonNode updateConfig(ConnectionDetails connection, JsonNode request) {
        if (request == null || request.isNull()) {
            throw new IllegalArgumentException("Missing request body");
        }
        // The request body is sent unchanged as the new global configuration.
        return requestJson(connection, "PUT", "/config", request, Map.of());
    }

    public JsonNode updateSubjectConfig(ConnectionDetails connection, String subject, JsonNode request) {
        String s = Objects.toString(subject, "").trim();
        if (s.isEmpty()) {
            throw new IllegalArgumentException("Missing required field: subject");
        }
        if (request == null || request.isNull()) {
            throw new IllegalArgumentException("Missing request body");
        }
        return requestJson(connection, "PUT", "/config/" + encodeSegment(s), request, Map.of());
    }

    public JsonNode fetchSubjectVersion(ConnectionDetails connection, String subject, String version) {
        String s = Objects.toString(subject, "").trim();
        if (s.isEmpty()) {
            throw new IllegalArgumentException("Missing required field: subject");
        }
        String v = Objects.toString(version, "").trim();
        if (v.isEmpty()) {
            throw new IllegalArgumentException("Missing required field: version");
        }
        // The raw version JSON is returned, and it may be null when the registry replies with no
        // body.
        return get(connection, "/subjects/" + encodeSegment(s) + "/versions/" + encodeSegment(v));
    }

    private SchemaItem fetchLatestByTopicSubject(ConnectionDetails connection, String topic, boolean isValue) {
        String keyOrValue = isValue ? "value" : "key";
        // The topic goes into the path as is, so it must already be a valid path segment. The
        // subject name is "<topic>-key" or "<topic>-value".
        String path = "/subjects/" + topic + "-" + keyOrValue + "/versions/latest";
        JsonNode json = get(connection, path);

        // A missing id reads as -1, so the validity check below rejects it.
        int id = json.path("id").asInt(-1);
        String schema = json.path("schema").asText(null);
        String schemaType = json.path("schemaType").asText(null);
        // Registries omit schemaType for Avro schemas, so a missing or blank type is taken as
        // AVRO.
        if (schemaType == null || schemaType.isBlank()) {
            schemaType = "AVRO";
        }

        // Both a positive id and non-blank schema text are required before a SchemaItem is built.
        if (id <= 0 || schema == null || schema.isBlank()) {
            throw new IllegalStateException("Schema Registry returned invalid schema for subject " + topic + "-" + keyOrValue);
        }

        return new SchemaItem(id, schema, schemaType);
    }

    private SchemaItem fetchLatestBySubjectName(ConnectionDetails connection, String subject) {
        String s = Objects.toString(subject, "").trim();
        if (s.isEmpty()) {
            throw new IllegalArgumentException("Missing required field: subject");
        }
        String path = "/subjects/" + encodeSegment(s) + "/versions/latest";
        JsonNode json = get(connection, path);

        int id = json.path("id").asInt(-1);
        String schema = json.path("schema").asText(null);
        String schemaType = json.path("schemaType").asText(null);
        if (schemaType == null || schemaType.isBlank()) {
            schemaType = "AVRO";
        }

        if (id <= 0 || schema == null || schema.isBlank()) {
            throw new IllegalStateException("Schema Registry returned invalid schema for subject " + s);
        }

        return new SchemaItem(id, schema, schemaType);
    }

    private SchemaItem fetchById(ConnectionDetails connection, String schemaId) {
        String path = "/schemas/ids/" + schemaId;
        JsonNode json = get(connection, path);

        // The by-id reply may not contain an id field, so the requested id is used instead. A
        // request for "17" that gets back only {"schema":...} yields id 17. A digit string too
        // large for an int fails to parse, leaves the id at -1, and is rejected below.
        int id = json.path("id").asInt(-1);
        if (id <= 0) {
            try {
                id = Integer.parseInt(schemaId);
            } catch (Exception ignored) {
                id = -1;
            }
        }

        String schema = json.path("schema").asText(null);
        String schemaType = json.path("schemaType").asText(null);
        if (schemaType == null || schemaType.isBlank()) {
            schemaType = "AVRO";
        }

        if (id <= 0 || schema == null || schema.isBlank()) {
            throw new IllegalStateException("Schema Registry returned invalid schema for id " + schemaId);
        }

        return new SchemaItem(id, schema, schemaType);
    }

    private JsonNode get(ConnectionDetails connection, String path) {
        return requestJson(connection, "GET", path, null, Map.of());
    }

    /**
     * Callers here always pass Map.of() as queryParams, so the query string is empty in practice.
     * Returns null for a 204 or a blank body, and otherwise the parsed JSON tree.
     */
    private JsonNode requestJson(ConnectionDetails connection, String method, String path, JsonNode body, Map<String, List<String>> queryParams) {
        String baseUrl = effectiveBaseUrl(connection);
        if (baseUrl.isEmpty()) {
            throw new IllegalArgumentException("Schema Registry URL is not configured for this connection");
        }

        String cleanPath = normalizePath(path);
        // The final URL is the normalised base plus the path plus any query string. A malformed
        // result makes URI.create throw IllegalArgumentException before anything is sent.
        String url = baseUrl + cleanPath + toQueryString(queryParams);

        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .uri(URI.create(url))
                .setHeader("Accept", "application/vnd.schemaregistry.v1+json, application/json")
                .setHeader("Content-Type", "application/vnd.schemaregistry.v1+json");

        setBasicAuthIfConfigured(connection, builder);

        HttpRequest req;
        // GET and DELETE always go without a body. Other methods send the body's JSON text, or an
        // empty string when the body is null.
        if (Objects.equals(method, "GET") || Objects.equals(method, "DELETE")) {
            req = builder.method(method, HttpRequest.BodyPublishers.noBody()).build();
        } else {
            String bodyText = body == null ? "" : body.toString();
            req = builder.method(method, HttpRequest.BodyPublishers.ofString(bodyText)).build();
        }

        HttpResponse<String> resp;
        try {
            // Any failure to send, such as an I/O error or an interrupt, is wrapped in
            // IllegalStateException with the method and full URL.
            resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            String details = e.getClass().getSimpleName() + ": " + Objects.toString(e.getMessage(), "");
            throw new IllegalStateException("Failed to call Schema Registry (" + method + " " + url + ") - " + details, e);
        }

        // The status is checked first, so a 204 passes this check and then returns null below.
        if (resp.statusCode() < 200 || resp.statusCode() >= 300) {
            throw new SchemaRegistryHttpException(resp.statusCode(), cleanPath, resp.body());
        }

        if (resp.statusCode() == 204) {
            return null;
        }

        String text = Objects.toString(resp.body(), "");
        if (text.isBlank()) {
            return null;
        }
        try {
            return objectMapper.readTree(text);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to parse Schema Registry response", e);
        }
    }

    private static void setBasicAuthIfConfigured(ConnectionDetails connection, HttpRequest.Builder builder) {
        // The connection is dereferenced here without a null check. This is reached only after
        // effectiveBaseUrl returned a non-empty base, which already requires a non-null
        // connection.
        String apiKey = Objects.toString(connection.schemaApiKey(), "").trim();
        String apiSecret = Objects.toString(connection.schemaApiSecret(), "").trim();
        if (apiKey.isEmpty() && apiSecret.isEmpty()) {
            return;
        }
        // If only one of the key or secret is set, the header is still sent with the other part
        // empty. A key "k" with no secret encodes "k:".
        String token = Base64.getEncoder().encodeToString((apiKey + ":" + apiSecret).getBytes(StandardCharsets.UTF_8));
        builder.setHeader("Authorization", "Basic " + token);
    }

    private static String normalizeBaseUrl(String url) {
        String base = Objects.toString(url, "").trim();
        if (base.isEmpty()) {
            return "";
        }
        // All trailing slashes are removed, so a base ending in "///" loses all three before a
        // path is appended.
        return base.replaceAll("/+\\z", "");
    }

    /**
     * A leading slash is added when it is missing, so both "subjects" and "/subjects" become
     * "/subjects".
     */
    private static String normalizePath(String path) {
        String p = Objects.toString(path, "").trim();
        if (p.isEmpty()) {
            return "";
        }
        if (!p.startsWith("/")) {
            p = "/" + p;
        }
        return p;
    }

    /**
     * Blank keys are skipped, a null value list adds nothing, and null values become empty
     * strings. Each value adds its own pair, so {"a":["1","2"]} gives "?a=1&a=2".
     */
    private static String toQueryString(Map<String, List<String>> queryParams) {
        if (queryParams == null || queryParams.isEmpty()) {
            return "";
        }

        StringBuilder out = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, List<String>> e : queryParams.entrySet()) {
            String key = Objects.toString(e.getKey(), "").trim();
            if (key.isEmpty()) {
                continue;
            }
            for (String rawVal : e.getValue() == null ? List.<String>of() : e.getValue()) {
                String val = Objects.toString(rawVal, "");
                out.append(first ? "?" : "&");
                first = false;
                out.append(encodeSegment(key));
                out.append("=");
                out.append(encodeSegment(val));
            }
        }
        return out.toString();
    }

    private static String encodeSegment(String value) {
        // URLEncoder uses form encoding and turns spaces into "+". A literal "+" in the input is
        // already encoded as %2B, so this replace only affects spaces, turning "my subject" into
        // "my%20subject" for use in a path.
        return URLEncoder.encode(Objects.toString(value, ""), StandardCharsets.UTF_8).replace("+", "%20");
    }
}
