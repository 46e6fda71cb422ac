/*
 * Exposes the AI-assisted REST endpoints under /api/ai. Each endpoint normalizes the provider key,
 * sends fields copied from the request record to that provider's service, and shapes the service
 * result into a response. Provider selection repeats in each endpoint as a switch on the
 * lower-cased key: the criteria services cover most features, and the topic filter services only
 * the topic filter mode. Generated criteria and calculated view columns are checked by the shared
 * filter engine before they are returned. The playbook endpoints first gather context from the
 * playbook MCP service and then pass it to the chosen provider.
 */
package com.calvilio.kafkastreamyard.api.controller;

import com.calvilio.kafkastreamyard.api.dto.AiCriteriaRequest;
import com.calvilio.kafkastreamyard.api.dto.AiCriteriaResponse;
import com.calvilio.kafkastreamyard.api.dto.AiModelsRequest;
import com.calvilio.kafkastreamyard.api.dto.AiModelsResponse;
import com.calvilio.kafkastreamyard.api.filter.MessageFilterEngine;
import com.calvilio.kafkastreamyard.api.service.AiCriteriaResult;
import com.calvilio.kafkastreamyard.api.service.AiPlaybookAssistantResult;
import com.calvilio.kafkastreamyard.api.service.AiSampleDataResult;
import com.calvilio.kafkastreamyard.api.service.AiViewColumnsResult;
import com.calvilio.kafkastreamyard.api.service.AnthropicCriteriaService;
import com.calvilio.kafkastreamyard.api.service.AnthropicTopicFilterService;
import com.calvilio.kafkastreamyard.api.service.GeminiCriteriaService;
import com.calvilio.kafkastreamyard.api.service.GeminiTopicFilterService;
import com.calvilio.kafkastreamyard.api.service.OpenAiCriteriaService;
import com.calvilio.kafkastreamyard.api.service.OpenAiTopicFilterService;
import com.calvilio.kafkastreamyard.api.service.OpenRouterCriteriaService;
import com.calvilio.kafkastreamyard.api.service.OpenRouterTopicFilterService;
import com.calvilio.kafkastreamyard.api.service.PlaybookMcpService;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/ai")
@CrossOrigin(origins = "*")
public class AiController {
  /**
   * Each provider has a pair of services. The criteria service handles criteria, computed
   * expressions, view columns, sample data, model listing and both assistants, while the topic
   * filter service is only used to generate and validate topic filters.
   */
  private final OpenAiCriteriaService openAiCriteriaService;
  private final OpenAiTopicFilterService openAiTopicFilterService;
  private final AnthropicCriteriaService anthropicCriteriaService;
  private final AnthropicTopicFilterService anthropicTopicFilterService;
  private final GeminiCriteriaService geminiCriteriaService;
  private final GeminiTopicFilterService geminiTopicFilterService;
  private final OpenRouterCriteriaService openRouterCriteriaService;
  private final OpenRouterTopicFilterService openRouterTopicFilterService;
  /**
   * Supplies the playbook tool catalog, direct tool calls and the context built for the playbook
   * assistant.
   */
  private final PlaybookMcpService playbookMcpService;
  /**
   * Validates generated criteria, computed expressions and calculated view column expressions,
   * always under the "criteria" label.
   */
  private final MessageFilterEngine filterEngine;

  /**
   * One entry of the tool catalog, copied field by field from the playbook service's tool list.
   */
  public record PlaybookAiToolDescriptorResponse(
      String name,
      String description,
      boolean requiresConnection) {}

  public record PlaybookAiToolCatalogResponse(
      String server,
      List<PlaybookAiToolDescriptorResponse> tools) {}

  /**
   * Body for a direct tool call; only tool is checked here, and connectionId, topicNames and limit
   * go to the playbook service unchanged, possibly null.
   */
  public record PlaybookAiToolCallRequest(
      String tool,
      String connectionId,
      List<String> topicNames,
      Integer limit) {}

  public record PlaybookAiToolCallResponse(
      String tool,
      Object result) {}

  /**
   * Body for the playbook assistant; input must be non-blank, while connectionId and topicNames
   * select the context built before any provider is called.
   */
  public record PlaybookAiAssistantRequest(
      String provider,
      String apiKey,
      String model,
      String input,
      String connectionId,
      List<String> topicNames,
      String existingTitle,
      String currentScript) {}

  /**
   * suggestedTitle is null when the provider gave none, but script becomes an empty string rather
   * than null.
   */
  public record PlaybookAiAssistantResponse(
      String reply,
      String suggestedTitle,
      String script,
      List<String> usedTools) {}

  /**
   * Turned into a role/content map before it reaches a provider service, with null parts replaced
   * by empty strings.
   */
  public record ProductAssistantMessage(String role, String content) {}

  public record ProductAssistantRequest(
      String provider,
      String apiKey,
      String model,
      List<ProductAssistantMessage> messages,
      String context) {}

  public record ProductAssistantResponse(String reply) {}

  /**
   * The draft, reference and JSON fields are forwarded as strings and are not parsed here.
   */
  public record AiSampleDataRequest(
      String provider,
      String apiKey,
      String model,
      String input,
      String currentDraftJson,
      String referenceText) {}

  /**
   * Unlike the criteria endpoint, this endpoint forwards the model and JSON fields without
   * trimming them.
   */
  public record AiViewColumnsRequest(
      String provider,
      String apiKey,
      String model,
      String input,
      String samplesJson,
      String availableColumnsJson,
      String existingColumnsJson) {}

  public AiController(
      OpenAiCriteriaService openAiCriteriaService,
      OpenAiTopicFilterService openAiTopicFilterService,
      AnthropicCriteriaService anthropicCriteriaService,
      AnthropicTopicFilterService anthropicTopicFilterService,
      GeminiCriteriaService geminiCriteriaService,
      GeminiTopicFilterService geminiTopicFilterService,
      OpenRouterCriteriaService openRouterCriteriaService,
      OpenRouterTopicFilterService openRouterTopicFilterService,
      PlaybookMcpService playbookMcpService,
      MessageFilterEngine filterEngine) {
    this.openAiCriteriaService = openAiCriteriaService;
    this.openAiTopicFilterService = openAiTopicFilterService;
    this.anthropicCriteriaService = anthropicCriteriaService;
    this.anthropicTopicFilterService = anthropicTopicFilterService;
    this.geminiCriteriaService = geminiCriteriaService;
    this.geminiTopicFilterService = geminiTopicFilterService;
    this.openRouterCriteriaService = openRouterCriteriaService;
    this.openRouterTopicFilterService = openRouterTopicFilterService;
    this.playbookMcpService = playbookMcpService;
    this.filterEngine = filterEngine;
  }

  /**
   * Generates an expression for one of three modes and returns it with any validation error
   * instead of failing, so the draft and its error can be sent back later with operation "repair".
   */
  @PostMapping("/criteria")
  public AiCriteriaResponse criteria(@RequestBody AiCriteriaRequest request) {
    if (request == null) throw new IllegalArgumentException("Missing request body");

    String provider = normalizeProvider(request.provider());
    // Matching is case-insensitive, but error messages echo the trimmed provider as sent; for
    // example, "OpenAI" matches the openai branch.
    String normalizedProvider = provider.toLowerCase(Locale.ROOT);
    String model = Objects.toString(request.model(), "").trim();
    // A null or blank mode falls back to message_filter; any mode other than topic_filter and
    // computed_field, unknown ones included, reaches the plain criteria generator in the last
    // branch.
    String mode = Objects.toString(request.mode(), "message_filter").trim();
    if (mode.isEmpty()) mode = "message_filter";
    String normalizedMode = mode.toLowerCase(Locale.ROOT);
    // Resolved before dispatch so that a repair request in topic_filter mode is rejected before
    // any provider is called.
    String criteriaInput = resolveCriteriaInput(request, normalizedMode);

    // Topic filter generation takes the raw request input and the context JSON instead of
    // criteriaInput and the sample message; repair was already rejected for this mode, so the only
    // difference from criteriaInput is the trimming.
    AiCriteriaResult result = normalizedMode.equals("topic_filter")
        ? switch (normalizedProvider) {
            case "openai" -> openAiTopicFilterService.generateTopicFilter(
                request.apiKey(),
                model,
                request.input(),
                request.contextJson(),
                request.existingTitle());
            case "claude" -> anthropicTopicFilterService.generateTopicFilter(
                request.apiKey(),
                model,
                request.input(),
                request.contextJson(),
                request.existingTitle());
            case "gemini" -> geminiTopicFilterService.generateTopicFilter(
                request.apiKey(),
                model,
                request.input(),
                request.contextJson(),
                request.existingTitle());
            case "openrouter" -> openRouterTopicFilterService.generateTopicFilter(
                request.apiKey(),
                model,
                request.input(),
                request.contextJson(),
                request.existingTitle());
            // Unknown providers fail here, so the validation step below only ever sees the four
            // known keys.
            default -> throw new IllegalArgumentException("Unsupported AI provider: " + provider);
          }
        : normalizedMode.equals("computed_field")
            ? switch (normalizedProvider) {
                case "openai" -> openAiCriteriaService.generateComputedExpression(
                    request.apiKey(),
                    model,
                    criteriaInput,
                    request.sampleMessageJson(),
                    request.existingTitle());
                case "claude" -> anthropicCriteriaService.generateComputedExpression(
                    request.apiKey(),
                    model,
                    criteriaInput,
                    request.sampleMessageJson(),
                    request.existingTitle());
                case "gemini" -> geminiCriteriaService.generateComputedExpression(
                    request.apiKey(),
                    model,
                    criteriaInput,
                    request.sampleMessageJson(),
                    request.existingTitle());
                case "openrouter" -> openRouterCriteriaService.generateComputedExpression(
                    request.apiKey(),
                    model,
                    criteriaInput,
                    request.sampleMessageJson(),
                    request.existingTitle());
                default -> throw new IllegalArgumentException("Unsupported AI provider: " + provider);
              }
        : switch (normalizedProvider) {
            case "openai" -> openAiCriteriaService.generateCriteria(
                request.apiKey(),
                model,
                criteriaInput,
                request.sampleMessageJson(),
                request.existingTitle());
            case "claude" -> anthropicCriteriaService.generateCriteria(
                request.apiKey(),
                model,
                criteriaInput,
                request.sampleMessageJson(),
                request.existingTitle());
            case "gemini" -> geminiCriteriaService.generateCriteria(
                request.apiKey(),
                model,
                criteriaInput,
                request.sampleMessageJson(),
                request.existingTitle());
            case "openrouter" -> openRouterCriteriaService.generateCriteria(
                request.apiKey(),
                model,
                criteriaInput,
                request.sampleMessageJson(),
                request.existingTitle());
            default -> throw new IllegalArgumentException("Unsupported AI provider: " + provider);
          };

    String criteria = result.criteria();
    // Stays null when validation passes, so a null error in the response means the validator
    // accepted the criteria.
    String validationError = null;
    // A topic filter is validated by the service of the provider that produced it; the final else
    // covers openai, the only key left after the switch.
    if (normalizedMode.equals("topic_filter")) {
      try {
        if (normalizedProvider.equals("claude")) {
          anthropicTopicFilterService.validateTopicFilter(criteria);
        } else if (normalizedProvider.equals("gemini")) {
          geminiTopicFilterService.validateTopicFilter(criteria);
        } else if (normalizedProvider.equals("openrouter")) {
          openRouterTopicFilterService.validateTopicFilter(criteria);
        } else {
          openAiTopicFilterService.validateTopicFilter(criteria);
        }
      } catch (IllegalArgumentException e) {
        validationError = e.getMessage();
      }
    } else {
      // Both message_filter and computed_field output go through the filter engine, and an
      // IllegalArgumentException from either validator becomes the validationError field instead
      // of an error response.
      try {
        filterEngine.validate(criteria, "criteria");
      } catch (IllegalArgumentException e) {
        validationError = e.getMessage();
      }
    }

    return new AiCriteriaResponse(criteria, validationError, result.suggestedTitle());
  }

  /**
   * Asks the provider for view column definitions and then checks every calculated column; unlike
   * in criteria, a validation failure here propagates as an exception instead of being returned.
   */
  @PostMapping("/view-columns")
  public AiViewColumnsResult viewColumns(@RequestBody AiViewColumnsRequest request) {
    if (request == null) throw new IllegalArgumentException("Missing request body");
    String provider = normalizeProvider(request.provider());
    AiViewColumnsResult result = switch (provider.toLowerCase(Locale.ROOT)) {
      case "openai" -> openAiCriteriaService.generateViewColumns(
          request.apiKey(),
          request.model(),
          request.input(),
          request.samplesJson(),
          request.availableColumnsJson(),
          request.existingColumnsJson());
      case "claude" -> anthropicCriteriaService.generateViewColumns(
          request.apiKey(),
          request.model(),
          request.input(),
          request.samplesJson(),
          request.availableColumnsJson(),
          request.existingColumnsJson());
      case "gemini" -> geminiCriteriaService.generateViewColumns(
          request.apiKey(),
          request.model(),
          request.input(),
          request.samplesJson(),
          request.availableColumnsJson(),
          request.existingColumnsJson());
      case "openrouter" -> openRouterCriteriaService.generateViewColumns(
          request.apiKey(),
          request.model(),
          request.input(),
          request.samplesJson(),
          request.availableColumnsJson(),
          request.existingColumnsJson());
      default -> throw new IllegalArgumentException("Unsupported AI provider: " + provider);
    };
    // Only columns whose source is exactly "calculated" (case-sensitive) have their expression
    // checked; all other columns are returned as generated.
    for (AiViewColumnsResult.Column column : result.columns()) {
      if (column.source().equals("calculated")) filterEngine.validate(column.expression(), "criteria");
    }
    return result;
  }

  /**
   * Returns the provider's generated sample data unchanged, with no validation step.
   */
  @PostMapping("/sample-data")
  public AiSampleDataResult sampleData(@RequestBody AiSampleDataRequest request) {
    if (request == null) throw new IllegalArgumentException("Missing request body");
    String provider = normalizeProvider(request.provider());
    return switch (provider.toLowerCase(Locale.ROOT)) {
      case "openai" -> openAiCriteriaService.generateSampleData(
          request.apiKey(),
          request.model(),
          request.input(),
          request.currentDraftJson(),
          request.referenceText());
      case "claude" -> anthropicCriteriaService.generateSampleData(
          request.apiKey(),
          request.model(),
          request.input(),
          request.currentDraftJson(),
          request.referenceText());
      case "gemini" -> geminiCriteriaService.generateSampleData(
          request.apiKey(),
          request.model(),
          request.input(),
          request.currentDraftJson(),
          request.referenceText());
      case "openrouter" -> openRouterCriteriaService.generateSampleData(
          request.apiKey(),
          request.model(),
          request.input(),
          request.currentDraftJson(),
          request.referenceText());
      default -> throw new IllegalArgumentException("Unsupported AI provider: " + provider);
    };
  }

  /**
   * Pairs the lower-cased provider key with a fixed model id for that provider and the models the
   * provider lists for the given key; the fixed id is a constant here and is never checked against
   * that list.
   */
  @PostMapping("/models")
  public AiModelsResponse models(@RequestBody AiModelsRequest request) {
    if (request == null) throw new IllegalArgumentException("Missing request body");
    String provider = normalizeProvider(request.provider());
    String normalizedProvider = provider.toLowerCase(Locale.ROOT);
    return switch (normalizedProvider) {
      case "openai" -> new AiModelsResponse(
          normalizedProvider,
          "gpt-4o-mini",
          openAiCriteriaService.listModels(request.apiKey()));
      case "claude" -> new AiModelsResponse(
          normalizedProvider,
          "claude-sonnet-5",
          anthropicCriteriaService.listModels(request.apiKey()));
      case "gemini" -> new AiModelsResponse(
          normalizedProvider,
          "gemini-flash-latest",
          geminiCriteriaService.listModels(request.apiKey()));
      // The model listing for every provider, openrouter included, goes through its criteria
      // service; the topic filter services are never asked for models.
      case "openrouter" -> new AiModelsResponse(
          normalizedProvider,
          "~openai/gpt-latest",
          openRouterCriteriaService.listModels(request.apiKey()));
      default -> throw new IllegalArgumentException("Unsupported AI provider: " + provider);
    };
  }

  /**
   * Forwards the conversation and context to the provider and guarantees a non-blank, trimmed
   * reply.
   */
  @PostMapping("/assistant")
  public ProductAssistantResponse productAssistant(@RequestBody ProductAssistantRequest request) {
    if (request == null) throw new IllegalArgumentException("Missing request body");
    String provider = normalizeProvider(request.provider());
    String normalizedProvider = provider.toLowerCase(Locale.ROOT);
    // Map.of rejects null values, so null roles and contents become empty strings, null messages
    // are dropped, and a null list becomes empty; for example, [null, {role:"user"}] yields one
    // map with role "user" and content "".
    List<Map<String, String>> messages = request.messages() == null
        ? List.of()
        : request.messages().stream()
            .filter(Objects::nonNull)
            .map(message -> Map.of(
                "role", Objects.toString(message.role(), ""),
                "content", Objects.toString(message.content(), "")))
            .toList();
    String rawReply = switch (normalizedProvider) {
      case "openai" -> openAiCriteriaService.generateProductAssistant(
          request.apiKey(),
          request.model(),
          messages,
          request.context());
      case "claude" -> anthropicCriteriaService.generateProductAssistant(
          request.apiKey(),
          request.model(),
          messages,
          request.context());
      case "gemini" -> geminiCriteriaService.generateProductAssistant(
          request.apiKey(),
          request.model(),
          messages,
          request.context());
      case "openrouter" -> openRouterCriteriaService.generateProductAssistant(
          request.apiKey(),
          request.model(),
          messages,
          request.context());
      default -> throw new IllegalArgumentException("Unsupported AI provider: " + provider);
    };
    // A null or whitespace-only reply from the provider is turned into an error rather than an
    // empty response.
    String normalizedReply = Objects.toString(rawReply, "").trim();
    if (normalizedReply.isEmpty()) throw new IllegalArgumentException("AI provider returned an empty reply");
    return new ProductAssistantResponse(normalizedReply);
  }

  /**
   * Lists the playbook tools under a fixed server name, exposing only each tool's name, its
   * description and whether it needs a connection.
   */
  @GetMapping("/playbook/tools")
  public PlaybookAiToolCatalogResponse playbookTools() {
    List<PlaybookAiToolDescriptorResponse> tools = playbookMcpService.listTools().stream()
        .map(tool -> new PlaybookAiToolDescriptorResponse(
            tool.name(),
            tool.description(),
            tool.requiresConnection()))
        .toList();
    return new PlaybookAiToolCatalogResponse("kafka-streamyard-playbook-mcp", tools);
  }

  /**
   * Runs one playbook tool by its trimmed name and echoes that name together with the raw result
   * object.
   */
  @PostMapping("/playbook/tool-call")
  public PlaybookAiToolCallResponse playbookToolCall(@RequestBody PlaybookAiToolCallRequest request) {
    if (request == null) throw new IllegalArgumentException("Missing request body");
    String tool = Objects.toString(request.tool(), "").trim();
    if (tool.isEmpty()) throw new IllegalArgumentException("Missing tool name");
    return new PlaybookAiToolCallResponse(
        tool,
        playbookMcpService.callTool(tool, request.connectionId(), request.topicNames(), request.limit()));
  }

  /**
   * Builds playbook context through the MCP service and asks the provider for a reply and script.
   * It then fills any gaps, so the response always has a non-blank reply and a tool list whenever
   * the context supplies one.
   */
  @PostMapping("/playbook/assistant")
  public PlaybookAiAssistantResponse playbookAssistant(@RequestBody PlaybookAiAssistantRequest request) {
    if (request == null) throw new IllegalArgumentException("Missing request body");
    String input = Objects.toString(request.input(), "").trim();
    if (input.isEmpty()) throw new IllegalArgumentException("Missing AI input");

    String provider = normalizeProvider(request.provider());
    String normalizedProvider = provider.toLowerCase(Locale.ROOT);
    // The context is built before the provider is checked, so an unsupported provider still
    // triggers the context lookup before the switch fails.
    PlaybookMcpService.AssistantContext assistantContext = playbookMcpService.buildAssistantContext(
        request.connectionId(),
        request.topicNames());

    AiPlaybookAssistantResult generated = switch (normalizedProvider) {
      case "openai" -> openAiCriteriaService.generatePlaybookAssistant(
          request.apiKey(),
          request.model(),
          input,
          assistantContext.contextJson(),
          request.existingTitle(),
          request.currentScript(),
          assistantContext.usedTools());
      case "claude" -> anthropicCriteriaService.generatePlaybookAssistant(
          request.apiKey(),
          request.model(),
          input,
          assistantContext.contextJson(),
          request.existingTitle(),
          request.currentScript(),
          assistantContext.usedTools());
      case "gemini" -> geminiCriteriaService.generatePlaybookAssistant(
          request.apiKey(),
          request.model(),
          input,
          assistantContext.contextJson(),
          request.existingTitle(),
          request.currentScript(),
          assistantContext.usedTools());
      case "openrouter" -> openRouterCriteriaService.generatePlaybookAssistant(
          request.apiKey(),
          request.model(),
          input,
          assistantContext.contextJson(),
          request.existingTitle(),
          request.currentScript(),
          assistantContext.usedTools());
      default -> throw new IllegalArgumentException("Unsupported AI provider: " + provider);
    };

    String reply = Objects.toString(generated.reply(), "").trim();
    // A blank reply is replaced by one of two fixed messages, chosen by whether the generated
    // script is blank after trimming.
    if (reply.isEmpty()) {
      reply = Objects.toString(generated.script(), "").trim().isEmpty()
          ? "Reviewed the available playbook context."
          : "Generated a playbook draft based on the available MCP context.";
    }
    String title = Objects.toString(generated.suggestedTitle(), "").trim();
    String script = Objects.toString(generated.script(), "").trim();
    // If the provider reports no used tools, the tools recorded by the context builder are
    // reported instead; for example, null or [] from the provider yields
    // assistantContext.usedTools().
    List<String> usedTools = generated.usedTools() == null || generated.usedTools().isEmpty()
        ? assistantContext.usedTools()
        : generated.usedTools();
    return new PlaybookAiAssistantResponse(reply, title.isEmpty() ? null : title, script, usedTools);
  }

  /**
   * Produces the text sent to the generator: the trimmed input for any operation other than
   * repair, or a repair prompt built from the current criteria and its validation error. Operation
   * defaults to generate and is compared trimmed and lower-cased, so " Repair " counts as repair.
   */
  static String resolveCriteriaInput(AiCriteriaRequest request, String normalizedMode) {
    String input = Objects.toString(request.input(), "").trim();
    String operation = Objects.toString(request.operation(), "generate").trim().toLowerCase(Locale.ROOT);
    if (!operation.equals("repair")) return input;
    // Repair is accepted for message_filter, computed_field and any other non-topic mode, but
    // never for topic_filter.
    if (normalizedMode.equals("topic_filter")) {
      throw new IllegalArgumentException("AI repair is only supported for SL message criteria");
    }
    String currentCriteria = Objects.toString(request.currentCriteria(), "").trim();
    String validationError = Objects.toString(request.validationError(), "").trim();
    // Both parts are required for repair, and the original input is left out of the repair prompt
    // entirely.
    if (currentCriteria.isEmpty()) throw new IllegalArgumentException("Missing current SL criteria");
    if (validationError.isEmpty()) throw new IllegalArgumentException("Missing SL validation error");
    // The error comes before the criteria; for example, error "x" and criteria "y" give a prompt
    // ending with the line x, a blank line, the criteria heading and then y, with no trailing
    // newline because the closing delimiter follows the last placeholder.
    return """
        Repair the existing SL criteria below. Preserve its intended filtering behavior and change only what is needed to make it valid. Use the validation error as the primary diagnosis. Return the complete corrected SL expression.

        Validation error:
        %s

        Current SL criteria:
        %s""".formatted(validationError, currentCriteria);
  }

  /**
   * Defaults a null or blank provider to openai and trims it but keeps its case; callers
   * lower-case the result for matching and keep this form for error messages.
   */
  private static String normalizeProvider(String providerRaw) {
    String provider = Objects.toString(providerRaw, "openai").trim();
    if (provider.isEmpty()) provider = "openai";
    return provider;
  }

}
