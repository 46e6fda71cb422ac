/*
 * Gemini variant of OpenAiCriteriaService. The superclass is built with Gemini defaults, while the
 * chat request and model listing are overridden to go through GeminiApiClient.
 */
package com.calvilio.kafkastreamyard.api.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class GeminiCriteriaService extends OpenAiCriteriaService {

    public static final String DEFAULT_MODEL = "gemini-flash-latest";

    private final GeminiApiClient geminiApiClient;

    public GeminiCriteriaService(ObjectMapper objectMapper, GeminiApiClient geminiApiClient) {
	super(
		objectMapper,
		GeminiApiClient.generateContentUri(DEFAULT_MODEL),
		GeminiApiClient.MODELS_URI,
		"Gemini",
		DEFAULT_MODEL,
		Map.of());
	this.geminiApiClient = geminiApiClient;
    }

    /**
     * Completion requests made through this hook go to GeminiApiClient.generateContent with the
     * caller's model and the configured base URL, not the URI passed to super.
     */
    @Override
    String requestChatCompletionContent(String apiKey, String model, List<Map<String, Object>> messages) {
	return geminiApiClient.generateContent(apiKey, model, messages);
    }

    @Override
    public List<String> listModels(String apiKey) {
	return geminiApiClient.listModels(apiKey, DEFAULT_MODEL);
    }
}
