/*
 * Decides whether a Kafka record passes a user filter string, and evaluates value expressions,
 * with the parsing and evaluation delegated to CriteriaLogicEngine. In matchesForTopic, a leading
 * single quote selects a case-insensitive substring search over key, value and headers. Otherwise
 * parseFilter strips an optional top-level count(...) or countUnique(...) wrapper. The remaining
 * expression is normalized, compiled once into a cache shared by all callers, and run against an
 * Input built from the record. validate takes the same parse and compile path but throws prefixed
 * errors, while matching turns failures into false and evalValue turns them into null.
 */
package com.calvilio.kafkastreamyard.api.filter;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.common.header.Header;
import org.springframework.stereotype.Service;

@Service
public class MessageFilterEngine {
  public enum FilterMode {
    NORMAL,
    COUNT,
    COUNT_UNIQUE
  }

  /**
   * Holds the detected mode and the expression to compile: the inner text for a wrapper, or the
   * whole trimmed filter for NORMAL.
   */
  public record ParsedFilter(FilterMode mode, String expr) {}

  private final CriteriaLogicEngine criteriaLogicEngine;
  /**
   * Keyed by the normalized expression, so spellings that normalize the same share one compiled
   * program; boolean programs and value programs live in separate maps.
   */
  private final ConcurrentHashMap<String, CriteriaLogicEngine.Program> criteriaProgramCache = new ConcurrentHashMap<>();
  private final ConcurrentHashMap<String, CriteriaLogicEngine.ValueProgram> criteriaValueProgramCache = new ConcurrentHashMap<>();

  public MessageFilterEngine(ObjectMapper objectMapper) {
    this.criteriaLogicEngine = new CriteriaLogicEngine(objectMapper);
  }

  public boolean matches(
      String filter,
      String key,
      String value,
      long timestampMillis,
      int partition,
      long offset,
      Iterable<Header> headers,
      String keyFormat,
      String messageFormat) {
    // The filter language and topic default to null on this path.
    return matches(filter, null, key, value, timestampMillis, partition, offset, headers, keyFormat, messageFormat);
  }

  public boolean matches(
      String filter,
      String filterLanguage,
      String key,
      String value,
      long timestampMillis,
      int partition,
      long offset,
      Iterable<Header> headers,
      String keyFormat,
      String messageFormat) {
    return matchesForTopic(
        filter, filterLanguage, null, key, value, timestampMillis, partition, offset, headers, keyFormat, messageFormat);
  }

  public boolean matchesForTopic(
      String filter,
      String filterLanguage,
      String topic,
      String key,
      String value,
      long timestampMillis,
      int partition,
      long offset,
      Iterable<Header> headers,
      String keyFormat,
      String messageFormat) {
    if (filter == null || filter.isBlank()) return true;

    String raw = filter.trim();
    // Only the leading quote is removed and the rest is lowercased, so the filter 'Err searches
    // for "err" and matches a value containing "ERROR".
    if (raw.startsWith("'")) return matchesTextSearch(raw.substring(1).toLowerCase(Locale.ROOT), key, value, headers);

    ParsedFilter parsed = parseFilter(filter);
    if (parsed.mode() == FilterMode.NORMAL) {
      return matchesCriteriaLogic(parsed.expr(), topic, key, value, timestampMillis, partition, offset, headers, keyFormat, messageFormat);
    }
    // A count(...) wrapper filters records exactly as its inner expression would.
    if (parsed.mode() == FilterMode.COUNT) {
      return matchesCriteriaLogic(parsed.expr(), topic, key, value, timestampMillis, partition, offset, headers, keyFormat, messageFormat);
    }
    // Only COUNT_UNIQUE reaches here, so countUnique filters never select records through this
    // method.
    return false;
  }

  public void validate(String filter, String filterLanguage) {
    // Validates Criteria Logic syntax.
    if (filter == null || filter.isBlank()) return;

    // Fast path for non-CL plain-text searches.
    if (filter.trim().startsWith("'")) return;

    ParsedFilter parsed = parseFilter(filter);
    try {
      if (parsed.mode() == FilterMode.NORMAL) {
        compileCriteriaProgram(parsed.expr());
        return;
      }
      if (parsed.mode() == FilterMode.COUNT) {
        compileCriteriaProgram(parsed.expr());
        return;
      }
      if (parsed.mode() == FilterMode.COUNT_UNIQUE) {
        // Checks the shape before compiling, so a comparison inside countUnique gets its own
        // message instead of being compiled as a value.
        assertCountUniqueLooksLikeFieldExpression(parsed.expr());
        compileCriteriaValueProgram(parsed.expr());
        return;
      }
    } catch (RuntimeException e) {
      // Compile failures are rethrown with an "SL syntax error:" prefix; errors from parseFilter
      // above come from outside this try and pass through unprefixed.
      throw syntaxError("SL", e);
    }
  }

  public FilterMode modeOf(String filter) {
    return parseFilter(filter).mode();
  }

  public String unwrapAggregateExpression(String filter) {
    return parseFilter(filter).expr();
  }

  public Object evaluateValue(
      String expr,
      String key,
      String value,
      long timestampMillis,
      int partition,
      long offset,
      Iterable<Header> headers,
      String keyFormat,
      String messageFormat) {
    // A blank expression yields null without compiling anything.
    if (expr == null || expr.isBlank()) return null;
    CriteriaLogicEngine.ValueProgram program = compileCriteriaValueProgram(expr);
    // The topic slot is null here, unlike in matchesForTopic.
    CriteriaLogicEngine.Input input =
        new CriteriaLogicEngine.Input(
            key,
            value,
            null,
            timestampMillis,
            partition,
            offset,
            headers,
            keyFormat,
            messageFormat);
    return program.eval(input);
  }

  public Object evalValue(
      String expr,
      String key,
      String value,
      long timestampMillis,
      int partition,
      long offset,
      Iterable<Header> headers,
      String keyFormat,
      String messageFormat) {
    try {
      return evaluateValue(expr, key, value, timestampMillis, partition, offset, headers, keyFormat, messageFormat);
    } catch (RuntimeException ignored) {
      // Any runtime failure in compiling or evaluating becomes null, so callers cannot tell a
      // failed expression from one whose value is null.
      return null;
    }
  }

  private boolean matchesCriteriaLogic(
      String filter,
      String topic,
      String key,
      String value,
      long timestampMillis,
      int partition,
      long offset,
      Iterable<Header> headers,
      String keyFormat,
      String messageFormat) {
    CriteriaLogicEngine.Program program;
    try {
      // An expression that fails to compile makes the record not match instead of throwing.
      program = compileCriteriaProgram(filter);
    } catch (RuntimeException ignored) {
      return false;
    }
    try {
      CriteriaLogicEngine.Input input =
          new CriteriaLogicEngine.Input(
              key,
              value,
              topic,
              timestampMillis,
              partition,
              offset,
              headers,
              keyFormat,
              messageFormat);
      return program.eval(input);
    } catch (Exception ignored) {
      return false;
    }
  }

  private CriteriaLogicEngine.Program compileCriteriaProgram(String filter) {
    String expr = CriteriaLogicEngine.Preprocessor.normalize(filter);
    // If compile throws, computeIfAbsent stores nothing, so an invalid expression is compiled
    // again on every call.
    return criteriaProgramCache.computeIfAbsent(expr, criteriaLogicEngine::compile);
  }

  private static boolean matchesTextSearch(String query, String key, String value, Iterable<Header> headers) {
    // The filter "'" alone gives an empty query, which matches every record.
    if (query.isEmpty()) return true;

    if (containsText(key, query)) return true;
    if (containsText(value, query)) return true;

    if (headers == null) return false;

    // Headers are joined as key=value lines, so a query can span a header's name and value, for
    // example "trace=abc".
    StringBuilder sb = new StringBuilder();
    for (Header h : headers) {
      if (h == null) continue;

      if (h.key() != null) sb.append(h.key());
      sb.append('=');

      byte[] v = h.value();
      // Header bytes are decoded as UTF-8 before the case-insensitive comparison.
      if (v != null) sb.append(new String(v, StandardCharsets.UTF_8));
      sb.append('\n');
    }

    return containsText(sb.toString(), query);
  }

  private static boolean containsText(String value, String queryLower) {
    return value != null && value.toLowerCase(Locale.ROOT).contains(queryLower);
  }

  private CriteriaLogicEngine.ValueProgram compileCriteriaValueProgram(String filter) {
    String expr = CriteriaLogicEngine.Preprocessor.normalize(filter);
    return criteriaValueProgramCache.computeIfAbsent(expr, criteriaLogicEngine::compileValue);
  }

  private ParsedFilter parseFilter(String filter) {
    String raw = filter == null ? "" : filter.trim();
    // A null or blank filter becomes NORMAL with an empty expression.
    if (raw.isEmpty()) return new ParsedFilter(FilterMode.NORMAL, "");

    AggregateWrapper wrapper = tryParseAggregateWrapper(raw);
    if (wrapper == null) return new ParsedFilter(FilterMode.NORMAL, raw);

    if (wrapper.mode == FilterMode.COUNT) return new ParsedFilter(FilterMode.COUNT, wrapper.inner);
    if (wrapper.mode == FilterMode.COUNT_UNIQUE) return new ParsedFilter(FilterMode.COUNT_UNIQUE, wrapper.inner);
    return new ParsedFilter(FilterMode.NORMAL, raw);
  }

  private static final class AggregateWrapper {
    private final FilterMode mode;
    private final String inner;

    private AggregateWrapper(FilterMode mode, String inner) {
      this.mode = mode;
      this.inner = inner;
    }
  }

  private static AggregateWrapper tryParseAggregateWrapper(String raw) {
    String s = raw == null ? "" : raw.trim();
    if (s.isEmpty()) return null;

    // Support a single top-level wrapper:
    //  - count(<expression>)
    //  - countUnique(<expression>)
    // Nested wrappers are rejected.
    FilterMode mode = null;
    // The two probes cannot both succeed: for "countUnique(x)" the "count" probe sees 'U' instead
    // of '(', and for "count(x)" the "countunique" prefix does not match.
    int openParen = indexOfTopLevelFunctionOpenParen(s, "count");
    String fn = null;
    if (openParen >= 0) {
      mode = FilterMode.COUNT;
      fn = "count";
    }

    int openParenUnique = indexOfTopLevelFunctionOpenParen(s, "countunique");
    if (openParenUnique >= 0) {
      mode = FilterMode.COUNT_UNIQUE;
      fn = "countunique";
      openParen = openParenUnique;
    }

    if (mode == null || fn == null) return null;

    int close = findMatchingParen(s, openParen);
    if (close < 0) throw new IllegalArgumentException("Unclosed ')' for " + fn + "(...)");
    String tail = s.substring(close + 1).trim();
    if (!tail.isEmpty()) {
      throw new IllegalArgumentException("Unexpected trailing tokens after " + fn + "(...)");
    }

    String inner = s.substring(openParen + 1, close).trim();
    if (inner.isEmpty()) throw new IllegalArgumentException(fn + "(...) requires an expression");

    // Rejects input such as count(countUnique(x)); field paths like value.count are excluded by
    // looksLikeAggregateAt.
    if (containsAggregateWrapper(inner)) throw new IllegalArgumentException("Nested count/countUnique is not supported");
    return new AggregateWrapper(mode, inner);
  }

  /**
   * Matches the function name case-insensitively, but only at the very start of the string, with
   * optional whitespace before '('; for "COUNT (x)" it returns 6.
   */
  private static int indexOfTopLevelFunctionOpenParen(String expr, String functionLower) {
    if (expr == null) return -1;
    String s = expr.trim();
    // The guard keeps the prefix substring within bounds.
    if (s.length() < functionLower.length() + 1) return -1;

    String prefix = s.substring(0, functionLower.length());
    if (!prefix.equalsIgnoreCase(functionLower)) return -1;

    int i = functionLower.length();
    while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    if (i >= s.length() || s.charAt(i) != '(') return -1;
    return i;
  }

  /**
   * Starts at the opening parenthesis so depth becomes 1 there; quoted text is skipped, so in
   * count(a == ')') the quoted ')' is not counted and the last character is returned.
   */
  private static int findMatchingParen(String s, int openIdx) {
    int depth = 0;
    Character quote = null;
    for (int i = openIdx; i < s.length(); i++) {
      char c = s.charAt(i);
      if (quote != null) {
        // Inside quotes a backslash skips the next character, so an escaped quote does not end the
        // string.
        if (c == '\\' && i + 1 < s.length()) {
          i++;
          continue;
        }
        if (c == quote) quote = null;
        continue;
      }

      if (c == '\'' || c == '"') {
        quote = c;
        continue;
      }

      if (c == '(') {
        depth++;
      } else if (c == ')') {
        depth--;
        if (depth == 0) return i;
      }
    }
    return -1;
  }

  private static boolean containsAggregateWrapper(String expr) {
    String s = expr == null ? "" : expr;
    boolean inSingle = false;
    boolean inDouble = false;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // A backslash skips the next character even outside quotes.
      if (c == '\\') {
        i++;
        continue;
      }
      if (!inDouble && c == '\'') {
        inSingle = !inSingle;
        continue;
      }
      if (!inSingle && c == '"') {
        inDouble = !inDouble;
        continue;
      }
      // Only text outside both kinds of quote is probed for a wrapper name.
      if (inSingle || inDouble) continue;

      if (looksLikeAggregateAt(s, i, "count")) return true;
      if (looksLikeAggregateAt(s, i, "countunique")) return true;
    }
    return false;
  }

  private static boolean looksLikeAggregateAt(String s, int idx, String fnLower) {
    if (idx < 0) return false;
    if (idx + fnLower.length() > s.length()) return false;

    // Do not treat field paths like context.count / event.count as wrappers.
    if (idx > 0) {
      char before = s.charAt(idx - 1);
      if (before == '.') return false;
      // A name preceded by an identifier character is part of a longer word or path, for example
      // "mycount(" or "@count(".
      if (Character.isLetterOrDigit(before) || before == '_' || before == '@') return false;
    }

    String sub = s.substring(idx, idx + fnLower.length());
    if (!sub.equalsIgnoreCase(fnLower)) return false;

    int j = idx + fnLower.length();
    while (j < s.length() && Character.isWhitespace(s.charAt(j))) j++;
    // Whitespace may separate the name from '(', matching the top-level probe.
    return j < s.length() && s.charAt(j) == '(';
  }

  private static void assertCountUniqueLooksLikeFieldExpression(String expr) {
    String s = expr == null ? "" : expr;
    // Quoted text is blanked first, so countUnique(value == '>') is rejected for its ==, not for
    // the quoted '>'.
    String masked = maskQuotedText(s);
    String lower = masked.toLowerCase(Locale.ROOT);

    // The lone ">" and "<" checks also cover ">=" and "<=".
    if (lower.contains("&&")
        || lower.contains("||")
        || lower.contains("==")
        || lower.contains("!=")
        || lower.contains(">=")
        || lower.contains("<=")
        || lower.contains(">")
        || lower.contains("<")) {
      throw new IllegalArgumentException("countUnique(...) only supports a single field/expression (no comparisons)");
    }
    // Word boundaries keep names such as "index" or "region" from tripping the check.
    if (lower.matches(".*\\bin\\b.*")) {
      throw new IllegalArgumentException("countUnique(...) only supports a single field/expression (no 'in' operator)");
    }
  }

  /**
   * Produces a string of the same length as the input, with quotes and quoted characters as
   * spaces; a backslash and the character after it become two spaces.
   */
  private static String maskQuotedText(String expr) {
    String s = expr == null ? "" : expr;
    StringBuilder out = new StringBuilder(s.length());
    boolean inSingle = false;
    boolean inDouble = false;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\') {
        out.append(' ');
        if (i + 1 < s.length()) {
          out.append(' ');
          i++;
        }
        continue;
      }

      if (!inDouble && c == '\'') {
        inSingle = !inSingle;
        out.append(' ');
        continue;
      }
      if (!inSingle && c == '"') {
        inDouble = !inDouble;
        out.append(' ');
        continue;
      }

      out.append(inSingle || inDouble ? ' ' : c);
    }
    return out.toString();
  }

  private static IllegalArgumentException syntaxError(String language, RuntimeException e) {
    String msg = e == null ? null : e.getMessage();
    // Falls back to a generic message when the cause has none, so the prefix is never followed by
    // "null".
    if (msg == null || msg.isBlank()) msg = "Invalid filter expression";
    return new IllegalArgumentException(language + " syntax error: " + msg, e);
  }
}
