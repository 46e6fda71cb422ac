/*
 * Gemini variant of OpenAiTopicFilterService that reuses GeminiCriteriaService's default model and
 * overrides only the completion request.
 */
package com.calvilio.kafkastreamyard.api.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class GeminiTopicFilterService extends OpenAiTopicFilterService {

    private final GeminiApiClient geminiApiClient;

    public GeminiTopicFilterService(ObjectMapper objectMapper, GeminiApiClient geminiApiClient) {
	super(
		objectMapper,
		GeminiApiClient.generateContentUri(GeminiCriteriaService.DEFAULT_MODEL),
		"Gemini",
		GeminiCriteriaService.DEFAULT_MODEL,
		Map.of());
	this.geminiApiClient = geminiApiClient;
    }

    /**
     * Routes each completion request to GeminiApiClient.generateContent with the caller's model.
     */
    @Override
    String requestChatCompletionContent(String apiKey, String model, List<Map<String, Object>> messages) {
	return geminiApiClient.generateContent(apiKey, model, messages);
    }
}
