/*
 * Plugs the OpenRouter endpoints into the shared OpenAI-style criteria service. Chat completions
 * and the model list sit under a configurable base URL, every request carries two fixed headers,
 * and model listings keep only entries that can produce text. The same text-output test serves
 * both the instance hook and the static helper.
 */
package com.calvilio.kafkastreamyard.api.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class OpenRouterCriteriaService extends OpenAiCriteriaService {

    /**
     * Passed to the parent constructor as extra request headers.
     */
    static final Map<String, String> REQUEST_HEADERS = Map.of(
            "HTTP-Referer", "https://app-website.example",
            "X-OpenRouter-Title", "Kafka Streamyard"
    );
    public static final String DEFAULT_MODEL = "~openai/gpt-latest";

    public OpenRouterCriteriaService(ObjectMapper objectMapper,
            @Value("${streamyard.ai.openrouter-base-url:https://openrouter.ai}") String baseUrl) {
        super(objectMapper, URI.create(baseUrl + "/api/v1/chat/completions"), URI.create(baseUrl + "/api/v1/models"),
                "OpenRouter", DEFAULT_MODEL, REQUEST_HEADERS);
    }

    static List<String> extractAvailableModels(ObjectMapper objectMapper, String responseBody) {
        // Calls the inherited static helper with this class's default model and text-output
        // filter.
        return extractAvailableModels(objectMapper, responseBody, DEFAULT_MODEL, OpenRouterCriteriaService::supportsTextOutput);
    }

    @Override
    protected boolean isSupportedModel(JsonNode item) {
        return supportsTextOutput(item);
    }

    /**
     * Checks architecture.output_modalities first: a non-empty array passes only if it contains
     * text, ignoring case. Otherwise it falls back to architecture.modality, where a blank or
     * missing value passes, as do text and any value ending in ->text. For example,
     * text+image->text passes and text->image fails.
     */
    private static boolean supportsTextOutput(JsonNode item) {
        JsonNode outputModalities = item.path("architecture").path("output_modalities");
        if (outputModalities.isArray() && !outputModalities.isEmpty()) {
            for (JsonNode modality : outputModalities) {
                if ("text".equalsIgnoreCase(modality.asText("").trim())) {
                    return true;
                }
            }
            return false;
        }

        String modality = item.path("architecture").path("modality").asText("").trim().toLowerCase(Locale.ROOT);
        return modality.isEmpty() || modality.equals("text") || modality.endsWith("->text");
    }
}
