/*
 * Turns a free-text request and a JSON topic context into a single topic-filter expression by
 * asking a chat-completions endpoint, then checks and retries it. generateTopicFilter normalises
 * the inputs and runs up to three attempts. Each attempt builds a prompt, with later prompts
 * carrying the previous criteria and error, and passes it to generateInternal. generateInternal
 * calls requestChatCompletionContent, parses the reply through AiCriteriaSupport, cleans the
 * criteria with sanitizeTopicFilter and settles the title. The endpoint, provider name, default
 * model and extra headers are fixed at construction, so a subclass can reuse the whole flow
 * against another compatible provider.
 */
package com.calvilio.kafkastreamyard.api.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Primary
@Service
public class OpenAiTopicFilterService {

  /**
   * Checks the character set only, not the grammar: "((orders" passes, while braces, brackets,
   * quotes and + are rejected. Because \s is included, tabs and newlines also pass.
   */
  private static final Pattern TOPIC_FILTER_ALLOWED_PATTERN = Pattern
      .compile("^[a-zA-Z0-9._\\-!*@,|&<>=\\s()]+$");

  /**
   * Counts the first call, so there are at most two retries.
   */
  private static final int TOPIC_FILTER_MAX_ATTEMPTS = 3;

  private final ObjectMapper objectMapper;
  private final HttpClient httpClient;
  private final URI chatCompletionsUri;
  private final String providerName;
  private final String defaultModel;
  /**
   * Sent on every request in addition to Content-Type and Authorization.
   */
  private final Map<String, String> requestHeaders;

  /**
   * The fixed path is appended to the configured base URL as is.
   */
  @Autowired
  public OpenAiTopicFilterService(ObjectMapper objectMapper,
      @Value("${streamyard.ai.openai-base-url:https://api.openai.com}") String baseUrl) {
    this(objectMapper, URI.create(baseUrl + "/v1/chat/completions"), "OpenAI", "gpt-4o-mini", Map.of());
  }

  /**
   * Each instance owns its own HttpClient with a 15-second connect timeout. Map.copyOf makes the
   * headers immutable and throws NullPointerException for a null map, key or value.
   */
  protected OpenAiTopicFilterService(ObjectMapper objectMapper,
      URI chatCompletionsUri,
      String providerName,
      String defaultModel,
      Map<String, String> requestHeaders) {
    this.objectMapper = objectMapper;
    this.httpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .build();
    this.chatCompletionsUri = chatCompletionsUri;
    this.providerName = providerName;
    this.defaultModel = defaultModel;
    this.requestHeaders = Map.copyOf(requestHeaders);
  }

  /**
   * Passes a null model, which resolves to the default model.
   */
  public AiCriteriaResult generateTopicFilter(String apiKey, String userInput, String contextJson, String existingTitle) {
    return generateTopicFilter(apiKey, null, userInput, contextJson, existingTitle);
  }

  /**
   * A blank key or blank input throws IllegalArgumentException before any request is made. A blank
   * context becomes "{}", and a blank model falls back to defaultModel.
   */
  public AiCriteriaResult generateTopicFilter(String apiKey, String model, String userInput, String contextJson,
      String existingTitle) {
    String key = Objects.toString(apiKey, "").trim();
    if (key.isEmpty()) {
      throw new IllegalArgumentException("Missing " + providerName + " API key");
    }
    String input = Objects.toString(userInput, "").trim();
    if (input.isEmpty()) {
      throw new IllegalArgumentException("Missing AI input");
    }
    String context = Objects.toString(contextJson, "").trim();
    if (context.isEmpty()) {
      context = "{}";
    }
    String title = Objects.toString(existingTitle, "").trim();
    String resolvedModel = Objects.toString(model, "").trim();
    if (resolvedModel.isEmpty()) {
      resolvedModel = defaultModel;
    }

    // Carried between attempts so a retry prompt can show the model what went wrong last time.
    String lastValidationError = null;
    String lastCriteria = null;
    AiCriteriaResult lastResult = null;
    // Each attempt fails in one of two ways. An IllegalArgumentException from generateInternal,
    // such as a non-2xx status or empty criteria, is retried. An IllegalStateException, such as a
    // network or serialization failure, is not caught here and ends the loop at once.
    for (int attempt = 1; attempt <= TOPIC_FILTER_MAX_ATTEMPTS; attempt++) {
      String prompt = (attempt == 1)
          ? topicFilterUserPrompt(input, context, title)
          : topicFilterRetryUserPrompt(input, context, title, lastCriteria, lastValidationError, attempt,
              TOPIC_FILTER_MAX_ATTEMPTS);

      AiCriteriaResult result;
      try {
        result = generateInternal(key, resolvedModel, input, title, topicFilterSystemPrompt(), prompt);
      } catch (IllegalArgumentException ex) {
        lastValidationError = ex.getMessage();
        // On the third attempt the request failure itself is propagated instead of being retried.
        if (attempt >= TOPIC_FILTER_MAX_ATTEMPTS) {
          throw ex;
        }
        continue;
      }

      // lastCriteria only changes when a reply parses. If attempt 2 fails inside generateInternal,
      // attempt 3 shows attempt 1's criteria next to attempt 2's error.
      lastResult = result;
      lastCriteria = result.criteria();
      try {
        validateTopicFilter(lastCriteria);
        return result;
      } catch (IllegalArgumentException ex) {
        // On the final attempt the result is returned even though it failed validation. Callers
        // can therefore receive criteria that validateTopicFilter rejects.
        lastValidationError = ex.getMessage();
        if (attempt >= TOPIC_FILTER_MAX_ATTEMPTS) {
          return result;
        }
      }
    }

    if (lastResult != null) {
      return lastResult;
    }
    throw new IllegalArgumentException(Objects.toString(lastValidationError, providerName + " returned empty criteria"));
  }

  /**
   * A null or blank filter throws "Topic filter is empty". Anything else must match
   * TOPIC_FILTER_ALLOWED_PATTERN after trimming.
   */
  public void validateTopicFilter(String filter) {
    String text = Objects.toString(filter, "").trim();
    if (text.isEmpty()) {
      throw new IllegalArgumentException("Topic filter is empty");
    }
    if (!TOPIC_FILTER_ALLOWED_PATTERN.matcher(text).matches()) {
      throw new IllegalArgumentException(
          "Topic filter contains unsupported characters. Allowed: letters/digits, . _ -, spaces, grouping (), list commas inside in(...), operators && || !, wildcard *, preset @, metadata @@, and comparison operators = == != > >= < <=");
    }
  }

  /**
   * Sends a non-streaming request with temperature 0.1 and returns only the assistant text. The
   * JSON key order from Map.of is not fixed, which does not matter for JSON.
   */
  String requestChatCompletionContent(String apiKey, String model, List<Map<String, Object>> messages) {
    Map<String, Object> body = Map.of(
        "model", model,
        "temperature", 0.1,
        "messages", messages);

    String payload;
    try {
      payload = objectMapper.writeValueAsString(body);
    } catch (IOException e) {
      throw new IllegalStateException("Failed to build " + providerName + " request", e);
    }

    HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(chatCompletionsUri)
        .timeout(Duration.ofSeconds(45))
        .header("Content-Type", "application/json")
        .header("Authorization", "Bearer " + apiKey);
    // HttpRequest.Builder.header adds a value rather than replacing one. A name that repeats
    // Content-Type or Authorization is therefore sent twice.
    requestHeaders.forEach(requestBuilder::header);

    HttpRequest req = requestBuilder
        .POST(HttpRequest.BodyPublishers.ofString(payload))
        .build();

    HttpResponse<String> res;
    try {
      // Blocks the calling thread for up to the 45-second request timeout.
      res = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
    } catch (IOException | InterruptedException e) {
      throw new IllegalStateException(providerName + " request failed", e);
    }

    // Any non-2xx status becomes IllegalArgumentException, for example "OpenAI returned HTTP 401:
    // {...}". That makes it retryable, and its text is fed into the next prompt as the validation
    // error.
    if (res.statusCode() < 200 || res.statusCode() >= 300) {
      String msg = providerName + " returned HTTP " + res.statusCode();
      String raw = Objects.toString(res.body(), "").trim();
      if (!raw.isEmpty()) {
        msg = msg + ": " + raw;
      }
      throw new IllegalArgumentException(msg);
    }

    return AiCriteriaSupport.extractOpenAiAssistantContent(objectMapper, res.body());
  }

  /**
   * Strips common chat wrapping from the criteria. Trace for the input "```\nFilter: orders and\n-
   * not retry\n```": drop the opening fence line, cut the closing fence, remove the "Filter:"
   * prefix, strip the bullet marker, then join the lines. The result is "orders and not retry".
   * Null or blank input returns "".
   */
  static String sanitizeTopicFilter(String modelOutput) {
    String text = Objects.toString(modelOutput, "").trim();
    if (text.isEmpty()) {
      return "";
    }

    // An opening fence with no newline leaves nothing, so the result becomes "".
    if (text.startsWith("```")) {
      int firstNewline = text.indexOf('\n');
      if (firstNewline >= 0) {
        text = text.substring(firstNewline + 1);
      } else {
        text = "";
      }
    }
    if (text.endsWith("```")) {
      int idx = text.lastIndexOf("```");
      text = text.substring(0, idx);
    }
    text = text.trim();

    // Removes only one layer of matching quotes.
    if ((text.startsWith("\"") && text.endsWith("\"")) || (text.startsWith("'") && text.endsWith("'"))) {
      text = text.substring(1, text.length() - 1).trim();
    }

    // lower is computed once, so at most one prefix is removed. "criteria: filter: x" loses only
    // "criteria:".
    String lower = text.toLowerCase(Locale.ROOT);
    if (lower.startsWith("criteria:")) {
      text = text.substring("criteria:".length()).trim();
    }
    if (lower.startsWith("filter:")) {
      text = text.substring("filter:".length()).trim();
    }

    // Blank lines are dropped and a leading "- " bullet is removed from each line. Every
    // whitespace run in the joined text is collapsed to one space.
    String[] lines = text.split("\\r?\\n");
    List<String> parts = new ArrayList<>();
    for (String line : lines) {
      String clean = Objects.toString(line, "").trim();
      if (clean.isEmpty()) {
        continue;
      }
      if (clean.startsWith("- ")) {
        clean = clean.substring(2).trim();
      }
      if (!clean.isEmpty()) {
        parts.add(clean);
      }
    }
    text = String.join(" ", parts).replaceAll("\\s+", " ").trim();
    return text;
  }

  /**
   * Sends one system and one user message per call. Blank criteria after cleaning throws
   * IllegalArgumentException, which the caller's loop retries. Title rule: if an existing title is
   * given, suggestedTitle is null. Otherwise the model's title is used, then
   * AiCriteriaSupport.fallbackSuggestedTitle(input), and a still-empty result becomes null.
   */
  private AiCriteriaResult generateInternal(String apiKey, String model, String userInput, String existingTitle, String systemPrompt,
      String userPrompt) {
    String content = requestChatCompletionContent(apiKey, model, List.of(
        Map.of("role", "system", "content", systemPrompt),
        Map.of("role", "user", "content", userPrompt)));

    AiCriteriaResult parsed = AiCriteriaSupport.parseAiResult(objectMapper, content);
    String criteria = sanitizeTopicFilter(parsed.criteria());
    if (criteria.isBlank()) {
      throw new IllegalArgumentException(providerName + " returned empty criteria");
    }

    String input = Objects.toString(userInput, "").trim();
    String title = Objects.toString(existingTitle, "").trim();
    String suggestedTitle = Objects.toString(parsed.suggestedTitle(), "").trim();
    if (!title.isEmpty()) {
      suggestedTitle = "";
    }
    if (suggestedTitle.isEmpty() && title.isEmpty()) {
      suggestedTitle = AiCriteriaSupport.fallbackSuggestedTitle(input);
    }
    if (suggestedTitle.isEmpty()) {
      suggestedTitle = null;
    }

    return new AiCriteriaResult(criteria, suggestedTitle);
  }

  /**
   * The allowed-character list in this text matches the one in validateTopicFilter's error message
   * and the characters of TOPIC_FILTER_ALLOWED_PATTERN.
   */
  private static String topicFilterSystemPrompt() {
    return "You convert user intent into Kafka Streamyard topic-filter syntax. Return ONLY JSON with keys: criteria, title. No markdown, no code fences. The criteria must be a single topic filter string that can match topic names and selected topic metadata. Rules: filters are case-insensitive; use || or the standalone word or for OR; use && or the standalone word and for AND; use ! or the standalone word not for NOT; * is the wildcard operator inside a term and * alone means match all; @presetName references a saved preset; @@partitions or @@prt and @@cleanupPolicy are comparison metadata variables; @@ignoreInternals and @@ignoreConnectors are standalone boolean metadata predicates; use = or == for equality and also allow !=, >, >=, <, <=; use in(a,b,c) as shorthand for grouped OR lists, including wildcard items such as *acct*. Use parentheses () to group boolean expressions and control precedence. Do not use square brackets [], do not use legacy + for AND, and do not use commas as general OR separators outside in(...). Do not output curly braces {}. Allowed characters are letters, digits, ., _, -, spaces, grouping (), list commas inside in(...), operators && || !, wildcard *, preset @, metadata @@, and comparison operators = == != > >= < <=. Prefer the simplest direct valid filter that satisfies the request. Do not add extra exclusions or metadata predicates unless the user asked for them. Treat @@ignoreInternals and @@ignoreConnectors conservatively: only use them when the user explicitly asks to remove internal, connector, MirrorMaker, or system topics. Do not guess that arbitrary business topics should use those predicates. You must study the provided topic-name context and infer naming conventions intelligently. If the topic list suggests abbreviations or prefixes, use them. Examples: pri may mean private, pub may mean public, inv may mean invoice/invoices, ord may mean order/orders. Do not invent unsupported syntax; do infer likely naming shorthand from repeated topic segments. When a human informally lists sibling topic families such as inv and ord, invoices and orders, or auth and user, they often mean either family, not both in the same topic name. Prefer grouped OR such as (inv or ord) unless the topic context strongly suggests both terms commonly appear together in one topic name. For a single excluded term, prefer simple negation such as not cust or !cust. Reserve in(...) for two or more OR alternatives, such as not in(retry,dlq,*acct*). If the user wants to exclude compact topics, express that directly with !@@cleanupPolicy=compact, !@@cp=compact, @@cleanupPolicy!=compact, or @@cp!=compact. Use examples like: orders and not retry ; @@ignoreInternals ; @@ignoreInternals and @@ignoreConnectors ; -fin- and not in(ledger,cashflow,*acct*) ; @billing and @@ignoreInternals and @@partitions>=3 ; @@ignoreConnectors and (auth or user or @@cleanupPolicy=compact) ; (inv or ord) and !@@cp=compact and !cust ; ((crm and cust) or (pub-fin* and payments)) and @@partitions=3. If the user wants to match the literal words and/or/not in topic names, prefer wildcard terms such as *and* or *or*. Do not output CEL, SQL, regex syntax, quoted prose, explanations, arrays, or JSON other than the required object. Use concise valid topic-filter syntax only.";
  }

  /**
   * The context JSON is appended raw as the last block, after the existing title and the user's
   * intent.
   */
  private static String topicFilterUserPrompt(String input, String contextJson, String existingTitle) {
    String title = Objects.toString(existingTitle, "").trim();
    return "Convert the following into a Kafka Streamyard topic filter. Output JSON like: {\"criteria\":\"...\",\"title\":\"...\"}.\n"
        + "If the UI Name field already has a value, keep title empty (\"\"). If the UI Name field is empty, create a short meaningful name for the filter (3-6 words). "
        + "Do not include generic words like Filter, Topic Filter, Criteria, Query, or Search in the title. Summarize the actual intent instead. Example: prefer Inv Ord not Compacts over Filter Inv Ord.\n"
        + "Prefer the modern syntax from the rules/context JSON. When a filter mixes AND and OR, use parentheses explicitly. Prefer the simplest direct filter. Do not add @@ignoreInternals or @@ignoreConnectors unless the user asked for those exclusions. If the user informally lists sibling topic families like inv and ord, prefer grouped OR such as (inv or ord). For a single excluded term, prefer not cust or !cust instead of in(...).\n"
        + "Existing title: " + title + "\n\n"
        + "User intent:\n" + input + "\n\n"
        + "Topic filter context JSON (visible topics, saved presets, and rules):\n" + contextJson;
  }

  /**
   * Repeats the first prompt's guidance and adds the attempt counter, the previous criteria and
   * the error message. If no reply has parsed yet, the previous criteria block is empty.
   */
  private static String topicFilterRetryUserPrompt(String input, String contextJson, String existingTitle, String previousCriteria,
      String validationError, int attempt, int maxAttempts) {
    String title = Objects.toString(existingTitle, "").trim();
    String prior = Objects.toString(previousCriteria, "").trim();
    String error = Objects.toString(validationError, "").trim();

    return "Retry topic-filter generation. Output JSON like: {\"criteria\":\"...\",\"title\":\"...\"}.\n"
        + "This is retry " + attempt + " of " + maxAttempts + ".\n"
        + "If the UI Name field already has a value, keep title empty (\"\"). If the UI Name field is empty, create a short meaningful name for the filter (3-6 words). "
        + "Do not include generic words like Filter, Topic Filter, Criteria, Query, or Search in the title. Summarize the actual intent instead. Example: prefer Inv Ord not Compacts over Filter Inv Ord.\n"
        + "Prefer the modern syntax from the rules/context JSON. When a filter mixes AND and OR, use parentheses explicitly. Prefer the simplest direct filter. Do not add @@ignoreInternals or @@ignoreConnectors unless the user asked for those exclusions. If the user informally lists sibling topic families like inv and ord, prefer grouped OR such as (inv or ord). For a single excluded term, prefer not cust or !cust instead of in(...).\n"
        + "Existing title: " + title + "\n\n"
        + "Original user intent:\n" + input + "\n\n"
        + "Previous invalid criteria:\n" + prior + "\n\n"
        + "Validation error:\n" + error + "\n\n"
        + "Return a corrected topic filter that obeys the same DSL and topic naming rules.\n\n"
        + "Topic filter context JSON (visible topics, saved presets, and rules):\n" + contextJson;
  }
}
