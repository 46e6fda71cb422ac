/*
 * Reuses the whole generation, retry and validation flow against OpenRouter's chat-completions
 * path, with its own provider name, default model and OpenRouterCriteriaService's request headers.
 */
package com.calvilio.kafkastreamyard.api.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class OpenRouterTopicFilterService extends OpenAiTopicFilterService {

  public OpenRouterTopicFilterService(ObjectMapper objectMapper,
      @Value("${streamyard.ai.openrouter-base-url:https://openrouter.ai}") String baseUrl) {
    super(objectMapper,
        URI.create(baseUrl + "/api/v1/chat/completions"),
        "OpenRouter",
        "~openai/gpt-latest",
        OpenRouterCriteriaService.REQUEST_HEADERS);
  }
}
