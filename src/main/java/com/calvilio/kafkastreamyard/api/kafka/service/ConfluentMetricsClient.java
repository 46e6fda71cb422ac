/*
 * Fetches each topic's retained bytes for one Kafka cluster from the Confluent Metrics API and
 * returns them as rows sorted by size. topicRetainedBytes checks the cluster ID and credentials,
 * returns a per-cluster result cached for one minute, and otherwise runs query under a single
 * lock. query posts one JSON body and follows pagination tokens until none remain, while
 * mergeSamples keeps the newest sample per topic across all pages. send turns transport errors,
 * non-2xx statuses and malformed bodies into IllegalStateException, so every remote failure
 * reaches callers as that one type.
 */
package com.calvilio.kafkastreamyard.api.kafka.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calvilio.kafkastreamyard.api.kafka.dto.ConnectionDetails;
import com.calvilio.kafkastreamyard.api.kafka.dto.TopicDiskUsageDto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ConfluentMetricsClient {
    static final String RETAINED_BYTES_METRIC = "io.confluent.kafka.server/retained_bytes";

    /**
     * Limits each whole request, separately from the 20-second connect timeout set on the client.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);
    /**
     * Moves the end of the query window back from now: a call at 12:07:30 ends at 12:04 after
     * truncation to the minute, so with the ten-minute window it queries 11:54 to 12:04.
     */
    private static final Duration DATA_DELAY = Duration.ofMinutes(3);
    /**
     * At one-minute granularity this yields up to about ten samples per topic; mergeSamples keeps
     * only the newest of them.
     */
    private static final Duration QUERY_WINDOW = Duration.ofMinutes(10);
    /**
     * An entry loaded at time T is returned for calls made strictly before T plus one minute.
     */
    private static final Duration CACHE_TTL = Duration.ofMinutes(1);
    /**
     * Sent as the body's "limit"; any further rows arrive on later pages through page tokens.
     */
    private static final int PAGE_LIMIT = 1000;

    private final ObjectMapper objectMapper;
    private final HttpClient httpClient;
    private final Clock clock;
    private final URI queryUri;
    /**
     * Keyed by the trimmed cluster ID. The concurrent map lets the fast path read without the
     * lock, and all writes and evictions happen inside cacheLock.
     */
    private final Map<String, CacheEntry> cache = new ConcurrentHashMap<>();
    /**
     * One lock guards every refresh and eviction, so at most one remote query runs at a time in
     * this instance, whichever cluster it is for.
     */
    private final Object cacheLock = new Object();

    /**
     * Spring entry point: reads the base URL from configuration, with a default, and builds an
     * HTTP/1.1 client that follows normal redirects. The query path is appended to the base URL as
     * plain text.
     */
    @Autowired
    public ConfluentMetricsClient(ObjectMapper objectMapper,
            @Value("${streamyard.confluent-metrics-url:https://api.telemetry.confluent.cloud}") String baseUrl) {
        this(objectMapper,
            HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(20))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .version(HttpClient.Version.HTTP_1_1)
                .build(),
            Clock.systemUTC(),
            URI.create(baseUrl + "/v2/metrics/cloud/query"));
    }

    /**
     * Takes the HTTP client, clock and query endpoint as arguments. All four arguments must be
     * non-null.
     */
    ConfluentMetricsClient(ObjectMapper objectMapper, HttpClient httpClient, Clock clock, URI queryUri) {
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper");
        this.httpClient = Objects.requireNonNull(httpClient, "httpClient");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.queryUri = Objects.requireNonNull(queryUri, "queryUri");
    }

    /**
     * Blank cluster IDs and missing credentials raise IllegalArgumentException before the cache is
     * consulted. The returned list is immutable and is shared by every caller while it stays
     * cached.
     */
    public List<TopicDiskUsageDto> topicRetainedBytes(ConnectionDetails connection, String clusterId) {
        String id = clean(clusterId);
        if (id.isEmpty()) {
            throw new IllegalArgumentException("Confluent Kafka cluster ID is unavailable");
        }

        String apiKey = clean(connection == null ? null : connection.confluentMetricsApiKey());
        String apiSecret = clean(connection == null ? null : connection.confluentMetricsApiSecret());
        if (apiKey.isEmpty() || apiSecret.isEmpty()) {
            throw new IllegalArgumentException("Confluent Metrics API credentials are not configured");
        }

        // Fast path without the lock: a fresh entry is returned as it stands.
        Instant now = clock.instant();
        CacheEntry cached = cache.get(id);
        if (isFresh(cached, now)) {
            return cached.rows();
        }

        // The time and the cache are read again under the lock because another thread may have
        // refreshed this cluster while this one waited. Expired entries for all clusters are
        // removed at the same point.
        synchronized (cacheLock) {
            Instant refreshedAt = clock.instant();
            cache.entrySet().removeIf(entry -> !isFresh(entry.getValue(), refreshedAt));
            cached = cache.get(id);
            if (isFresh(cached, refreshedAt)) {
                return cached.rows();
            }
            // If query throws, nothing is cached and the next call retries the remote request.
            List<TopicDiskUsageDto> rows = query(apiKey, apiSecret, id, refreshedAt);
            // The entry is stamped with refreshedAt, taken before the remote call, so the remote
            // call's duration counts against the one-minute lifetime.
            cache.put(id, new CacheEntry(refreshedAt, rows));
            return rows;
        }
    }

    private List<TopicDiskUsageDto> query(String apiKey, String apiSecret, String clusterId, Instant now) {
        // Truncating to whole minutes aligns both interval ends with the PT1M granularity.
        Instant end = now.minus(DATA_DELAY).truncatedTo(ChronoUnit.MINUTES);
        Instant start = end.minus(QUERY_WINDOW);
        ObjectNode body = queryBody(clusterId, start, end);
        String bodyText = body.toString();
        // HTTP Basic credentials: Base64 of "key:secret" encoded as UTF-8.
        String authorization = "Basic " + Base64.getEncoder()
            .encodeToString((apiKey + ":" + apiSecret).getBytes(StandardCharsets.UTF_8));

        Map<String, Sample> latestByTopic = new HashMap<>();
        // Remembers every token already followed, so a server that repeats a token raises an error
        // rather than causing an endless loop.
        Set<String> seenPageTokens = new HashSet<>();
        String pageToken = null;
        do {
            // Every page posts the same body; only the URI changes, gaining a URL-encoded
            // page_token parameter.
            URI uri = pageToken == null
                ? queryUri
                : URI.create(queryUri + "?page_token=" + URLEncoder.encode(pageToken, StandardCharsets.UTF_8));
            HttpRequest request = HttpRequest.newBuilder(uri)
                .version(HttpClient.Version.HTTP_1_1)
                .timeout(REQUEST_TIMEOUT)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("Authorization", authorization)
                .POST(HttpRequest.BodyPublishers.ofString(bodyText))
                .build();
            JsonNode root = send(request);
            mergeSamples(root.path("data"), latestByTopic);
            JsonNode tokenNode = root.path("meta").path("pagination").path("next_page_token");
            // A missing, non-text or blank token becomes the empty string, which ends the loop.
            pageToken = tokenNode.isTextual() ? clean(tokenNode.asText()) : "";
            if (!pageToken.isEmpty() && !seenPageTokens.add(pageToken)) {
                throw new IllegalStateException("Confluent Metrics API returned a repeated pagination token");
            }
        } while (!pageToken.isEmpty());

        List<TopicDiskUsageDto> rows = new ArrayList<>();
        for (Map.Entry<String, Sample> entry : latestByTopic.entrySet()) {
            // Each row carries the topic and its newest byte count; the third component is always
            // an empty list.
            rows.add(new TopicDiskUsageDto(entry.getKey(), entry.getValue().bytes(), List.of()));
        }
        // Largest first, with ties broken by topic name ignoring case: b=500, A=100, c=100 sorts
        // as b, A, c.
        rows.sort(Comparator.comparingLong(TopicDiskUsageDto::totalBytes).reversed()
            .thenComparing(TopicDiskUsageDto::topic, String.CASE_INSENSITIVE_ORDER));
        // An immutable copy, because this list is cached and handed to several callers.
        return List.copyOf(rows);
    }

    /**
     * Groups results by topic, aggregates the retained-bytes metric, filters on the cluster ID,
     * and sends one interval written as "start/end" from Instant.toString, for example
     * 2020-01-01T11:54:00Z/2020-01-01T12:04:00Z.
     */
    private ObjectNode queryBody(String clusterId, Instant start, Instant end) {
        ObjectNode body = objectMapper.createObjectNode();
        body.putArray("group_by").add("metric.topic");
        body.putArray("aggregations").addObject().put("metric", RETAINED_BYTES_METRIC);
        ObjectNode filter = body.putObject("filter");
        filter.put("field", "resource.kafka.id");
        filter.put("op", "EQ");
        filter.put("value", clusterId);
        body.put("granularity", "PT1M");
        body.putArray("intervals").add(start + "/" + end);
        body.put("limit", PAGE_LIMIT);
        return body;
    }

    private JsonNode send(HttpRequest request) {
        HttpResponse<String> response;
        try {
            response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that was cleared when the exception was caught, so
            // callers up the stack can still see it.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Confluent Metrics API request was interrupted");
        } catch (Exception e) {
            // The message names only the exception class and omits the cause's message.
            throw new IllegalStateException(
                "Failed to call Confluent Metrics API: " + e.getClass().getSimpleName());
        }

        int status = response.statusCode();
        // Both 401 and 403 are reported as a credentials or permission problem.
        if (status == 401 || status == 403) {
            throw new IllegalStateException(
                "Confluent Metrics API credentials are invalid or lack MetricsViewer access");
        }
        if (status == 429) {
            throw new IllegalStateException("Confluent Metrics API rate limit exceeded");
        }
        if (status < 200 || status >= 300) {
            throw new IllegalStateException("Confluent Metrics API returned HTTP " + status);
        }

        try {
            // Floats are read as BigDecimal so fractional byte values keep full precision until
            // mergeSamples rounds them. A null body is read as empty text, and that ends in
            // IllegalStateException through either the shape check or the parse failure.
            JsonNode root = objectMapper.reader()
                .with(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
                .readTree(Objects.toString(response.body(), ""));
            if (root == null || !root.isObject() || !root.path("data").isArray()) {
                throw new IllegalStateException("Confluent Metrics API returned an invalid response");
            }
            return root;
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Failed to parse Confluent Metrics API response");
        }
    }

    /**
     * Skips any row that has a blank topic or timestamp, a non-numeric value, a value that falls
     * outside 0 to Long.MAX_VALUE after rounding, or a timestamp that cannot be parsed. Values are
     * rounded half-up to whole bytes, so 1234.5 becomes 1235 and 1234.4 becomes 1234.
     */
    private static void mergeSamples(JsonNode data, Map<String, Sample> latestByTopic) {
        if (!(data instanceof ArrayNode rows)) {
            return;
        }
        for (JsonNode row : rows) {
            // "metric.topic" is one literal field name, not a nested path. asText(null) gives null
            // when the field is missing, and clean turns that into "".
            String topic = clean(row.path("metric.topic").asText(null));
            String timestampText = clean(row.path("timestamp").asText(null));
            JsonNode valueNode = row.get("value");
            if (topic.isEmpty()
                || timestampText.isEmpty()
                || valueNode == null
                || !valueNode.isNumber()) {
                continue;
            }

            BigDecimal roundedBytes;
            try {
                roundedBytes = valueNode.decimalValue().setScale(0, RoundingMode.HALF_UP);
            } catch (Exception ignored) {
                continue;
            }
            // This range check ensures that longValueExact below cannot throw.
            if (roundedBytes.signum() < 0
                || roundedBytes.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) > 0) {
                continue;
            }
            Instant timestamp;
            try {
                timestamp = Instant.parse(timestampText);
            } catch (Exception ignored) {
                continue;
            }
            Sample candidate = new Sample(timestamp, roundedBytes.longValueExact());
            // Keeps the sample with the later timestamp; if two timestamps are equal, the one seen
            // first stays.
            latestByTopic.merge(topic, candidate,
                (current, next) -> next.timestamp().isAfter(current.timestamp()) ? next : current);
        }
    }

    private static boolean isFresh(CacheEntry entry, Instant now) {
        // The comparison is strict, so an entry is already stale at exactly loadedAt plus one
        // minute.
        return entry != null && now.isBefore(entry.loadedAt().plus(CACHE_TTL));
    }

    /**
     * Treats null as empty and trims the input, so blank values fail the isEmpty checks.
     */
    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    private record Sample(Instant timestamp, long bytes) {
    }

    private record CacheEntry(Instant loadedAt, List<TopicDiskUsageDto> rows) {
    }
}
