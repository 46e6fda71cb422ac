/*
 * Turns a free-text request into a topic-filter string by calling the Anthropic Messages API, then
 * checks the result against a character whitelist and retries on failure. generateTopicFilter
 * drives up to three attempts. The first sends the base user prompt; later ones send a retry
 * prompt carrying the previous criteria and the last error message. Each attempt goes through
 * generateInternal, which calls requestMessageContent, parses the reply, cleans it with
 * sanitizeTopicFilter and settles the suggested title. An IllegalArgumentException, such as an
 * HTTP error, empty criteria or a failed validation, is fed into the next attempt; an
 * IllegalStateException from serialization or transport ends the call at once.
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
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class AnthropicTopicFilterService {

    /**
     * Sent as the anthropic-version header on each request built by requestMessageContent.
     */
    private static final String ANTHROPIC_VERSION = "2023-06-01";
    /**
     * Whitelist of characters only; it does not check structure, so unbalanced parentheses or a
     * stray operator still pass.
     */
    private static final Pattern TOPIC_FILTER_ALLOWED_PATTERN =
	    Pattern.compile("^[a-zA-Z0-9._\\-!*@,|&<>=\\s()]+$");
    /**
     * Total tries including the first, not extra retries; it is also shown to the model as the "of
     * N" count in the retry prompt.
     */
    private static final int TOPIC_FILTER_MAX_ATTEMPTS = 3;

    private final ObjectMapper objectMapper;
    private final HttpClient httpClient;
    private final URI messagesUri;

    public AnthropicTopicFilterService(ObjectMapper objectMapper,
	    @Value("${streamyard.ai.anthropic-base-url:https://api.anthropic.com}") String baseUrl) {
	this.objectMapper = objectMapper;
	// Built once from the configured base URL with /v1/messages appended; the base is used
	// verbatim.
	this.messagesUri = URI.create(baseUrl + "/v1/messages");
	// One client per service instance; the 15-second connect timeout is separate from the
	// 45-second per-request timeout set in requestMessageContent.
	this.httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();
    }

    /**
     * Same as the five-argument overload with a null model, so the built-in default model is used.
     */
    public AiCriteriaResult generateTopicFilter(String apiKey, String userInput, String contextJson, String existingTitle) {
	return generateTopicFilter(apiKey, null, userInput, contextJson, existingTitle);
    }

    /**
     * A blank key or input fails fast with IllegalArgumentException before any request is made;
     * blank context becomes an empty JSON object and a blank model becomes the default model.
     */
    public AiCriteriaResult generateTopicFilter(
	    String apiKey,
	    String model,
	    String userInput,
	    String contextJson,
	    String existingTitle) {
	String key = Objects.toString(apiKey, "").trim();
	if (key.isEmpty()) {
	    throw new IllegalArgumentException("Missing Claude API key");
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
	    resolvedModel = "claude-sonnet-5";
	}

	// Carried between attempts so the retry prompt can show the model what it produced last and
	// why it was rejected. lastCriteria stays null when the previous attempt threw before
	// producing a result, and the retry prompt then shows it as empty.
	String lastValidationError = null;
	String lastCriteria = null;
	AiCriteriaResult lastResult = null;
	for (int attempt = 1; attempt <= TOPIC_FILTER_MAX_ATTEMPTS; attempt++) {
	    String prompt = attempt == 1
		    ? topicFilterUserPrompt(input, context, title)
		    : topicFilterRetryUserPrompt(
			    input,
			    context,
			    title,
			    lastCriteria,
			    lastValidationError,
			    attempt,
			    TOPIC_FILTER_MAX_ATTEMPTS);
	    AiCriteriaResult result;
	    try {
		// A non-2xx response and blank criteria both surface here as IllegalArgumentException and
		// are retried. An IllegalStateException from serialization or transport is not caught and
		// leaves the loop.
		result = generateInternal(key, resolvedModel, input, title, topicFilterSystemPrompt(), prompt);
	    } catch (IllegalArgumentException e) {
		lastValidationError = e.getMessage();
		// Only the last attempt rethrows; earlier failures just record the message for the next
		// prompt.
		if (attempt >= TOPIC_FILTER_MAX_ATTEMPTS) {
		    throw e;
		}
		continue;
	    }

	    lastResult = result;
	    lastCriteria = result.criteria();
	    try {
		validateTopicFilter(lastCriteria);
		return result;
	    } catch (IllegalArgumentException e) {
		lastValidationError = e.getMessage();
		// On the final attempt, a result that fails validation is still returned instead of
		// thrown, so the caller can receive criteria that did not pass the whitelist.
		if (attempt >= TOPIC_FILTER_MAX_ATTEMPTS) {
		    return result;
		}
	    }
	}
	if (lastResult != null) {
	    return lastResult;
	}
	throw new IllegalArgumentException(Objects.toString(lastValidationError, "Claude returned empty criteria"));
    }

    /**
     * Null and whitespace count as empty, and the character check runs on the trimmed text.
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
     * Package-private; sends a single user message with the given system prompt and caps the reply
     * at 1024 tokens.
     */
    String requestMessageContent(String apiKey, String model, String systemPrompt, String userPrompt) {
	Map<String, Object> body = Map.of(
		"model",
		model,
		"max_tokens",
		1024,
		"system",
		systemPrompt,
		"messages",
		List.of(Map.of("role", "user", "content", userPrompt)));

	String payload;
	try {
	    payload = objectMapper.writeValueAsString(body);
	} catch (IOException e) {
	    throw new IllegalStateException("Failed to build Claude request", e);
	}

	HttpRequest req = HttpRequest.newBuilder(messagesUri)
		.timeout(Duration.ofSeconds(45))
		.header("Content-Type", "application/json")
		.header("x-api-key", apiKey)
		.header("anthropic-version", ANTHROPIC_VERSION)
		.POST(HttpRequest.BodyPublishers.ofString(payload))
		.build();

	HttpResponse<String> res;
	try {
	    res = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
	} catch (IOException | InterruptedException e) {
	    throw new IllegalStateException("Claude request failed", e);
	}

	// A non-2xx status becomes an IllegalArgumentException with the body appended when present,
	// e.g. status 401 gives "Claude returned HTTP 401: " followed by the error body; that message
	// becomes the validation error in the next retry prompt.
	if (res.statusCode() < 200 || res.statusCode() >= 300) {
	    String msg = "Claude returned HTTP " + res.statusCode();
	    String raw = Objects.toString(res.body(), "").trim();
	    if (!raw.isEmpty()) {
		msg += ": " + raw;
	    }
	    throw new IllegalArgumentException(msg);
	}

	// Pulling the reply text out of the response JSON is delegated to AnthropicCriteriaService.
	return AnthropicCriteriaService.extractAssistantContent(objectMapper, res.body());
    }

    /**
     * Strips wrappers a model may put around a bare filter. Example: a fence line with json, then
     * "orders and not retry" in double quotes, then a closing fence, loses the opening line, the
     * closing fence and the quotes, leaving orders and not retry.
     */
    static String sanitizeTopicFilter(String modelOutput) {
	String text = Objects.toString(modelOutput, "").trim();
	if (text.isEmpty()) {
	    return "";
	}

	// The whole first line is dropped, including any language tag after the fence; a fence with no
	// newline leaves nothing.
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

	// Only one matching pair of outer quotes is removed; a lone leading quote stays.
	if ((text.startsWith("\"") && text.endsWith("\"")) || (text.startsWith("'") && text.endsWith("'"))) {
	    text = text.substring(1, text.length() - 1).trim();
	}

	// Lowercased once, before either prefix is removed; the two prefixes cannot both match, so at
	// most one is stripped.
	String lower = text.toLowerCase();
	if (lower.startsWith("criteria:")) {
	    text = text.substring("criteria:".length()).trim();
	}
	if (lower.startsWith("filter:")) {
	    text = text.substring("filter:".length()).trim();
	}

	// Multi-line answers are flattened: blank lines are dropped and a leading "- " bullet is
	// removed, so "- inv" and "- ord" on two lines become "inv ord".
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
	text = String.join(" ", parts);
	// Collapses tabs and repeated spaces inside lines to single spaces.
	text = text.replaceAll("\\s+", " ").trim();
	return text;
    }

    /**
     * Returns cleaned criteria with a title that is null whenever the caller already has one;
     * throws IllegalArgumentException if cleaning leaves nothing.
     */
    private AiCriteriaResult generateInternal(
	    String apiKey,
	    String model,
	    String userInput,
	    String existingTitle,
	    String systemPrompt,
	    String userPrompt) {
	String content = requestMessageContent(apiKey, model, systemPrompt, userPrompt);

	AiCriteriaResult parsed = AiCriteriaSupport.parseAiResult(objectMapper, content);
	String criteria = sanitizeTopicFilter(parsed.criteria());
	if (criteria.isBlank()) {
	    throw new IllegalArgumentException("Claude returned empty criteria");
	}

	String input = Objects.toString(userInput, "").trim();
	String title = Objects.toString(existingTitle, "").trim();
	String suggestedTitle = Objects.toString(parsed.suggestedTitle(), "").trim();
	// An existing title always wins and suppresses any suggestion. With no existing title, the
	// model's suggestion is kept; if it is blank, a fallback is derived from the input. An empty
	// outcome becomes null. E.g. existing "Billing" with model "Inv Ord" gives null; an empty
	// existing title with a blank model title gives the fallback for the input.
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
     * Fixed grammar instructions. The allowed-character list here names the same characters as
     * TOPIC_FILTER_ALLOWED_PATTERN and the validation message, so keep the three in step.
     */
    private static String topicFilterSystemPrompt() {
	return "You convert user intent into Kafka Streamyard topic-filter syntax. Return ONLY JSON with keys: criteria, title. No markdown, no code fences. "
		+ "The criteria must be a single topic filter string that can match topic names and selected topic metadata. "
		+ "Rules: filters are case-insensitive; use || or the standalone word or for OR; use && or the standalone word and for AND; use ! or the standalone word not for NOT; * is the wildcard operator inside a term and * alone means match all; @presetName references a saved preset; @@partitions or @@prt and @@cleanupPolicy are comparison metadata variables; @@ignoreInternals and @@ignoreConnectors are standalone boolean metadata predicates; use = or == for equality and also allow !=, >, >=, <, <=; use in(a,b,c) as shorthand for grouped OR lists, including wildcard items such as *acct*. Use parentheses () to group boolean expressions and control precedence. Do not use square brackets [], do not use legacy + for AND, and do not use commas as general OR separators outside in(...). Do not output curly braces {}. "
		+ "Allowed characters are letters, digits, ., _, -, spaces, grouping (), list commas inside in(...), operators && || !, wildcard *, preset @, metadata @@, and comparison operators = == != > >= < <=. "
		+ "Prefer the simplest direct valid filter that satisfies the request. Do not add extra exclusions or metadata predicates unless the user asked for them. "
		+ "Treat @@ignoreInternals and @@ignoreConnectors conservatively: only use them when the user explicitly asks to remove internal, connector, MirrorMaker, or system topics. Do not guess that arbitrary business topics should use those predicates. "
		+ "You must study the provided topic-name context and infer naming conventions intelligently. If the topic list suggests abbreviations or prefixes, use them. Examples: pri may mean private, pub may mean public, inv may mean invoice/invoices, ord may mean order/orders. Do not invent unsupported syntax; do infer likely naming shorthand from repeated topic segments. "
	+ "When a human informally lists sibling topic families such as inv and ord, invoices and orders, or auth and user, they often mean either family, not both in the same topic name. Prefer grouped OR such as (inv or ord) unless the topic context strongly suggests both terms commonly appear together in one topic name. For a single excluded term, prefer simple negation such as not cust or !cust. Reserve in(...) for two or more OR alternatives, such as not in(retry,dlq,*acct*). "
	+ "If the user wants to exclude compact topics, express that directly with !@@cleanupPolicy=compact, !@@cp=compact, @@cleanupPolicy!=compact, or @@cp!=compact. Use examples like: orders and not retry ; @@ignoreInternals ; @@ignoreInternals and @@ignoreConnectors ; -fin- and not in(ledger,cashflow,*acct*) ; @billing and @@ignoreInternals and @@partitions>=3 ; @@ignoreConnectors and (auth or user or @@cleanupPolicy=compact) ; (inv or ord) and !@@cp=compact and !cust ; ((crm and cust) or (pub-fin* and payments)) and @@partitions=3. "
		+ "If the user wants to match the literal words and/or/not in topic names, prefer wildcard terms such as *and* or *or*. "
		+ "Do not output CEL, SQL, regex syntax, quoted prose, explanations, arrays, or JSON other than the required object. Use concise valid topic-filter syntax only.";
    }

    /**
     * Prompt for the first attempt. The context is passed as already-serialized JSON text, and the
     * existing title is trimmed so an all-blank title reads as empty.
     */
    private static String topicFilterUserPrompt(String input, String contextJson, String existingTitle) {
	String title = Objects.toString(existingTitle, "").trim();
	return "Convert the following into a Kafka Streamyard topic filter. "
		+ "Output JSON like: {\"criteria\":\"...\",\"title\":\"...\"}."
		+ "\nIf the UI Name field already has a value, keep title empty (\"\"). If the UI Name field is empty, create a short meaningful name for the filter (3-6 words). Do not include generic words like Filter, Topic Filter, Criteria, Query, or Search in the title. Summarize the actual intent instead. Example: prefer Inv Ord not Compacts over Filter Inv Ord."
		+ "\nPrefer the modern syntax from the rules/context JSON. When a filter mixes AND and OR, use parentheses explicitly. Prefer the simplest direct filter. Do not add @@ignoreInternals or @@ignoreConnectors unless the user asked for those exclusions. If the user informally lists sibling topic families like inv and ord, prefer grouped OR such as (inv or ord). For a single excluded term, prefer not cust or !cust instead of in(...)."
		+ "\nExisting title: "
		+ title
		+ "\n\nUser intent:\n"
		+ input
		+ "\n\nTopic filter context JSON (visible topics, saved presets, and rules):\n"
		+ contextJson;
    }

    /**
     * Prompt for attempts after the first. It repeats the title and syntax guidance, then adds the
     * attempt number, the last criteria and the error text; a null prior criteria or error shows
     * as an empty section.
     */
    private static String topicFilterRetryUserPrompt(
	    String input,
	    String contextJson,
	    String existingTitle,
	    String previousCriteria,
	    String validationError,
	    int attempt,
	    int maxAttempts) {
	String title = Objects.toString(existingTitle, "").trim();
	String prior = Objects.toString(previousCriteria, "").trim();
	String error = Objects.toString(validationError, "").trim();
	return "Retry topic-filter generation. "
		+ "Output JSON like: {\"criteria\":\"...\",\"title\":\"...\"}."
		+ "\nThis is retry "
		+ attempt
		+ " of "
		+ maxAttempts
		+ "."
		+ "\nIf the UI Name field already has a value, keep title empty (\"\"). If the UI Name field is empty, create a short meaningful name for the filter (3-6 words). Do not include generic words like Filter, Topic Filter, Criteria, Query, or Search in the title. Summarize the actual intent instead. Example: prefer Inv Ord not Compacts over Filter Inv Ord."
		+ "\nPrefer the modern syntax from the rules/context JSON. When a filter mixes AND and OR, use parentheses explicitly. Prefer the simplest direct filter. Do not add @@ignoreInternals or @@ignoreConnectors unless the user asked for those exclusions. If the user informally lists sibling topic families like inv and ord, prefer grouped OR such as (inv or ord). For a single excluded term, prefer not cust or !cust instead of in(...)."
		+ "\nExisting title: "
		+ title
		+ "\n\nOriginal user intent:\n"
		+ input
		+ "\n\nPrevious invalid criteria:\n"
		+ prior
		+ "\n\nValidation error:\n"
		+ error
	    + "\n\nReturn a corrected topic filter that obeys the same DSL and topic naming rules.\n\nTopic filter context JSON (visible topics, saved presets, and rules):\n"
		+ contextJson;
    }
}
