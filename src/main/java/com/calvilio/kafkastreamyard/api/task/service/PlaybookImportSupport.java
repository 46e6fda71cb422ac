/*
 * Recognizes playbook lines for import groups and data imports, and parses an import-data line
 * into an ImportDataCommand holding the file path, topic, delay range, burst range and
 * partitioner. Line classification and command parsing both use tokenize, which splits on
 * whitespace but keeps quoted text together, and both match only the first token,
 * case-insensitively. Delay values go through parseDurationToMillis, and burst values must be
 * positive ints. Every failure is an IllegalArgumentException with a usage-style message. There is
 * no shared state, so the methods can be called in any order.
 */
package com.calvilio.kafkastreamyard.api.task.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PlaybookImportSupport {

  /**
   * Command names are compared with the lower-cased first token, so "Import-Data" also matches.
   */
  static final String IMPORT_DATA_COMMAND = "import-data";
  static final String IMPORT_GROUP_COMMAND = "import-group";
  static final String END_GROUP_COMMAND = "end-group";

  /**
   * Bounds are inclusive milliseconds, and the parser ensures 0 <= min <= max. (0, 0) is the
   * default when no -delay option is given.
   */
  record DelayRange(long minDelayMs, long maxDelayMs) {}

  /**
   * The parser ensures 1 <= min <= max. (1, 1) is the default when no -burst option is given.
   */
  record BurstRange(int minBurstCount, int maxBurstCount) {}

  /**
   * Each constant pairs a label with a producer partitioner value and two flags. DEFAULT, MANUAL
   * and MODULUS share the same producer partitioner string and differ only in their flags: MANUAL
   * sets usesImportedPartition and MODULUS sets numericModulo.
   */
  enum ImportPartitioner {
    DEFAULT("DefaultPartitioner", "__kafka_default__", false, false),
    ROUND_ROBIN("RoundRobinPartitioner", "org.apache.kafka.clients.producer.RoundRobinPartitioner", false, false),
    CRC32("CRC32", "com.calvilio.kafkastreamyard.api.kafka.partitioner.CRC32Partitioner", false, false),
    FNV1A("FNV-1a", "com.calvilio.kafkastreamyard.api.kafka.partitioner.Fnv1aPartitioner", false, false),
    JAVA_HASH("JavaHash", "com.calvilio.kafkastreamyard.api.kafka.partitioner.JavaHashPartitioner", false, false),
    MANUAL("Manual", "__kafka_default__", false, true),
    MODULUS("Numeric Modulo", "__kafka_default__", true, false),
    RANDOM("Random", "com.calvilio.kafkastreamyard.api.kafka.partitioner.RandomPartitioner", false, false);

    private final String displayName;
    private final String producerPartitioner;
    private final boolean numericModulo;
    private final boolean usesImportedPartition;

    ImportPartitioner(
        String displayName,
        String producerPartitioner,
        boolean numericModulo,
        boolean usesImportedPartition) {
      this.displayName = displayName;
      this.producerPartitioner = producerPartitioner;
      this.numericModulo = numericModulo;
      this.usesImportedPartition = usesImportedPartition;
    }

    String displayName() {
      return displayName;
    }

    String producerPartitioner() {
      return producerPartitioner;
    }

    boolean numericModulo() {
      return numericModulo;
    }

    boolean usesImportedPartition() {
      return usesImportedPartition;
    }
  }

  /**
   * partitioner stays null when the line has no -partitioner option. topicRef is never blank, and
   * filePath is trimmed and non-empty.
   */
  record ImportDataCommand(
      String filePath,
      String topicRef,
      DelayRange delayRange,
      BurstRange burstRange,
      ImportPartitioner partitioner) {}

  private PlaybookImportSupport() {}

  /**
   * Only the first token counts, so "import-group extra" still matches. A null or blank line
   * normalizes to "" and matches no command. An unterminated quote makes tokenize throw instead of
   * returning false.
   */
  static boolean isImportGroupLine(String line) {
    return Objects.equals(normalizeCommand(line), IMPORT_GROUP_COMMAND);
  }

  static boolean isEndGroupLine(String line) {
    return Objects.equals(normalizeCommand(line), END_GROUP_COMMAND);
  }

  static boolean isImportDataLine(String line) {
    return Objects.equals(normalizeCommand(line), IMPORT_DATA_COMMAND);
  }

  static ImportDataCommand parseImportDataCommand(String line) {
    List<String> tokens = tokenize(line);
    // The command word is checked again here, so this method rejects any line whose first token is
    // not import-data, whatever the caller checked before.
    if (tokens.isEmpty() || !Objects.equals(tokens.getFirst().toLowerCase(Locale.ROOT), IMPORT_DATA_COMMAND)) {
      throw new IllegalArgumentException("Expected import-data command");
    }

    if (tokens.size() < 2) {
      throw new IllegalArgumentException(
          IMPORT_DATA_COMMAND
              + " requires: <filePath> -topic <topic> [-delay <duration|duration-duration>] [-burst <count|count-count>] [-partitioner <strategy>]");
    }

    // The file path is always the second token. Quoting lets it contain spaces, e.g. "my
    // data.csv".
    String filePath = requiredTrim(tokens.get(1), "filePath");
    String topicRef = null;
    DelayRange delayRange = new DelayRange(0, 0);
    BurstRange burstRange = new BurstRange(1, 1);
    ImportPartitioner partitioner = null;

    // Options may come in any order from index 2 onward. A repeated option overwrites the earlier
    // value, so the last one wins.
    int i = 2;
    while (i < tokens.size()) {
      String token = requiredTrim(tokens.get(i), "option");
      String tokenLower = token.toLowerCase(Locale.ROOT);

      // The "=" forms are tested first. The option name is matched in lower case, but the value is
      // cut from the original token so its case is kept. The first '=' splits, so "-topic=a=b"
      // sets the topic to "a=b".
      if (tokenLower.startsWith("-topic=")) {
        int idx = token.indexOf('=');
        topicRef = requiredTrim(token.substring(idx + 1), "topic");
        i += 1;
        continue;
      }
      if (tokenLower.startsWith("-delay=")) {
        int idx = token.indexOf('=');
        delayRange = parseDelayRange(token.substring(idx + 1));
        i += 1;
        continue;
      }
      if (tokenLower.startsWith("-burst=")) {
        int idx = token.indexOf('=');
        burstRange = parseBurstRange(token.substring(idx + 1));
        i += 1;
        continue;
      }
      if (tokenLower.startsWith("-partitioner=")) {
        int idx = token.indexOf('=');
        partitioner = parseImportPartitioner(token.substring(idx + 1));
        i += 1;
        continue;
      }

      // The separate-value form consumes two tokens. The next token is taken as the value even if
      // it looks like an option, so "-topic -delay" sets the topic to "-delay".
      if (Objects.equals(tokenLower, "-topic")) {
        if (i + 1 >= tokens.size()) {
          throw new IllegalArgumentException(IMPORT_DATA_COMMAND + " requires -topic <topic>");
        }
        topicRef = requiredTrim(tokens.get(i + 1), "topic");
        i += 2;
        continue;
      }

      if (Objects.equals(tokenLower, "-delay")) {
        if (i + 1 >= tokens.size()) {
          throw new IllegalArgumentException(IMPORT_DATA_COMMAND + " requires -delay <duration|duration-duration>");
        }
        delayRange = parseDelayRange(tokens.get(i + 1));
        i += 2;
        continue;
      }

      if (Objects.equals(tokenLower, "-burst")) {
        if (i + 1 >= tokens.size()) {
          throw new IllegalArgumentException(IMPORT_DATA_COMMAND + " requires -burst <count|count-count>");
        }
        burstRange = parseBurstRange(tokens.get(i + 1));
        i += 2;
        continue;
      }

      if (Objects.equals(tokenLower, "-partitioner")) {
        if (i + 1 >= tokens.size()) {
          throw new IllegalArgumentException(IMPORT_DATA_COMMAND + " requires -partitioner <strategy>");
        }
        partitioner = parseImportPartitioner(tokens.get(i + 1));
        i += 2;
        continue;
      }

      // Any other token is rejected, including a second positional token after the file path.
      throw new IllegalArgumentException("Unknown " + IMPORT_DATA_COMMAND + " option: " + token);
    }

    // The topic is the only required option. It is checked after the loop so that it can appear
    // anywhere on the line.
    if (topicRef == null || topicRef.isBlank()) {
      throw new IllegalArgumentException(IMPORT_DATA_COMMAND + " requires -topic <topic>");
    }

    return new ImportDataCommand(filePath, topicRef, delayRange, burstRange, partitioner);
  }

  /**
   * Lower-cases the value and strips whitespace, underscores and hyphens before matching, so
   * "FNV-1a" becomes "fnv1a" and maps to FNV1A, and "Numeric Modulo" becomes "numericmodulo" and
   * maps to MODULUS.
   */
  private static ImportPartitioner parseImportPartitioner(String raw) {
    String value = requiredTrim(raw, "partitioner");
    String normalized = value.toLowerCase(Locale.ROOT).replaceAll("[\\s_-]+", "");
    return switch (normalized) {
      case "default", "defaultpartitioner", "kafkadefault", "kafkahash" -> ImportPartitioner.DEFAULT;
      case "roundrobin", "roundrobinpartitioner" -> ImportPartitioner.ROUND_ROBIN;
      case "crc32", "crc32partitioner" -> ImportPartitioner.CRC32;
      case "fnv1a", "fnv1apartitioner" -> ImportPartitioner.FNV1A;
      case "javahash", "javahashpartitioner" -> ImportPartitioner.JAVA_HASH;
      case "manual" -> ImportPartitioner.MANUAL;
      case "modulus", "partitionmodulus", "numericmodulo" -> ImportPartitioner.MODULUS;
      case "random", "randompartitioner" -> ImportPartitioner.RANDOM;
      default -> throw new IllegalArgumentException(
          "Invalid import-data partitioner: "
              + value
              + " (expected DefaultPartitioner, RoundRobinPartitioner, CRC32, FNV-1a, JavaHash, Manual, NumericModulo, or Random)");
    };
  }

  /**
   * Outside quotes, whitespace ends a token. A single or double quote starts a quoted run, and the
   * quote marks themselves are dropped. Runs join with the text around them, so a"b c"d yields one
   * token, ab cd. An empty quoted string standing alone adds no token: x "" y yields [x, y]. A
   * null line yields an empty list.
   */
  static List<String> tokenize(String line) {
    String raw = line == null ? "" : line;
    List<String> out = new ArrayList<>();
    StringBuilder current = new StringBuilder();
    Character quote = null;

    for (int i = 0; i < raw.length(); i++) {
      char ch = raw.charAt(i);
      if (quote != null) {
        if (ch == quote) {
          quote = null;
          continue;
        }
        // Inside double quotes, a backslash escapes only a double quote or another backslash, and
        // any other backslash is kept as written. Single quotes have no escapes at all.
        if (quote == '"' && ch == '\\' && i + 1 < raw.length()) {
          char next = raw.charAt(i + 1);
          if (next == '"' || next == '\\') {
            current.append(next);
            i += 1;
            continue;
          }
        }
        current.append(ch);
        continue;
      }

      if (Character.isWhitespace(ch)) {
        if (!current.isEmpty()) {
          out.add(current.toString());
          current.setLength(0);
        }
        continue;
      }

      if (ch == '"' || ch == '\'') {
        quote = ch;
        continue;
      }

      current.append(ch);
    }

    if (quote != null) {
      throw new IllegalArgumentException("Unterminated quoted string");
    }

    if (!current.isEmpty()) {
      out.add(current.toString());
    }

    // The returned list is unmodifiable.
    return List.copyOf(out);
  }

  private static String normalizeCommand(String line) {
    List<String> tokens = tokenize(line);
    if (tokens.isEmpty()) {
      return "";
    }
    // The first token is lower-cased with Locale.ROOT, so matching does not depend on the default
    // locale.
    return tokens.getFirst().trim().toLowerCase(Locale.ROOT);
  }

  /**
   * The text counts as a range only when a '-' appears after the first character and before the
   * last one. Then "1s-5s" gives (1000, 5000), "2m-1m" throws, "-5" falls through to the
   * single-value path and is rejected as negative, and "5-" fails the duration pattern.
   */
  private static DelayRange parseDelayRange(String raw) {
    String text = requiredTrim(raw, "delay");
    int separator = text.indexOf('-');
    if (separator > 0 && separator < text.length() - 1) {
      long min = parsePositiveDelay(text.substring(0, separator));
      long max = parsePositiveDelay(text.substring(separator + 1));
      if (max < min) {
        throw new IllegalArgumentException(
            "Invalid delay range: " + text + " (max must be >= min)");
      }
      return new DelayRange(min, max);
    }

    long value = parsePositiveDelay(text);
    return new DelayRange(value, value);
  }

  /**
   * Splits at the first '-' in the same way as parseDelayRange. "5-10" gives (5, 10), "3" gives
   * (3, 3), and "0" or "-3" is rejected.
   */
  private static BurstRange parseBurstRange(String raw) {
    String text = requiredTrim(raw, "burst");
    int separator = text.indexOf('-');
    if (separator > 0 && separator < text.length() - 1) {
      int min = parsePositiveBurst(text.substring(0, separator));
      int max = parsePositiveBurst(text.substring(separator + 1));
      if (max < min) {
        throw new IllegalArgumentException(
            "Invalid burst range: " + text + " (max must be >= min)");
      }
      return new BurstRange(min, max);
    }

    int value = parsePositiveBurst(text);
    return new BurstRange(value, value);
  }

  /**
   * Zero is accepted, so "0" gives no delay. Only unparseable or negative values throw.
   */
  private static long parsePositiveDelay(String raw) {
    Long parsed = parseDurationToMillis(raw);
    if (parsed == null || parsed < 0) {
      throw new IllegalArgumentException(
          "Invalid delay: " + raw + " (expected e.g. 250ms, 1s, 2m, 1h, or 1s-5s)");
    }
    return parsed;
  }

  private static int parsePositiveBurst(String raw) {
    Integer parsed = tryParseInt(requiredTrim(raw, "burst"));
    // tryParseInt returns null for non-numeric text and for values beyond int range, e.g.
    // "3000000000", so both cases end up here.
    if (parsed == null || parsed <= 0) {
      throw new IllegalArgumentException(
          "Invalid burst: " + raw + " (expected a positive integer or range like 5-10)");
    }
    return parsed;
  }

  private static String requiredTrim(String raw, String field) {
    // A null or whitespace-only value throws with the field name in the message. Any other value
    // comes back trimmed.
    String text = raw == null ? "" : raw.trim();
    if (text.isEmpty()) {
      throw new IllegalArgumentException("Missing required field: " + field);
    }
    return text;
  }

  private static Integer tryParseInt(String raw) {
    try {
      return Integer.parseInt(raw);
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Accepts an optionally negative decimal number, optional whitespace and an optional letter unit
   * matched in any case. With no unit the number is taken as milliseconds and rounded, so "250"
   * gives 250 and "0.4" gives 0. "m" means minutes, so "2m" gives 120000, while "1.5s" gives 1500.
   * An unknown unit such as "1y" returns null.
   */
  private static Long parseDurationToMillis(String raw) {
    String text = raw == null ? "" : raw.trim();
    if (text.isEmpty()) {
      return null;
    }

    Matcher m = Pattern.compile("^(-?\\d+(?:\\.\\d+)?)\\s*([a-zA-Z]+)?$")
        .matcher(text);
    if (!m.matches()) {
      return null;
    }

    double n;
    try {
      n = Double.parseDouble(m.group(1));
    } catch (Exception ignored) {
      return null;
    }
    // A very long digit string can parse to infinity, and it is rejected here instead of turning
    // into a huge millisecond value.
    if (!Double.isFinite(n)) {
      return null;
    }

    String unitRaw = m.group(2);
    if (unitRaw == null || unitRaw.trim().isEmpty()) {
      return Math.round(n);
    }

    String unit = unitRaw.trim().toLowerCase(Locale.ROOT);
    long multiplier;
    if (Objects.equals(unit, "ms")) {
      multiplier = 1;
    } else if (Objects.equals(unit, "s")
        || Objects.equals(unit, "sec")
        || Objects.equals(unit, "secs")
        || Objects.equals(unit, "second")
        || Objects.equals(unit, "seconds")) {
      multiplier = 1000;
    } else if (Objects.equals(unit, "m")
        || Objects.equals(unit, "min")
        || Objects.equals(unit, "mins")
        || Objects.equals(unit, "minute")
        || Objects.equals(unit, "minutes")) {
      multiplier = 60 * 1000;
    } else if (Objects.equals(unit, "h")
        || Objects.equals(unit, "hr")
        || Objects.equals(unit, "hrs")
        || Objects.equals(unit, "hour")
        || Objects.equals(unit, "hours")) {
      multiplier = 60 * 60 * 1000;
    } else if (Objects.equals(unit, "d")
        || Objects.equals(unit, "day")
        || Objects.equals(unit, "days")) {
      multiplier = 24L * 60 * 60 * 1000;
    } else if (Objects.equals(unit, "w")
        || Objects.equals(unit, "wk")
        || Objects.equals(unit, "wks")
        || Objects.equals(unit, "week")
        || Objects.equals(unit, "weeks")) {
      multiplier = 7L * 24 * 60 * 60 * 1000;
    } else {
      return null;
    }

    // The product can overflow to infinity, and then null is returned. A finite product above long
    // range is clamped by Math.round to Long.MAX_VALUE.
    double out = n * multiplier;
    if (!Double.isFinite(out)) {
      return null;
    }
    return Math.round(out);
  }
}
