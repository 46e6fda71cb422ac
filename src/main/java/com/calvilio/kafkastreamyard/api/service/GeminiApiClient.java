/*
 * Client for the Gemini REST API, used by the Gemini criteria and topic-filter services.
 * generateContent turns role-tagged chat messages into a generateContent body, posts it with the
 * key in a header and returns the joined reply text. listModels pages through the models listing
 * and returns the generateContent-capable model names with a default first. Request building, URI
 * encoding and response parsing are static helpers, while the instance holds the configured API
 * root and one HttpClient. Bad input or a non-2xx status raise IllegalArgumentException;
 * serialization or transport failures raise IllegalStateException.
 */
package com.calvilio.kafkastreamyard.api.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class GeminiApiClient {

    /**
     * Fixed default host regardless of configuration; listModels and generateContent build their
     * URIs from apiRoot instead.
     */
    static final URI MODELS_URI = URI.create("https://generativelanguage.googleapis.com/v1beta/models");
    private static final String API_ROOT = "https://generativelanguage.googleapis.com/v1beta";

    private final ObjectMapper objectMapper;
    private final HttpClient httpClient;
    private final String apiRoot;

    public GeminiApiClient(ObjectMapper objectMapper,
	    @Value("${streamyard.ai.gemini-base-url:https://generativelanguage.googleapis.com}") String baseUrl) {
	this.objectMapper = objectMapper;
	// Every live request is built from this, so a configured base URL overrides the fixed defaults
	// above.
	this.apiRoot = baseUrl + "/v1beta";
	this.httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();
    }

    /**
     * The key check and body validation run before any network call, so a blank key or no usable
     * message fails with IllegalArgumentException.
     */
    public String generateContent(String apiKey, String model, List<Map<String, Object>> messages) {
	String key = requireApiKey(apiKey);
	Map<String, Object> body = buildGenerateContentBody(messages);
	String payload;
	try {
	    payload = objectMapper.writeValueAsString(body);
	} catch (IOException e) {
	    throw new IllegalStateException("Failed to build Gemini request", e);
	}

	HttpRequest request = HttpRequest.newBuilder(generateContentUri(apiRoot, model))
		.timeout(Duration.ofSeconds(45))
		.header("Content-Type", "application/json")
		.header("X-goog-api-key", key)
		.POST(HttpRequest.BodyPublishers.ofString(payload))
		.build();

	HttpResponse<String> response = send(request, "Gemini request failed");
	requireSuccess(response, "Gemini");
	return extractAssistantContent(objectMapper, response.body());
    }

    public List<String> listModels(String apiKey, String defaultModel) {
	String key = requireApiKey(apiKey);

	// Insertion-ordered sets remove duplicate names across pages. seenPageTokens ends the loop if
	// the server repeats a token, which would otherwise page forever.
	Set<String> discoveredModels = new LinkedHashSet<>();
	Set<String> seenPageTokens = new LinkedHashSet<>();
	String pageToken = "";
	do {
	    URI uri = modelsUri(pageToken);
	    HttpRequest request = HttpRequest.newBuilder(uri)
		    .timeout(Duration.ofSeconds(30))
		    .header("Content-Type", "application/json")
		    .header("X-goog-api-key", key)
		    .GET()
		    .build();
	    HttpResponse<String> response = send(request, "Gemini models request failed");
	    requireSuccess(response, "Gemini");

	    ModelsPage page = extractModelsPage(objectMapper, response.body());
	    discoveredModels.addAll(page.models());
	    pageToken = page.nextPageToken();
	} while (!pageToken.isEmpty() && seenPageTokens.add(pageToken));

	List<String> discovered = new ArrayList<>(discoveredModels);
	discovered.sort(String::compareToIgnoreCase);

	// The default goes first, and a discovered copy of it is not repeated. Example: default
	// gemini-flash-latest with discovered b, gemini-flash-latest, A sorts to A, b,
	// gemini-flash-latest and yields gemini-flash-latest, A, b. defaultModel must not be null,
	// since List.copyOf rejects null elements.
	LinkedHashSet<String> models = new LinkedHashSet<>();
	models.add(defaultModel);
	models.addAll(discovered);
	return List.copyOf(models);
    }

    static URI generateContentUri(String modelRaw) {
	// The default root, not the configured one: GeminiCriteriaService and GeminiTopicFilterService
	// only hand this to their superclass, and real requests go through generateContent.
	return generateContentUri(API_ROOT, modelRaw);
    }

    /**
     * Accepts names with or without the models/ prefix, so models/gemini-pro and gemini-pro both
     * give apiRoot/models/gemini-pro:generateContent.
     */
    private static URI generateContentUri(String apiRoot, String modelRaw) {
	String model = Objects.toString(modelRaw, "").trim();
	if (model.startsWith("models/")) {
	    model = model.substring("models/".length());
	}
	if (model.isEmpty()) {
	    throw new IllegalArgumentException("Missing Gemini model");
	}
	return URI.create(apiRoot + "/models/" + encode(model) + ":generateContent");
    }

    /**
     * Maps chat-style messages onto the generateContent shape. Example: system A, system B,
     * assistant x, tool y gives systemInstruction text A, a blank line, B, plus one content entry
     * with role model and text x. The tool message and any blank text are dropped.
     */
    static Map<String, Object> buildGenerateContentBody(List<Map<String, Object>> messages) {
	List<String> systemInstructions = new ArrayList<>();
	List<Map<String, Object>> contents = new ArrayList<>();
	for (Map<String, Object> message : messages == null ? List.<Map<String, Object>>of() : messages) {
	    if (message == null) {
		continue;
	    }
	    String role = Objects.toString(message.get("role"), "").trim().toLowerCase(java.util.Locale.ROOT);
	    String text = Objects.toString(message.get("content"), "").trim();
	    if (text.isEmpty()) {
		continue;
	    }
	    if (role.equals("system")) {
		systemInstructions.add(text);
		continue;
	    }
	    if (!role.equals("user") && !role.equals("assistant") && !role.equals("model")) {
		continue;
	    }
	    contents.add(Map.of(
		    "role", role.equals("assistant") ? "model" : role,
		    "parts", List.of(Map.of("text", text))));
	}
	// An empty contents list is rejected before serialization, even when system text exists.
	if (contents.isEmpty()) {
	    throw new IllegalArgumentException("Missing Gemini content");
	}

	// LinkedHashMap keeps systemInstruction, contents and generationConfig in this order when
	// serialized.
	Map<String, Object> body = new LinkedHashMap<>();
	if (!systemInstructions.isEmpty()) {
	    body.put("systemInstruction", Map.of("parts", List.of(Map.of("text", String.join("\n\n", systemInstructions)))));
	}
	body.put("contents", List.copyOf(contents));
	body.put("generationConfig", Map.of("temperature", 0.1));
	return body;
    }

    /**
     * Returns the text of the first candidate that has any non-thought, non-blank part, joining
     * its parts with newlines. Malformed JSON or no such candidate yields an empty string rather
     * than an error.
     */
    static String extractAssistantContent(ObjectMapper mapper, String rawBody) {
	try {
	    JsonNode candidates = mapper.readTree(Objects.toString(rawBody, "")).path("candidates");
	    if (!candidates.isArray()) {
		return "";
	    }
	    for (JsonNode candidate : candidates) {
		List<String> parts = new ArrayList<>();
		JsonNode contentParts = candidate.path("content").path("parts");
		if (!contentParts.isArray()) {
		    continue;
		}
		for (JsonNode part : contentParts) {
		    if (part.path("thought").asBoolean(false)) {
			continue;
		    }
		    String text = part.path("text").asText("").trim();
		    if (!text.isEmpty()) {
			parts.add(text);
		    }
		}
		if (!parts.isEmpty()) {
		    return String.join("\n", parts);
		}
	    }
	    return "";
	} catch (Exception e) {
	    return "";
	}
    }

    /**
     * Parse failures are swallowed and give an empty page with an empty token, which ends paging
     * in listModels.
     */
    static ModelsPage extractModelsPage(ObjectMapper mapper, String rawBody) {
	List<String> models = new ArrayList<>();
	String nextPageToken = "";
	try {
	    JsonNode root = mapper.readTree(Objects.toString(rawBody, ""));
	    JsonNode items = root.path("models");
	    if (items.isArray()) {
		for (JsonNode item : items) {
		    // Only models whose supportedGenerationMethods lists generateContent, in any letter
		    // case, are kept.
		    if (!supportsGenerateContent(item.path("supportedGenerationMethods"))) {
			continue;
		    }
		    String name = item.path("name").asText("").trim();
		    if (name.startsWith("models/")) {
			name = name.substring("models/".length());
		    }
		    if (!name.isEmpty()) {
			models.add(name);
		    }
		}
	    }
	    nextPageToken = root.path("nextPageToken").asText("").trim();
	} catch (Exception ignored) {
	}
	models.sort(String::compareToIgnoreCase);
	return new ModelsPage(List.copyOf(models), nextPageToken);
    }

    private static boolean supportsGenerateContent(JsonNode methods) {
	if (!methods.isArray()) {
	    return false;
	}
	for (JsonNode method : methods) {
	    if (method.asText("").equalsIgnoreCase("generateContent")) {
		return true;
	    }
	}
	return false;
    }

    private URI modelsUri(String pageToken) {
	// Asks for up to 1000 models per page; the page token is percent-encoded as a query value.
	String query = "?pageSize=1000";
	if (!pageToken.isEmpty()) {
	    query += "&pageToken=" + encode(pageToken);
	}
	return URI.create(apiRoot + "/models" + query);
    }

    private HttpResponse<String> send(HttpRequest request, String errorMessage) {
	try {
	    return httpClient.send(request, HttpResponse.BodyHandlers.ofString());
	} catch (InterruptedException e) {
	    // Restores the interrupt flag before wrapping, so code up the stack still sees the
	    // interruption.
	    Thread.currentThread().interrupt();
	    throw new IllegalStateException(errorMessage, e);
	} catch (IOException e) {
	    throw new IllegalStateException(errorMessage, e);
	}
    }

    /**
     * A non-2xx status becomes IllegalArgumentException with the trimmed body appended when
     * present, e.g. "Gemini returned HTTP 400: " followed by the body.
     */
    private static void requireSuccess(HttpResponse<String> response, String providerName) {
	if (response.statusCode() >= 200 && response.statusCode() < 300) {
	    return;
	}
	String message = providerName + " returned HTTP " + response.statusCode();
	String raw = Objects.toString(response.body(), "").trim();
	throw new IllegalArgumentException(raw.isEmpty() ? message : message + ": " + raw);
    }

    private static String requireApiKey(String apiKey) {
	String key = Objects.toString(apiKey, "").trim();
	if (key.isEmpty()) {
	    throw new IllegalArgumentException("Missing Gemini API key");
	}
	return key;
    }

    /**
     * URLEncoder form-encodes spaces as +, so those are swapped for %20; a literal + is already
     * %2B and is unaffected.
     */
    private static String encode(String value) {
	return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    record ModelsPage(List<String> models, String nextPageToken) {
    }
}
