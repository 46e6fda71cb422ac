/*
 * Sends JSON requests to a Kafka Connect REST endpoint over HTTP/1.1. The verb helpers all
 * delegate to requestJson. It builds the URL from the connection's base URL, a normalized path and
 * an encoded query string, and adds Basic auth when credentials are present. It sends
 * synchronously through one shared HttpClient and returns parsed JSON, or null for 204 and blank
 * bodies. Transport errors, non-2xx statuses and unparsable bodies become IllegalStateException.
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
public class KafkaConnectClient {
    private final ObjectMapper objectMapper;
    private final HttpClient httpClient;

    public KafkaConnectClient(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
        // Built once and reused by every call; HTTP/1.1 is also pinned on each request.
        this.httpClient = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .build();
    }

    public JsonNode get(ConnectionDetails connection, String path, Map<String, List<String>> queryParams) {
        return requestJson(connection, "GET", path, null, queryParams);
    }

    public JsonNode delete(ConnectionDetails connection, String path, Map<String, List<String>> queryParams) {
        return requestJson(connection, "DELETE", path, null, queryParams);
    }

    public JsonNode post(ConnectionDetails connection, String path, JsonNode body, Map<String, List<String>> queryParams) {
        return requestJson(connection, "POST", path, body, queryParams);
    }

    public JsonNode put(ConnectionDetails connection, String path, JsonNode body, Map<String, List<String>> queryParams) {
        return requestJson(connection, "PUT", path, body, queryParams);
    }

    public JsonNode patch(ConnectionDetails connection, String path, JsonNode body, Map<String, List<String>> queryParams) {
        return requestJson(connection, "PATCH", path, body, queryParams);
    }

    public JsonNode requestJson(
        ConnectionDetails connection,
        String method,
        String path,
        JsonNode body,
        Map<String, List<String>> queryParams
    ) {
        // A null or blank URL fails with IllegalArgumentException before any network activity.
        String baseUrl = normalizeBaseUrl(Objects.toString(connection.kafkaConnectUrl(), ""));
        if (baseUrl.isEmpty()) {
            throw new IllegalArgumentException("Kafka Connect URL is not configured for this connection");
        }

        String cleanPath = normalizePath(path);
        String url = baseUrl + cleanPath + toQueryString(queryParams);

        HttpRequest.Builder builder = HttpRequest.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .uri(URI.create(url))
            .setHeader("Accept", "application/json")
            .setHeader("Content-Type", "application/json");

        setBasicAuthIfConfigured(connection, builder);

        String bodyText = body == null ? null : body.toString();
        HttpRequest req;
        // The method is compared exactly, so only "GET" and "DELETE" send no body even when one is
        // given. Other methods send the body's JSON text, or an empty string when body is null.
        if (Objects.equals(method, "GET") || Objects.equals(method, "DELETE")) {
            req = builder.method(method, HttpRequest.BodyPublishers.noBody()).build();
        } else {
            req = builder.method(method, HttpRequest.BodyPublishers.ofString(bodyText == null ? "" : bodyText)).build();
        }

        HttpResponse<String> resp;
        try {
            resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            String details = e.getClass().getSimpleName() + ": " + Objects.toString(e.getMessage(), "");
            throw new IllegalStateException(
                "Failed to call Kafka Connect (" + method + " " + url + ") - " + details,
                e
            );
        }

        // Any status outside 200-299 fails, and the response body text goes into the message for
        // diagnosis.
        if (resp.statusCode() < 200 || resp.statusCode() >= 300) {
            String msg = Objects.toString(resp.body(), "");
            throw new IllegalStateException(
                "Kafka Connect returned status " + resp.statusCode() + " for " + cleanPath + ": " + msg
            );
        }

        // Callers must handle null both for 204 and for a 2xx response with a blank body.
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
            throw new IllegalStateException("Failed to parse Kafka Connect response", e);
        }
    }

    /**
     * Percent encoding: null becomes "", and "my connector" becomes "my%20connector".
     */
    public static String encodeSegment(String value) {
        // URLEncoder produces form encoding, where a space becomes "+". A literal "+" is already
        // encoded as %2B, so this replace only turns spaces into %20 for path and query use.
        return URLEncoder.encode(Objects.toString(value, ""), StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Both values are trimmed, and the header is added when either one is non-empty; key "k" with
     * an empty secret still sends Basic over "k:".
     */
    private static void setBasicAuthIfConfigured(ConnectionDetails connection, HttpRequest.Builder builder) {
        String apiKey = Objects.toString(connection.kafkaConnectApiKey(), "").trim();
        String apiSecret = Objects.toString(connection.kafkaConnectApiSecret(), "").trim();
        if (apiKey.isEmpty() && apiSecret.isEmpty()) {
            return;
        }

        String token = Base64.getEncoder().encodeToString(
            (apiKey + ":" + apiSecret).getBytes(StandardCharsets.UTF_8)
        );
        builder.setHeader("Authorization", "Basic " + token);
    }

    private static String normalizeBaseUrl(String url) {
        String base = Objects.toString(url, "").trim();
        if (base.isEmpty()) return "";
        return base.replaceAll("/+\\z", "");
    }

    private static String normalizePath(String path) {
        String p = Objects.toString(path, "").trim();
        if (p.isEmpty()) return "";
        // "connectors" becomes "/connectors"; an empty path sends the request to the base URL
        // itself.
        if (!p.startsWith("/")) p = "/" + p;
        return p;
    }

    /**
     * Keys are trimmed, and blank keys are dropped. Each list value becomes its own key=value
     * pair, in map iteration order, and a null value is sent as empty. A key with a null or empty
     * list adds nothing. Example: {status:[a, null]} gives "?status=a&status=", and if every entry
     * is dropped the result is "" with no "?".
     */
    private static String toQueryString(Map<String, List<String>> queryParams) {
        if (queryParams == null || queryParams.isEmpty()) return "";

        StringBuilder out = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, List<String>> e : queryParams.entrySet()) {
            String key = Objects.toString(e.getKey(), "").trim();
            if (key.isEmpty()) continue;
            for (String rawVal : (e.getValue() == null ? List.<String>of() : e.getValue())) {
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
}
