/*
 * Sends requests to a ksqlDB server's REST API over HTTP/1.1 and returns the parsed JSON reply.
 * Both public calls go through requestJson. It builds the URL from the connection's base URL,
 * checks the scheme, adds the ksqlDB media-type headers and optional Basic credentials, then sends
 * the request synchronously. Bad configuration fails with IllegalArgumentException before any
 * request is sent, while transport errors, non-2xx statuses and unparsable bodies fail with
 * IllegalStateException.
 */
package com.calvilio.kafkastreamyard.api.kafka.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calvilio.kafkastreamyard.api.kafka.dto.ConnectionDetails;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class KsqlDbClient {
  private final ObjectMapper objectMapper;
  private final HttpClient httpClient;

  @Autowired
  public KsqlDbClient(ObjectMapper objectMapper) {
    this(objectMapper, HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build());
  }

  /**
   * Package-private, so callers in this package can supply their own HttpClient instead of the
   * default HTTP/1.1 one.
   */
  KsqlDbClient(ObjectMapper objectMapper, HttpClient httpClient) {
    this.objectMapper = objectMapper;
    this.httpClient = httpClient;
  }

  public JsonNode info(ConnectionDetails connection) {
    return requestJson(connection, "GET", "/info", null);
  }

  public JsonNode execute(ConnectionDetails connection, String sql, Map<String, Object> streamsProperties) {
    // A null or whitespace-only statement is rejected here, before any network call.
    String statement = safeText(sql).trim();
    if (statement.isEmpty()) {
      throw new IllegalArgumentException("Missing required field: sql");
    }

    ObjectNode body = objectMapper.createObjectNode();
    body.put("ksql", statement);
    // Null properties are sent as an empty JSON object, so the request always carries a
    // streamsProperties field.
    body.set("streamsProperties", objectMapper.valueToTree(streamsProperties == null ? Map.of() : streamsProperties));
    return requestJson(connection, "POST", "/ksql", body);
  }

  JsonNode requestJson(ConnectionDetails connection, String method, String path, JsonNode body) {
    if (connection == null) {
      throw new IllegalArgumentException("Missing ksqlDB connection");
    }

    String baseUrl = normalizeBaseUrl(safeText(connection.ksqlDbUrl()));
    if (baseUrl.isEmpty()) {
      throw new IllegalArgumentException("ksqlDB URL is not configured for this connection");
    }

    String cleanPath = path.startsWith("/") ? path : "/" + path;
    String url = baseUrl + cleanPath;
    // A malformed URL makes URI.create throw IllegalArgumentException, the same exception type as
    // the other configuration checks.
    URI uri = URI.create(url);
    // A URL with no scheme yields null here, which becomes "" and fails the check below.
    String scheme = safeText(uri.getScheme()).toLowerCase();
    if (!scheme.equals("http") && !scheme.equals("https")) {
      throw new IllegalArgumentException("ksqlDB URL must use HTTP or HTTPS");
    }

    // Each request gets a 120-second timeout, on top of whatever the client itself enforces.
    HttpRequest.Builder builder = HttpRequest.newBuilder()
        .version(HttpClient.Version.HTTP_1_1)
        .uri(uri)
        .timeout(Duration.ofSeconds(120))
        .setHeader("Accept", "application/vnd.ksql.v1+json")
        .setHeader("Content-Type", "application/vnd.ksql.v1+json; charset=utf-8");

    setBasicAuthIfConfigured(connection, builder);

    HttpRequest request;
    if (body == null) {
      request = builder.method(method, HttpRequest.BodyPublishers.noBody()).build();
    } else {
      request = builder.method(method, HttpRequest.BodyPublishers.ofString(body.toString())).build();
    }

    HttpResponse<String> response;
    try {
      response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
    } catch (Exception ex) {
      String details = ex.getClass().getSimpleName() + ": " + safeText(ex.getMessage());
      throw new IllegalStateException("Failed to call ksqlDB (" + method + " " + url + ") - " + details, ex);
    }

    String responseBody = safeText(response.body());
    // Any status outside 200–299 fails, and the server's body is kept in the message for
    // diagnosis.
    if (response.statusCode() < 200 || response.statusCode() >= 300) {
      throw new IllegalStateException("ksqlDB returned status "
          + response.statusCode()
          + " for "
          + cleanPath
          + ": "
          + responseBody);
    }

    if (responseBody.isBlank()) {
      // An empty success reply becomes a JSON null node, so callers never receive a Java null.
      return objectMapper.nullNode();
    }

    try {
      return objectMapper.readTree(responseBody);
    } catch (Exception ex) {
      throw new IllegalStateException("Failed to parse ksqlDB response", ex);
    }
  }

  private static void setBasicAuthIfConfigured(ConnectionDetails connection, HttpRequest.Builder builder) {
    String apiKey = safeText(connection.ksqlDbApiKey()).trim();
    String apiSecret = safeText(connection.ksqlDbApiSecret()).trim();
    // The header is added if either value is present, so a key without a secret still sends "key:"
    // encoded.
    if (apiKey.isEmpty() && apiSecret.isEmpty()) {
      return;
    }
    String token = Base64.getEncoder().encodeToString((apiKey + ":" + apiSecret).getBytes(StandardCharsets.UTF_8));
    builder.setHeader("Authorization", "Basic " + token);
  }

  private static String normalizeBaseUrl(String url) {
    // The \z anchor matches only at the very end of the input, so every trailing slash is removed
    // but inner ones stay.
    return safeText(url).trim().replaceAll("/+\\z", "");
  }

  private static String safeText(String value) {
    return Objects.toString(value, "");
  }
}
