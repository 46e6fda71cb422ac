package com.calvilio.kafkastreamyard.api.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.stereotype.Service;

@Service
public class OpenRouterTopicFilterService extends OpenAiTopicFilterService {

  /**
   * Same endpoint and headers as OpenRouterCriteriaService; the model string repeats its
   * DEFAULT_MODEL.
   */
  public OpenRouterTopicFilterService(ObjectMapper objectMapper) {
    super(objectMapper,
        OpenRouterCriteriaService.CHAT_COMPLETIONS_URI,
        "OpenRouter",
        "~openai/gpt-latest",
        OpenRouterCriteriaService.REQUEST_HEADERS);
  }
}
