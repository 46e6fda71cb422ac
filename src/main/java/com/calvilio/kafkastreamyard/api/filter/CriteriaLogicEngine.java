/*
 * Compiles a small query language into reusable predicates and value extractors over Kafka
 * records, then runs them against one record at a time. Expression text goes through Preprocessor,
 * which rewrites `and`/`or`/single `=` and keeps a map back to original character positions, then
 * Tokenizer, then a recursive-descent Parser that builds an AstNode tree once per expression. Each
 * call of a compiled program builds a fresh EvalContext, which decodes the message, key and
 * headers lazily on first use and holds the stack of items that `@` refers to inside predicates.
 * ValueOps holds the shared semantics: property access, methods, global functions and comparisons.
 * A private MISSING sentinel, distinct from JSON null, marks absent values, and numbers are
 * carried as BigDecimal.
 */
package com.calvilio.kafkastreamyard.api.filter;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.kafka.common.header.Header;

/**
 * Holds the ObjectMapper and one XmlValueDecoder that every program compiled here shares. Syntax
 * problems surface at compile time as IllegalArgumentException with a 1-based position in the
 * caller's original text. At evaluation time, type mismatches mostly turn into MISSING or false
 * rather than exceptions.
 */
final class CriteriaLogicEngine {
    private final ObjectMapper objectMapper;
    /**
     * Created once in the constructor and handed to every EvalContext built by programs from this
     * engine.
     */
    private final XmlValueDecoder xmlValueDecoder;

    CriteriaLogicEngine(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
        this.xmlValueDecoder = new XmlValueDecoder();
    }

    /**
     * Raw data for one record as an expression sees it. Key and message are text; keyFormat and
     * messageFormat pick how EvalContext decodes them ("Auto", "Xml" or one of the JSON-like
     * names), and any other format leaves the raw string. headers may be null, in which case the
     * header root is an empty map.
     */
    record Input(
            String key,
            String message,
            String topic,
            long timestamp,
            int partition,
            long offset,
            Iterable<Header> headers,
            String keyFormat,
            String messageFormat
    ) {
    }

    /**
     * Boolean view of a compiled expression; eval is true only when the expression yields
     * Boolean.TRUE.
     */
    interface Program {
        boolean eval(Input input);
    }

    /**
     * Value view of a compiled expression; absent values come back as null and a one-element XML
     * sequence comes back unwrapped.
     */
    interface ValueProgram {
        Object eval(Input input);
    }

    /**
     * Parsing runs once here, so syntax errors are thrown at compile time and each later eval only
     * walks the tree. A result that is not Boolean.TRUE, such as a string, a number or MISSING,
     * makes the program answer false: `m.id` on its own is false even when the id exists.
     */
    Program compile(String expr) {
        var normalized = Preprocessor.normalizeWithMap(expr);
        var tokens = new Tokenizer(normalized.text, normalized.normalizedToOriginalIndex).tokenize();
        var parser = new Parser(tokens);
        AstNode ast = parser.parseExpression();
        parser.assertAtEnd();

        // A new EvalContext per call keeps the lazily decoded message, key and headers and the `@`
        // stack from leaking from one record into the next.
        return input -> {
            EvalContext ctx = new EvalContext(objectMapper, xmlValueDecoder, input);
            Object res = ast.eval(ctx);
            return (res instanceof Boolean b) && b;
        };
    }

    /**
     * Same parse pipeline as compile; only the final conversion differs, passing the raw result
     * through EvalContext.outputValue instead of reducing it to a boolean.
     */
    ValueProgram compileValue(String expr) {
        var normalized = Preprocessor.normalizeWithMap(expr);
        var tokens = new Tokenizer(normalized.text, normalized.normalizedToOriginalIndex).tokenize();
        var parser = new Parser(tokens);
        AstNode ast = parser.parseExpression();
        parser.assertAtEnd();

        return input -> {
            EvalContext ctx = new EvalContext(objectMapper, xmlValueDecoder, input);
            Object res = ast.eval(ctx);
            return EvalContext.outputValue(res);
        };
    }

    /**
     * Lower-case method names the parser accepts after `.name(`. Anything else is rejected at
     * compile time, so a method added to ValueOps.call also needs its name here. "in" is listed
     * because expectMethodOrPropertyToken lets the OP_IN keyword stand in a method position, as in
     * `x.in(1, 2)`.
     */
    static final Set<String> SUPPORTED_METHODS = Set.of(
            "ispresent",
            "isabsent",
            "tostring",
            "tojson",
            "tolower",
            "toupper",
            "trim",
            "parseinteger",
            "parsedecimal",
            "substring",
            "substr",
            "contains",
            "containsall",
            "startswith",
            "endswith",
            "replace",
            "split",
            "like",
            "count",
            "size",
            "flatten",
            "join",
            "length",
            "between",
            "isempty",
            "isnullorempty",
            "hasvalue",
            "isblank",
            "isnullorblank",
            "type",
            "in",
            "find",
            "first",
            "last",
            "exists",
            "all",
            "none",
            "countwhere",
            "values",
            "entries",
            "get",
            "haskey",
            "sum",
            "avg",
            "min",
            "max"
    );

    /**
     * Lower-case names allowed for bare `name(...)` calls; the parser checks this after it has
     * parsed the arguments.
     */
    static final Set<String> SUPPORTED_GLOBAL_FUNCTIONS = Set.of(
            "now",
            "tomillis",
            "toseconds",
            "todays",
            "tomicros",
            "tonanos",
            "coalesce"
    );

    /**
     * Rewrites the raw expression into the operator spelling the tokenizer understands while
     * leaving quoted text untouched.
     */
    static final class Preprocessor {
        private Preprocessor() {
        }

        /**
         * Same rewrite as normalizeWithMap but drops the position map.
         */
        static String normalize(String expr) {
            return normalizeWithMap(expr).text;
        }

        /**
         * text is the rewritten expression; normalizedToOriginalIndex has one entry per character
         * of text giving the index of the original character it came from. Both characters
         * produced from `and` map to the index of its `a`, so error positions still point at the
         * word the user typed.
         */
        static final class NormalizedExpression {
            final String text;
            final int[] normalizedToOriginalIndex;

            NormalizedExpression(String text, int[] normalizedToOriginalIndex) {
                this.text = text;
                this.normalizedToOriginalIndex = normalizedToOriginalIndex;
            }
        }

        /**
         * A null expression becomes empty text with an empty map; the tokenizer then emits only
         * EOF and parsePrimary rejects it as an unexpected token.
         */
        static NormalizedExpression normalizeWithMap(String expr) {
            if (expr == null) {
                return new NormalizedExpression("", new int[0]);
            }
            /*
             * Preprocess into a canonical form before tokenization/parsing.
             * - Accepts both SQL-like and code-like operators.
             * - When `and`/`or` appear as standalone words, convert them to
             *   `&&`/`||`.
             * - When a single `=` appears (not part of `==`, `!=`, `<=`, `>=`),
             *   convert it to `==`.
             *
             * Quoted strings are preserved unchanged so their contents are not
             * interpreted as operators.
             */
            StringBuilder out = new StringBuilder(expr.length());
            // Each original character produces at most two output characters (`=` becomes `==`,
            // `or` becomes `||`, `and` shrinks to `&&`), so twice the input length bounds mapLen
            // and the extra 16 is slack.
            int[] map = new int[(expr.length() * 2) + 16];
            int mapLen = 0;
            // Quote state flags; each toggle is guarded by the other flag, so a double quote
            // inside single quotes, or the reverse, is kept as a literal character.
            boolean inSingle = false;
            boolean inDouble = false;
            for (int i = 0; i < expr.length(); i++) {
                char c = expr.charAt(i);

                // A backslash and the character after it are copied unchanged in or out of quotes,
                // so an escaped quote does not end the string and an escaped `=` is not doubled.
                // The tokenizer later removes the backslash inside strings; outside strings it has
                // no rule for it and throws "Unexpected character".
                if (c == '\\') {
                    mapLen = append(out, map, mapLen, c, i);
                    if (i + 1 < expr.length()) {
                        mapLen = append(out, map, mapLen, expr.charAt(i + 1), i + 1);
                        i++;
                    }
                    continue;
                }
                if (!inDouble && c == '\'') {
                    inSingle = !inSingle;
                    mapLen = append(out, map, mapLen, c, i);
                    continue;
                }
                if (!inSingle && c == '"') {
                    inDouble = !inDouble;
                    mapLen = append(out, map, mapLen, c, i);
                    continue;
                }

                if (!inSingle && !inDouble) {
                    // Convert standalone `and`/`or` (case-insensitive) to logical operators.
                    if (isWordAt(expr, i, "and")) {
                        mapLen = append(out, map, mapLen, '&', i);
                        mapLen = append(out, map, mapLen, '&', i);
                        i += 2; // consume rest of `and`
                        continue;
                    }
                    // Same idea for `or`: `i += 1` plus the loop increment consumes both letters,
                    // turning `a OR b` into `a || b`.
                    if (isWordAt(expr, i, "or")) {
                        mapLen = append(out, map, mapLen, '|', i);
                        mapLen = append(out, map, mapLen, '|', i);
                        i += 1; // consume rest of `or`
                        continue;
                    }

                    // Convert a single '=' to '==' when not part of ==, !=, <=, >=.
                    if (c == '=') {
                        // The checks read the original string, not the output. In `a == 1` the
                        // first `=` sees next `=` and the second sees prev `=`, so neither is
                        // doubled; in `a >= 1` prev is `>`; only a bare `a = 1` becomes `a == 1`.
                        char prev = i > 0 ? expr.charAt(i - 1) : '\0';
                        char next = (i + 1) < expr.length() ? expr.charAt(i + 1) : '\0';
                        if (prev != '!' && prev != '<' && prev != '>' && prev != '=' && next != '=') {
                            mapLen = append(out, map, mapLen, '=', i);
                            mapLen = append(out, map, mapLen, '=', i);
                            continue;
                        }
                    }
                }

                // Every other character, including everything inside quotes, is copied through
                // with its own original index.
                mapLen = append(out, map, mapLen, c, i);
            }
            // Trimming the map to mapLen keeps its length equal to the normalized text length,
            // which Tokenizer.originalPosOf relies on.
            return new NormalizedExpression(out.toString(), Arrays.copyOf(map, mapLen));
        }

        private static int append(StringBuilder out, int[] map, int mapLen, char c, int originalIndex) {
            out.append(c);
            map[mapLen] = Math.max(0, originalIndex);
            return mapLen + 1;
        }

        private static boolean isWordAt(String expr, int idx, String word) {
            int end = idx + word.length();
            if (end > expr.length()) {
                return false;
            }
            String sub = expr.substring(idx, end);
            if (!sub.equalsIgnoreCase(word)) {
                return false;
            }
            char before = idx > 0 ? expr.charAt(idx - 1) : '\0';
            char after = end < expr.length() ? expr.charAt(end) : '\0';
            if (Character.isLetterOrDigit(before) || before == '_' || before == '@') {
                return false;
            }
            if (Character.isLetterOrDigit(after) || after == '_' || after == '@') {
                return false;
            }
            return true;
        }
    }

    /**
     * Per-evaluation state. Each lazily decoded root has its own "set" flag because a decoded
     * value may legitimately be null, which a null check alone could not tell apart from "not
     * decoded yet".
     */
    private static final class EvalContext {
        /**
         * Sentinel for "no such value", compared by identity through isMissing. It differs from
         * JSON null: a present key holding null yields null, an absent key yields MISSING.
         * outputValue turns it into null at the API boundary.
         */
        private static final Object MISSING = new Object();

        private final ObjectMapper objectMapper;
        private final XmlValueDecoder xmlValueDecoder;
        private final Input input;

        private Object parsedMessage;
        /**
         * Set before parsing, so a message whose decoding fails is not decoded a second time
         * within the same evaluation.
         */
        private boolean parsedMessageSet;

        private Object parsedKey;
        private boolean parsedKeySet;

        /**
         * Stays null until headerRoot is first called; the value stored is a HeaderValueMap so
         * count() can recognise it.
         */
        private Map<String, Object> headers;
        private boolean headersSet;

        /**
         * Stack behind `@`. FilterNode and ArrayPredicateMethodNode push each list element before
         * evaluating their predicate and pop in a finally block, so in nested predicates `@` names
         * the innermost element.
         */
        private final List<Object> currentItemStack = new ArrayList<>();

        EvalContext(ObjectMapper objectMapper, XmlValueDecoder xmlValueDecoder, Input input) {
            this.objectMapper = objectMapper;
            this.xmlValueDecoder = xmlValueDecoder;
            this.input = input;
        }

        /**
         * The first call decodes the message according to messageFormat; later calls within the
         * same evaluation return the cached result, whether it is a map, list, XML value, raw
         * string, null or MISSING.
         */
        Object messageRoot() {
            if (!parsedMessageSet) {
                parsedMessageSet = true;
                parsedMessage = parseByFormat(input.message(), input.messageFormat());
            }
            return parsedMessage;
        }

        /**
         * Same lazy decoding as messageRoot, applied to the key with keyFormat.
         */
        Object keyRoot() {
            if (!parsedKeySet) {
                parsedKeySet = true;
                parsedKey = parseByFormat(input.key(), input.keyFormat());
            }
            return parsedKey;
        }

        Map<String, Object> headerRoot() {
            if (!headersSet) {
                headersSet = true;
                headers = parseHeaders(input.headers());
            }
            return headers;
        }

        /**
         * Outside any predicate the stack is empty and `@` yields MISSING, so a top-level `@.x ==
         * 1` is simply false.
         */
        Object currentItemRoot() {
            if (currentItemStack.isEmpty()) {
                return MISSING;
            }
            return currentItemStack.get(currentItemStack.size() - 1);
        }

        void pushCurrentItem(Object value) {
            currentItemStack.add(value);
        }

        /**
         * Guarded so an unbalanced pop cannot throw.
         */
        void popCurrentItem() {
            if (!currentItemStack.isEmpty()) {
                currentItemStack.remove(currentItemStack.size() - 1);
            }
        }

        Object metaValue(String name) {
            String key = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
            return switch (key) {
                case "ts", "timestamp" -> input.timestamp();
                case "offset" -> input.offset();
                case "partition", "part" -> (long) input.partition();
                case "topic" -> input.topic() == null ? MISSING : input.topic();
                default -> MISSING;
            };
        }

        /**
         * XML is tried first: explicit "Xml", or "Auto" when the text looks like XML. If decoding
         * fails, explicit Xml yields MISSING while Auto falls back to the raw string. JSON is
         * tried next for JSON-like formats, or for Auto when the text is bracketed; a parse
         * failure gives the raw string under Auto and MISSING otherwise. Any other format returns
         * the raw text. For example, format "Json" with message `abc` gives MISSING, while "Auto"
         * with `abc` gives the string `abc`.
         */
        private Object parseByFormat(String raw, String format) {
            boolean auto = isAutoFormat(format);
            boolean xml = isXmlFormat(format);
            if (xml || (auto && XmlValueDecoder.looksLikeXml(raw))) {
                try {
                    return xmlValueDecoder.decode(raw);
                } catch (Exception ignored) {
                    return xml ? MISSING : raw;
                }
            }
            if (isJsonLikeFormat(format) || (auto && looksLikeJson(raw))) {
                try {
                    Object parsed = objectMapper.readValue(Objects.toString(raw, ""), Object.class);
                    return normalizeJson(parsed);
                } catch (Exception ignored) {
                    return auto ? raw : MISSING;
                }
            }
            return raw;
        }

        /**
         * Builds a key-to-value map from headers. For a repeated key the first occurrence wins,
         * and null or blank keys are skipped. Keys are case-sensitive since this is a plain
         * HashMap.
         */
        private HeaderValueMap parseHeaders(Iterable<Header> headers) {
            var out = new HeaderValueMap();
            if (headers == null) {
                return out;
            }
            for (Header h : headers) {
                if (h == null) {
                    continue;
                }
                String k = h.key();
                if (k == null || k.isBlank() || out.containsKey(k)) {
                    continue;
                }

                byte[] bytes = h.value();
                // Header bytes are read as UTF-8; a header with a null value is stored as a null
                // entry, so the key still counts as present for haskey and property access.
                String utf8 = bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
                Object value;
                if (utf8 == null) {
                    value = null;
                } else {
                    // Header text that JSON-parses becomes structured data, so a header `3`
                    // becomes BigDecimal 3 and `{"a":1}` becomes a map; anything else, such as
                    // `abc`, is kept as text.
                    Object parsed = tryParseJson(utf8);
                    value = parsed == MISSING ? utf8 : parsed;
                }

                out.put(k, value);
            }
            return out;
        }

        /**
         * Returns null for null input, MISSING for blank text or text that does not parse, and
         * otherwise the normalized JSON value. Used for header values and by tojson.
         */
        Object tryParseJson(String raw) {
            if (raw == null) {
                return null;
            }
            String t = raw.trim();
            if (t.isEmpty()) {
                return MISSING;
            }
            // Parsing is only attempted when the first characters suggest JSON: an object, an
            // array, a null/true/false literal in any case, a digit or '-'. A quoted JSON string
            // such as `"abc"` is never tried and stays as text with its quotes. When the prefix
            // test passes but Jackson rejects the text, the result is MISSING.
            if (t.startsWith("{") || t.startsWith("[") || t.equalsIgnoreCase("null") || t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false") || Character.isDigit(t.charAt(0)) || t.charAt(0) == '-') {
                try {
                    Object parsed = objectMapper.readValue(t, Object.class);
                    return normalizeJson(parsed);
                } catch (Exception ignored) {
                    return MISSING;
                }
            }
            return MISSING;
        }

        static boolean isMissing(Object v) {
            return v == MISSING;
        }

        /**
         * Converts an internal result for callers: MISSING becomes null and an XML sequence of
         * exactly one item becomes that item. Longer sequences and ordinary lists are returned as
         * they are.
         */
        static Object outputValue(Object value) {
            if (isMissing(value)) {
                return null;
            }
            if (value instanceof XmlValueDecoder.XmlValueSequence sequence && sequence.size() == 1) {
                return sequence.getFirst();
            }
            return value;
        }

        /**
         * Format names are matched trimmed and case-insensitively, so " auto " counts as Auto.
         */
        private static boolean isAutoFormat(String format) {
            return Objects.toString(format, "").trim().equalsIgnoreCase("Auto");
        }

        private static boolean isXmlFormat(String format) {
            return Objects.toString(format, "").trim().equalsIgnoreCase("Xml");
        }

        /**
         * Bracket test only: under Auto a bare message such as `42` or `"x"` stays a string,
         * although comparisons still coerce numeric strings.
         */
        private static boolean looksLikeJson(String raw) {
            String value = Objects.toString(raw, "").trim();
            return (value.startsWith("{") && value.endsWith("}")) || (value.startsWith("[") && value.endsWith("]"));
        }

        /**
         * Both hyphenated and spaced spellings of the schema formats are accepted, and the Avro
         * and Protobuf variants are decoded as JSON text just like plain Json.
         */
        private static boolean isJsonLikeFormat(String format) {
            String f = Objects.toString(format, "").trim();
            if (f.isEmpty()) {
                return false;
            }
            return f.equalsIgnoreCase("Json")
                    || f.equalsIgnoreCase("Schema-Json")
                    || f.equalsIgnoreCase("Schema JSON")
                    || f.equalsIgnoreCase("Schema-Avro")
                    || f.equalsIgnoreCase("Schema Avro")
                    || f.equalsIgnoreCase("Schema-Protobuf")
                    || f.equalsIgnoreCase("Schema Protobuf");
        }

        /**
         * Deep-copies Jackson output into HashMap and ArrayList, dropping map entries whose key is
         * not a String. Every Number is rebuilt from its text as a BigDecimal, so an Integer 10
         * becomes BigDecimal("10") and numeric equality later goes through compareTo. Because the
         * copy is a HashMap, values() and entries() do not keep the document's key order.
         */
        private static Object normalizeJson(Object v) {
            if (v == null) {
                return null;
            }
            if (v instanceof Map<?, ?> m) {
                var out = new HashMap<String, Object>();
                for (var e : m.entrySet()) {
                    Object k = e.getKey();
                    if (k instanceof String ks) {
                        out.put(ks, normalizeJson(e.getValue()));
                    }
                }
                return out;
            }
            if (v instanceof List<?> list) {
                var out = new ArrayList<>(list.size());
                for (Object item : list) {
                    out.add(normalizeJson(item));
                }
                return out;
            }
            if (v instanceof Number n) {
                try {
                    return new BigDecimal(n.toString());
                } catch (Exception ignored) {
                    return n;
                }
            }
            return v;
        }
    }

    /**
     * Marker subclass so count() can tell the header map apart from decoded JSON objects and
     * return its size.
     */
    private static final class HeaderValueMap extends HashMap<String, Object> {
    }

    /**
     * Token kinds. `in` gets its own kind OP_IN in any letter case; there are no kinds for a
     * single `&` or `|`, which the tokenizer rejects.
     */
    private enum TokenType {
        IDENT,
        STRING,
        NUMBER,
        NULL,
        TRUE,
        FALSE,
        OP_NOT,
        LPAREN,
        RPAREN,
        LBRACK,
        RBRACK,
        DOT,
        COMMA,
        COLON,
        QUESTION,
        OP_AND,
        OP_OR,
        OP_EQ,
        OP_NE,
        OP_GT,
        OP_GTE,
        OP_LT,
        OP_LTE,
        OP_IN,
        STAR,
        EOF
    }

    /**
     * pos is the 0-based index in the original, unnormalized expression; errors add 1 when
     * reporting it.
     */
    private record Token(TokenType type, String text, int pos) {
    }

    private static final class Tokenizer {
        private final String s;
        private final int[] normalizedToOriginalIndex;

        Tokenizer(String s, int[] normalizedToOriginalIndex) {
            this.s = s == null ? "" : s;
            this.normalizedToOriginalIndex = normalizedToOriginalIndex;
        }

        /**
         * Translates a normalized index back to the original text: negative gives 0, no map means
         * identity, and an index past the map is clamped to the last mapped position.
         */
        private int originalPosOf(int normalizedIndex) {
            if (normalizedIndex < 0) {
                return 0;
            }
            if (normalizedToOriginalIndex == null || normalizedToOriginalIndex.length == 0) {
                return normalizedIndex;
            }
            if (normalizedIndex >= normalizedToOriginalIndex.length) {
                // EOF token or slight mismatch: clamp to last mapped position.
                return normalizedToOriginalIndex[normalizedToOriginalIndex.length - 1];
            }
            return normalizedToOriginalIndex[normalizedIndex];
        }

        /**
         * Single left-to-right scan. Two-character operators are tested before their one-character
         * prefixes (`!=` before `!`, `>=` before `>`), otherwise `a != b` would tokenize as `!`
         * followed by a stray `=`. A lone `=` surviving preprocessing, such as the third character
         * of `===`, reaches the final error.
         */
        List<Token> tokenize() {
            List<Token> out = new ArrayList<>();
            int i = 0;
            while (i < s.length()) {
                char c = s.charAt(i);

                if (Character.isWhitespace(c)) {
                    i++;
                    continue;
                }

                if (c == '(') {
                    out.add(new Token(TokenType.LPAREN, "(", originalPosOf(i)));
                    i++;
                    continue;
                }
                if (c == ')') {
                    out.add(new Token(TokenType.RPAREN, ")", originalPosOf(i)));
                    i++;
                    continue;
                }
                if (c == '[') {
                    out.add(new Token(TokenType.LBRACK, "[", originalPosOf(i)));
                    i++;
                    continue;
                }
                if (c == ']') {
                    out.add(new Token(TokenType.RBRACK, "]", originalPosOf(i)));
                    i++;
                    continue;
                }
                if (c == '.') {
                    out.add(new Token(TokenType.DOT, ".", originalPosOf(i)));
                    i++;
                    continue;
                }
                if (c == ',') {
                    out.add(new Token(TokenType.COMMA, ",", originalPosOf(i)));
                    i++;
                    continue;
                }
                if (c == ':') {
                    out.add(new Token(TokenType.COLON, ":", originalPosOf(i)));
                    i++;
                    continue;
                }
                if (c == '?') {
                    out.add(new Token(TokenType.QUESTION, "?", originalPosOf(i)));
                    i++;
                    continue;
                }
                if (c == '*') {
                    out.add(new Token(TokenType.STAR, "*", originalPosOf(i)));
                    i++;
                    continue;
                }

                // A single `&` or `|` matches none of the rules below and ends in the "Unexpected
                // character" error.
                if (c == '&' && i + 1 < s.length() && s.charAt(i + 1) == '&') {
                    out.add(new Token(TokenType.OP_AND, "&&", originalPosOf(i)));
                    i += 2;
                    continue;
                }
                if (c == '|' && i + 1 < s.length() && s.charAt(i + 1) == '|') {
                    out.add(new Token(TokenType.OP_OR, "||", originalPosOf(i)));
                    i += 2;
                    continue;
                }

                if (c == '=' && i + 1 < s.length() && s.charAt(i + 1) == '=') {
                    out.add(new Token(TokenType.OP_EQ, "==", originalPosOf(i)));
                    i += 2;
                    continue;
                }
                if (c == '!' && i + 1 < s.length() && s.charAt(i + 1) == '=') {
                    out.add(new Token(TokenType.OP_NE, "!=", originalPosOf(i)));
                    i += 2;
                    continue;
                }
                if (c == '!') {
                    out.add(new Token(TokenType.OP_NOT, "!", originalPosOf(i)));
                    i++;
                    continue;
                }
                if (c == '>' && i + 1 < s.length() && s.charAt(i + 1) == '=') {
                    out.add(new Token(TokenType.OP_GTE, ">=", originalPosOf(i)));
                    i += 2;
                    continue;
                }
                if (c == '<' && i + 1 < s.length() && s.charAt(i + 1) == '=') {
                    out.add(new Token(TokenType.OP_LTE, "<=", originalPosOf(i)));
                    i += 2;
                    continue;
                }
                if (c == '>') {
                    out.add(new Token(TokenType.OP_GT, ">", originalPosOf(i)));
                    i++;
                    continue;
                }
                if (c == '<') {
                    out.add(new Token(TokenType.OP_LT, "<", originalPosOf(i)));
                    i++;
                    continue;
                }

                // Quoted string of either quote kind. A backslash makes the next character
                // literal, so `\n` yields the letter n, not a newline, and `'it\'s'` yields
                // `it's`. An unterminated string runs to the end of the input without an error.
                if (c == '\'' || c == '"') {
                    char quote = c;
                    int startPos = originalPosOf(i);
                    i++;
                    StringBuilder sb = new StringBuilder();
                    while (i < s.length()) {
                        char ch = s.charAt(i);
                        if (ch == '\\') {
                            if (i + 1 < s.length()) {
                                sb.append(s.charAt(i + 1));
                                i += 2;
                                continue;
                            }
                            i++;
                            continue;
                        }
                        if (ch == quote) {
                            i++;
                            break;
                        }
                        sb.append(ch);
                        i++;
                    }
                    out.add(new Token(TokenType.STRING, sb.toString(), startPos));
                    continue;
                }

                // A '-' starts a number only when a digit follows directly; digits may contain at
                // most one '.'. So `[-1]` yields NUMBER "-1", while `1.2.3` yields NUMBER "1.2",
                // DOT, NUMBER "3" and then fails in the parser. There is no leading-dot form such
                // as `.5`.
                if (Character.isDigit(c) || (c == '-' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1)))) {
                    int start = i;
                    int startPos = originalPosOf(start);
                    i++;
                    boolean seenDot = false;
                    while (i < s.length()) {
                        char ch = s.charAt(i);
                        if (Character.isDigit(ch)) {
                            i++;
                            continue;
                        }
                        if (ch == '.' && !seenDot) {
                            seenDot = true;
                            i++;
                            continue;
                        }
                        break;
                    }
                    out.add(new Token(TokenType.NUMBER, s.substring(start, i), startPos));
                    continue;
                }

                // Identifiers may contain '-' and '@', so `@ts` and `my-field` are single
                // identifiers and `a-1` is a name, not a subtraction; the language has no
                // arithmetic. The words null, true, false and in are recognised in any case.
                if (isIdentStart(c)) {
                    int start = i;
                    int startPos = originalPosOf(start);
                    i++;
                    while (i < s.length()) {
                        char ch = s.charAt(i);
                        if (isIdentPart(ch)) {
                            i++;
                            continue;
                        }
                        break;
                    }
                    String ident = s.substring(start, i);
                    String key = ident.toLowerCase(Locale.ROOT);
                    if (key.equals("null")) {
                        out.add(new Token(TokenType.NULL, ident, startPos));
                    } else if (key.equals("true")) {
                        out.add(new Token(TokenType.TRUE, ident, startPos));
                    } else if (key.equals("false")) {
                        out.add(new Token(TokenType.FALSE, ident, startPos));
                    } else if (key.equals("in")) {
                        out.add(new Token(TokenType.OP_IN, ident, startPos));
                    } else {
                        out.add(new Token(TokenType.IDENT, ident, startPos));
                    }
                    continue;
                }

                throw new IllegalArgumentException("Unexpected character: " + c + " at position " + (originalPosOf(i) + 1));
            }

            // EOF is placed one past the original index of the last character, so "unexpected end"
            // errors point just after the expression.
            out.add(new Token(TokenType.EOF, "", s.isEmpty() ? 0 : originalPosOf(Math.max(0, s.length() - 1)) + 1));
            return out;
        }

        private static boolean isIdentStart(char c) {
            return Character.isLetter(c) || c == '_' || c == '@';
        }

        private static boolean isIdentPart(char c) {
            return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '@';
        }
    }

    /**
     * Recursive descent with precedence from loosest to tightest: `||`, `&&`, a single comparison
     * or `in`, unary `!`, postfix chains, primaries. Because `!` binds tighter than comparison,
     * `!a == b` parses as `(!a) == b`.
     */
    private static final class Parser {
        private final List<Token> tokens;
        private int pos;

        Parser(List<Token> tokens) {
            // A null token list is treated as a lone EOF, so parsing fails with "Unexpected token"
            // instead of a NullPointerException.
            this.tokens = tokens == null ? List.of(new Token(TokenType.EOF, "", 0)) : tokens;
        }

        AstNode parseExpression() {
            return parseOr();
        }

        /**
         * Catches anything left after a complete expression. For example, `a == b == c` parses `a
         * == b`, then stops here on the second `==`, because comparisons do not chain.
         */
        void assertAtEnd() {
            if (peek().type != TokenType.EOF) {
                throw errorAt(peek(), "Unexpected token: " + peek().text);
            }
        }

        /**
         * Left-associative: `a || b || c` builds `(a || b) || c`.
         */
        private AstNode parseOr() {
            AstNode left = parseAnd();
            while (match(TokenType.OP_OR)) {
                AstNode right = parseAnd();
                left = new BinaryLogicalNode("||", left, right);
            }
            return left;
        }

        private AstNode parseAnd() {
            AstNode left = parseComparison();
            while (match(TokenType.OP_AND)) {
                AstNode right = parseComparison();
                left = new BinaryLogicalNode("&&", left, right);
            }
            return left;
        }

        /**
         * op is captured before the match calls consume it; each failed match leaves the position
         * unchanged, so at most one operator is taken.
         */
        private AstNode parseComparison() {
            AstNode left = parseUnary();

            Token op = peek();
            if (match(TokenType.OP_EQ) || match(TokenType.OP_NE) || match(TokenType.OP_GT) || match(TokenType.OP_GTE) || match(TokenType.OP_LT) || match(TokenType.OP_LTE) || match(TokenType.OP_IN)) {
                String opText = op.text;
                // `in` requires a parenthesised list; `x in m.list` fails in parseInList with
                // "Expected LPAREN".
                if (op.type == TokenType.OP_IN) {
                    List<AstNode> items = parseInList();
                    return new InNode(left, items);
                }
                AstNode right = parseUnary();
                return new CompareNode(opText, left, right);
            }

            return left;
        }

        /**
         * List items are parsed at unary level, so `x in (a == b)` is rejected, while `x in ()`
         * yields an empty list that never matches.
         */
        private List<AstNode> parseInList() {
            // Expect '(' expr (',' expr)* ')'
            expect(TokenType.LPAREN);
            List<AstNode> items = new ArrayList<>();
            if (!match(TokenType.RPAREN)) {
                items.add(parseUnary());
                while (match(TokenType.COMMA)) {
                    items.add(parseUnary());
                }
                expect(TokenType.RPAREN);
            }
            return items;
        }

        /**
         * Recursive, so `!!x` is accepted and double-negates.
         */
        private AstNode parseUnary() {
            if (match(TokenType.OP_NOT)) {
                return new UnaryNotNode(parseUnary());
            }
            return parseChain();
        }

        /**
         * Postfix loop that keeps wrapping node: `.name` property, `.name(args)` method,
         * `[?(pred)]` filter, `[*]` wildcard, `[n]` index and `[a:b]` slice. Method names are
         * checked before their arguments are parsed, so an unknown method is reported at the name.
         */
        private AstNode parseChain() {
            AstNode node = parsePrimary();

            while (true) {
                if (match(TokenType.DOT)) {
                    Token ident = expectMethodOrPropertyToken();
                    if (match(TokenType.LPAREN)) {
                        if (!isSupportedMethod(ident.text)) {
                            throw errorAt(ident, "Unknown method: " + ident.text);
                        }
                        // find/exists/all/none/countwhere keep their argument as an unevaluated
                        // tree so it can run once per element with `@` bound; an empty `()` or a
                        // second argument is rejected at compile time.
                        if (isArrayPredicateMethod(ident.text)) {
                            if (match(TokenType.RPAREN)) {
                                throw errorAt(ident, "Method " + ident.text + " expects a predicate expression");
                            }
                            AstNode predicate = parseExpression();
                            if (match(TokenType.COMMA)) {
                                throw errorAt(peek(), "Method " + ident.text + " accepts exactly one predicate expression");
                            }
                            expect(TokenType.RPAREN);
                            node = new ArrayPredicateMethodNode(node, ident.text, predicate);
                            continue;
                        }
                        List<AstNode> args = new ArrayList<>();
                        if (!match(TokenType.RPAREN)) {
                            args.add(parseExpression());
                            while (match(TokenType.COMMA)) {
                                args.add(parseExpression());
                            }
                            expect(TokenType.RPAREN);
                        }
                        node = new MethodCallNode(node, ident.text, args);
                    } else {
                        // A property name must be an IDENT; `x.in` without parentheses is refused
                        // here even though expectMethodOrPropertyToken accepted it.
                        if (ident.type != TokenType.IDENT) {
                            throw errorAt(ident, "Expected IDENT but got " + ident.type);
                        }
                        node = new PropertyAccessNode(node, ident.text);
                    }
                    continue;
                }

                if (match(TokenType.LBRACK)) {
                    // `[?( ... )]` requires the parentheses around the predicate.
                    if (match(TokenType.QUESTION)) {
                        expect(TokenType.LPAREN);
                        AstNode predicate = parseExpression();
                        expect(TokenType.RPAREN);
                        expect(TokenType.RBRACK);
                        node = new FilterNode(node, predicate);
                        continue;
                    }
                    if (match(TokenType.STAR)) {
                        expect(TokenType.RBRACK);
                        node = new WildcardNode(node);
                        continue;
                    }
                    // In the slice form the second number is a length, not an end index: `[1:2]`
                    // on [a,b,c,d] gives [b,c]. Either number may be omitted, so `[:]` copies the
                    // whole list and `[2:]` takes everything from index 2.
                    Token first = null;
                    if (peek().type == TokenType.NUMBER) {
                        first = expect(TokenType.NUMBER);
                    }
                    if (match(TokenType.COLON)) {
                        Token second = null;
                        if (peek().type == TokenType.NUMBER) {
                            second = expect(TokenType.NUMBER);
                        }
                        expect(TokenType.RBRACK);
                        node = new SliceNode(node, first == null ? null : first.text, second == null ? null : second.text);
                        continue;
                    }
                    // Catches `[]` and brackets holding anything other than a number, `?`, `*` or
                    // `:`.
                    if (first == null) {
                        throw errorAt(peek(), "Expected NUMBER, '?', '*' or ':' inside []");
                    }
                    expect(TokenType.RBRACK);
                    node = new IndexNode(node, first.text);
                    continue;
                }

                return node;
            }
        }

        /**
         * An IDENT directly followed by `(` is a global function call. Its name is checked only
         * after the arguments parse, so argument errors are reported first. Any other token, such
         * as `)` or EOF, is an unexpected token.
         */
        private AstNode parsePrimary() {
            Token t = peek();

            if (match(TokenType.LPAREN)) {
                AstNode inner = parseExpression();
                expect(TokenType.RPAREN);
                return inner;
            }

            if (match(TokenType.STRING)) {
                return new LiteralNode(t.type, t.text);
            }
            if (match(TokenType.NUMBER)) {
                return new LiteralNode(t.type, t.text);
            }
            if (match(TokenType.NULL) || match(TokenType.TRUE) || match(TokenType.FALSE)) {
                return new LiteralNode(t.type, t.text);
            }
            if (match(TokenType.IDENT)) {
                String ident = t.text;
                if (match(TokenType.LPAREN)) {
                    List<AstNode> args = new ArrayList<>();
                    if (!match(TokenType.RPAREN)) {
                        args.add(parseFunctionArgument(ident));
                        while (match(TokenType.COMMA)) {
                            args.add(parseFunctionArgument(ident));
                        }
                        expect(TokenType.RPAREN);
                    }
                    if (!isSupportedGlobalFunction(ident)) {
                        throw errorAt(t, "Unknown function: " + ident);
                    }
                    return new FunctionCallNode(ident, args);
                }
                return new IdentifierNode(ident);
            }

            throw errorAt(t, "Unexpected token: " + t.text);
        }

        /**
         * Only for now(): a number followed by a unit word, or a bare unit word, becomes one
         * string literal, so `now(-5 m)` and `now(-5m)` both pass "-5m", and `now(1, hour)` passes
         * 1 and "hour". Without this rewrite a unit such as `m` would evaluate as the message
         * root. All other functions parse plain expressions.
         */
        private AstNode parseFunctionArgument(String functionName) {
            String fn = functionName == null ? "" : functionName.trim().toLowerCase(Locale.ROOT);
            if (fn.equals("now")) {
                if (peek().type == TokenType.NUMBER && peek(1).type == TokenType.IDENT && (peek(2).type == TokenType.COMMA || peek(2).type == TokenType.RPAREN)) {
                    Token amount = expect(TokenType.NUMBER);
                    Token unit = expect(TokenType.IDENT);
                    return new LiteralNode(TokenType.STRING, amount.text + unit.text);
                }
                if (peek().type == TokenType.IDENT && (peek(1).type == TokenType.COMMA || peek(1).type == TokenType.RPAREN)) {
                    Token unit = expect(TokenType.IDENT);
                    return new LiteralNode(TokenType.STRING, unit.text);
                }
            }
            return parseExpression();
        }

        /**
         * Accepts OP_IN as well as IDENT so that `.in(...)` can be used as a method.
         */
        private Token expectMethodOrPropertyToken() {
            Token cur = peek();
            if (cur.type == TokenType.IDENT || cur.type == TokenType.OP_IN) {
                pos++;
                return cur;
            }
            throw errorAt(cur, "Expected IDENT but got " + cur.type);
        }

        private static boolean isSupportedMethod(String method) {
            String m = method == null ? "" : method.trim().toLowerCase(Locale.ROOT);
            return SUPPORTED_METHODS.contains(m);
        }

        /**
         * Names whose single argument is a predicate evaluated per element rather than a value.
         */
        private static boolean isArrayPredicateMethod(String method) {
            String m = method == null ? "" : method.trim().toLowerCase(Locale.ROOT);
            return m.equals("find")
                    || m.equals("exists")
                    || m.equals("all")
                    || m.equals("none")
                    || m.equals("countwhere");
        }

        private static boolean isSupportedGlobalFunction(String function) {
            String f = function == null ? "" : function.trim().toLowerCase(Locale.ROOT);
            return SUPPORTED_GLOBAL_FUNCTIONS.contains(f);
        }

        /**
         * Consumes one token only when its type matches; otherwise the position is unchanged,
         * which lets callers try alternatives in sequence.
         */
        private boolean match(TokenType t) {
            if (peek().type == t) {
                pos++;
                return true;
            }
            return false;
        }

        /**
         * Like match but mandatory; the error names both the expected and the actual token type.
         */
        private Token expect(TokenType t) {
            Token cur = peek();
            if (cur.type != t) {
                throw errorAt(cur, "Expected " + t + " but got " + cur.type);
            }
            pos++;
            return cur;
        }

        private Token peek() {
            return peek(0);
        }

        /**
         * Indexes past the end are clamped to the last token, which is EOF, so multi-token
         * lookahead near the end is safe.
         */
        private Token peek(int lookahead) {
            int idx = Math.max(0, pos + lookahead);
            return tokens.get(Math.min(idx, tokens.size() - 1));
        }

        /**
         * Positions are reported 1-based.
         */
        private static IllegalArgumentException errorAt(Token t, String message) {
            int p = t == null ? 0 : t.pos;
            return new IllegalArgumentException(message + " at position " + (p + 1));
        }
    }

    /**
     * Evaluation node; eval returns a Boolean, BigDecimal, String, Long, Map, List, null or
     * MISSING.
     */
    private interface AstNode {
        Object eval(EvalContext ctx);
    }

    /**
     * NUMBER text becomes a BigDecimal, so `1 == 1.0` holds through compareTo; text that
     * BigDecimal rejects is kept as a string.
     */
    private record LiteralNode(TokenType type, String text) implements AstNode {
        @Override
        public Object eval(EvalContext ctx) {
            return switch (type) {
                case STRING -> text;
                case NUMBER -> {
                    try {
                        yield new BigDecimal(text);
                    } catch (Exception ignored) {
                        yield text;
                    }
                }
                case NULL -> null;
                case TRUE -> true;
                case FALSE -> false;
                default -> null;
            };
        }
    }

    /**
     * Anything other than Boolean.TRUE counts as false before negation, so `!m.absent` and `!'x'`
     * are both true.
     */
    private record UnaryNotNode(AstNode inner) implements AstNode {
        @Override
        public Object eval(EvalContext ctx) {
            Object v = inner == null ? false : inner.eval(ctx);
            boolean b = (v instanceof Boolean bb) && bb;
            return !b;
        }
    }

    private record IdentifierNode(String name) implements AstNode {
        @Override
        public Object eval(EvalContext ctx) {
            String key = name == null ? null : name.trim();
            if (key == null) {
                return EvalContext.MISSING;
            }
            String lower = key.toLowerCase(Locale.ROOT);
            if (lower.equals("m") || lower.equals("message")) {
                return ctx.messageRoot();
            }
            if (lower.equals("k") || lower.equals("key")) {
                return ctx.keyRoot();
            }
            if (lower.equals("h") || lower.equals("header") || lower.equals("headers")) {
                return ctx.headerRoot();
            }
            if (lower.equals("@")) {
                return ctx.currentItemRoot();
            }
            if (lower.startsWith("@")) {
                return ctx.metaValue(lower.substring(1));
            }
            if (lower.equals("timestamp")) {
                return ctx.metaValue("timestamp");
            }
            if (lower.equals("offset")) {
                return ctx.metaValue("offset");
            }
            if (lower.equals("partition")) {
                return ctx.metaValue("partition");
            }
            return EvalContext.MISSING;
        }
    }

    private record PropertyAccessNode(AstNode receiver, String property) implements AstNode {
        @Override
        public Object eval(EvalContext ctx) {
            Object base = receiver == null ? EvalContext.MISSING : receiver.eval(ctx);
            return ValueOps.getProperty(base, property);
        }
    }

    /**
     * An index that does not fit an int yields MISSING instead of an exception.
     */
    private record IndexNode(AstNode receiver, String indexText) implements AstNode {
        @Override
        public Object eval(EvalContext ctx) {
            Object base = receiver == null ? EvalContext.MISSING : receiver.eval(ctx);
            int idx;
            try {
                idx = Integer.parseInt(indexText);
            } catch (Exception ignored) {
                return EvalContext.MISSING;
            }
            return ValueOps.getIndex(base, idx);
        }
    }

    private record SliceNode(AstNode receiver, String startText, String lengthText) implements AstNode {
        @Override
        public Object eval(EvalContext ctx) {
            Object base = receiver == null ? EvalContext.MISSING : receiver.eval(ctx);
            return ValueOps.slice(base, startText, lengthText);
        }
    }

    private record WildcardNode(AstNode receiver) implements AstNode {
        @Override
        public Object eval(EvalContext ctx) {
            Object base = receiver == null ? EvalContext.MISSING : receiver.eval(ctx);
            return ValueOps.wildcard(base);
        }
    }

    /**
     * Keeps the elements whose predicate yields Boolean.TRUE, with `@` bound to each element, e.g.
     * `m.items[?(@.qty > 2)]`. A non-list receiver gives MISSING. An XML sequence stays a
     * sequence, so later property access still flattens.
     */
    private record FilterNode(AstNode receiver, AstNode predicate) implements AstNode {
        @Override
        public Object eval(EvalContext ctx) {
            Object base = receiver == null ? EvalContext.MISSING : receiver.eval(ctx);
            if (!(base instanceof List<?> list)) {
                return EvalContext.MISSING;
            }

            List<Object> out = base instanceof XmlValueDecoder.XmlValueSequence
                    ? new XmlValueDecoder.XmlValueSequence() : new ArrayList<>();
            for (Object item : list) {
                ctx.pushCurrentItem(item);
                try {
                    Object result = predicate == null ? Boolean.FALSE : predicate.eval(ctx);
                    if (result instanceof Boolean b && b) {
                        out.add(item);
                    }
                } finally {
                    ctx.popCurrentItem();
                }
            }
            return out;
        }
    }

    /**
     * Runs the predicate per element with `@` bound and stops early: find returns the first match,
     * exists stops at one, and all and none stop at the first counter-example. A non-list receiver
     * gives MISSING for find and false for the rest. On an empty list, all and none are true,
     * exists is false, find is MISSING and countwhere is 0.
     */
    private record ArrayPredicateMethodNode(AstNode receiver, String method, AstNode predicate) implements AstNode {
        @Override
        public Object eval(EvalContext ctx) {
            Object base = receiver == null ? EvalContext.MISSING : receiver.eval(ctx);
            String m = method == null ? "" : method.trim().toLowerCase(Locale.ROOT);
            if (!(base instanceof List<?> list)) {
                return m.equals("find") ? EvalContext.MISSING : false;
            }
            if (!(m.equals("find") || m.equals("all") || m.equals("exists") || m.equals("none") || m.equals("countwhere"))) {
                return EvalContext.MISSING;
            }

            int matchCount = 0;
            for (Object item : list) {
                ctx.pushCurrentItem(item);
                try {
                    Object result = predicate == null ? Boolean.FALSE : predicate.eval(ctx);
                    boolean matched = result instanceof Boolean b && b;
                    if (m.equals("find") && matched) {
                        return item;
                    }
                    if (m.equals("all") && !matched) {
                        return false;
                    }
                    if (m.equals("exists") && matched) {
                        return true;
                    }
                    if (m.equals("none") && matched) {
                        return false;
                    }
                    if (m.equals("countwhere") && matched) {
                        matchCount++;
                    }
                } finally {
                    ctx.popCurrentItem();
                }
            }

            if (m.equals("find")) {
                return EvalContext.MISSING;
            }
            if (m.equals("countwhere")) {
                return new BigDecimal(matchCount);
            }
            // Reached only when no early return fired: all and none hold, exists found nothing.
            return m.equals("all") || m.equals("none");
        }
    }

    /**
     * The receiver is evaluated first, then every argument eagerly from left to right, before
     * ValueOps decides whether the method uses them.
     */
    private record MethodCallNode(AstNode receiver, String method, List<AstNode> args) implements AstNode {
        @Override
        public Object eval(EvalContext ctx) {
            Object base = receiver == null ? EvalContext.MISSING : receiver.eval(ctx);

            List<Object> evaluatedArgs = new ArrayList<>();
            for (AstNode a : (args == null ? List.<AstNode>of() : args)) {
                evaluatedArgs.add(a == null ? null : a.eval(ctx));
            }
            return ValueOps.call(ctx, base, method, evaluatedArgs);
        }
    }

    /**
     * Arguments are evaluated before dispatch; for now() they are usually the literals produced by
     * parseFunctionArgument.
     */
    private record FunctionCallNode(String function, List<AstNode> args) implements AstNode {
        @Override
        public Object eval(EvalContext ctx) {
            List<Object> evaluatedArgs = new ArrayList<>();
            for (AstNode a : (args == null ? List.<AstNode>of() : args)) {
                evaluatedArgs.add(a == null ? null : a.eval(ctx));
            }
            return ValueOps.callGlobal(ctx, function, evaluatedArgs);
        }
    }

    /**
     * Non-boolean operands count as false and the result is always a Boolean, so `m.flag ||
     * m.name` is false when flag is absent and name is a string. The right side is skipped when
     * the left already decides the result.
     */
    private record BinaryLogicalNode(String op, AstNode left, AstNode right) implements AstNode {
        @Override
        public Object eval(EvalContext ctx) {
            if (op == null) {
                return false;
            }
            boolean isAnd = op.equals("&&");

            Object lv = left == null ? false : left.eval(ctx);
            boolean lb = (lv instanceof Boolean b) && b;

            // Treat &&/|| as short-circuiting boolean operators.
            if (isAnd) {
                if (!lb) return false;
                Object rv = right == null ? false : right.eval(ctx);
                return (rv instanceof Boolean b2) && b2;
            }

            if (lb) return true;
            Object rv = right == null ? false : right.eval(ctx);
            return (rv instanceof Boolean b2) && b2;
        }
    }

    /**
     * Both sides are evaluated before ValueOps.compare, even when the left is MISSING.
     */
    private record CompareNode(String op, AstNode left, AstNode right) implements AstNode {
        @Override
        public Object eval(EvalContext ctx) {
            Object l = left == null ? EvalContext.MISSING : left.eval(ctx);
            Object r = right == null ? EvalContext.MISSING : right.eval(ctx);
            return ValueOps.compare(op, l, r);
        }
    }

    /**
     * Every listed item is evaluated before ValueOps.inOp looks for a match.
     */
    private record InNode(AstNode left, List<AstNode> items) implements AstNode {
        @Override
        public Object eval(EvalContext ctx) {
            Object l = left == null ? EvalContext.MISSING : left.eval(ctx);
            List<Object> values = new ArrayList<>();
            for (AstNode it : (items == null ? List.<AstNode>of() : items)) {
                values.add(it == null ? null : it.eval(ctx));
            }
            return ValueOps.inOp(l, values);
        }
    }

    /**
     * Shared semantics for values decoded from a record. MISSING usually propagates, and most type
     * mismatches return MISSING or false rather than throwing, so a filter over irregular data
     * quietly fails to match instead of aborting.
     */
    private static final class ValueOps {
        static Object callGlobal(EvalContext ctx, String function, List<Object> args) {
            if (function == null) {
                return EvalContext.MISSING;
            }
            String f = function.trim().toLowerCase(Locale.ROOT);
            // Time conversions over repeated XML values are applied to each value of the sequence.
            if ((f.equals("tomillis") || f.equals("toseconds") || f.equals("todays") || f.equals("tomicros") || f.equals("tonanos"))
                    && args != null
                    && args.size() == 1
                    && args.getFirst() instanceof XmlValueDecoder.XmlValueSequence sequence) {
                // Each element is converted on its own through a one-element argument list;
                // elements that fail to convert are dropped, and if none convert the result is
                // MISSING.
                XmlValueDecoder.XmlValueSequence out = new XmlValueDecoder.XmlValueSequence();
                for (Object item : sequence) {
                    Object converted = callGlobal(ctx, function, List.of(item));
                    if (!EvalContext.isMissing(converted)) {
                        out.add(converted);
                    }
                }
                return out.isEmpty() ? EvalContext.MISSING : out;
            }
            return switch (f) {
                case "now" -> now(args);
                case "tomillis" -> toMillis(args);
                case "toseconds" -> toSeconds(args);
                case "todays" -> toDays(args);
                case "tomicros" -> toMicros(args);
                case "tonanos" -> toNanos(args);
                case "coalesce" -> coalesce(args);
                default -> EvalContext.MISSING;
            };
        }

        /**
         * Returns the first argument that is neither MISSING nor null, e.g. `coalesce(m.a, m.b,
         * 'x')`; with none it yields MISSING.
         */
        private static Object coalesce(List<Object> args) {
            for (Object arg : args == null ? List.<Object>of() : args) {
                if (!EvalContext.isMissing(arg) && arg != null) {
                    return arg;
                }
            }
            return EvalContext.MISSING;
        }

        /**
         * Matches ISO-style text whose fraction digits follow the seconds with no dot, such as a
         * time part `T10:20:30123Z`; normalizeIsoFraction turns it into `T10:20:30.123Z` so
         * Instant.parse accepts it.
         */
        private static final Pattern ISO_MISSING_DOT_FRACTION = Pattern.compile("^(.*T\\d{2}:\\d{2}:\\d{2})(\\d{1,9})(Z|[+-]\\d{2}:?\\d{2})$");
        /**
         * Optional sign followed by digits only; used by parseinteger to refuse decimals and
         * exponents.
         */
        private static final Pattern INTEGER_TEXT = Pattern.compile("[+-]?\\d+");

        /**
         * Epoch milliseconds of the parsed instant as a Long; toEpochMilli throws on overflow,
         * which becomes MISSING.
         */
        private static Object toMillis(List<Object> args) {
            Instant inst = parseInstantArg(args);
            if (inst == null) {
                return EvalContext.MISSING;
            }
            try {
                return inst.toEpochMilli();
            } catch (Exception ignored) {
                return EvalContext.MISSING;
            }
        }

        private static Object toSeconds(List<Object> args) {
            Instant inst = parseInstantArg(args);
            if (inst == null) {
                return EvalContext.MISSING;
            }
            try {
                return inst.getEpochSecond();
            } catch (Exception ignored) {
                return EvalContext.MISSING;
            }
        }

        /**
         * Exact arithmetic: seconds times one million plus whole microseconds of the nano part,
         * e.g. 2 s and 500,000,000 ns give 2,500,000. Overflow gives MISSING instead of a wrapped
         * value.
         */
        private static Object toMicros(List<Object> args) {
            Instant inst = parseInstantArg(args);
            if (inst == null) {
                return EvalContext.MISSING;
            }
            try {
                long secs = inst.getEpochSecond();
                long nanos = inst.getNano();
                long micros = Math.addExact(Math.multiplyExact(secs, 1_000_000L), nanos / 1_000L);
                return micros;
            } catch (Exception ignored) {
                return EvalContext.MISSING;
            }
        }

        /**
         * Same as toMicros at nanosecond scale; a long only covers about 292 years either side of
         * the epoch in nanoseconds, so instants beyond that give MISSING.
         */
        private static Object toNanos(List<Object> args) {
            Instant inst = parseInstantArg(args);
            if (inst == null) {
                return EvalContext.MISSING;
            }
            try {
                long secs = inst.getEpochSecond();
                long nanos = inst.getNano();
                long out = Math.addExact(Math.multiplyExact(secs, 1_000_000_000L), nanos);
                return out;
            } catch (Exception ignored) {
                return EvalContext.MISSING;
            }
        }

        private static Object toDays(List<Object> args) {
            if (args == null || args.size() != 1) {
                return EvalContext.MISSING;
            }
            Object a0 = args.getFirst();
            if (a0 == null || EvalContext.isMissing(a0)) {
                return EvalContext.MISSING;
            }
            String s = Objects.toString(a0, "").trim();
            if (s.isEmpty()) {
                return EvalContext.MISSING;
            }

            // Prefer datetime parsing first (compact UTC, ISO-8601 Instant, etc.).
            Instant inst = parseInstantArg(List.of(s));
            if (inst != null) {
                try {
                    LocalDate d = LocalDate.ofInstant(inst, ZoneOffset.UTC);
                    return d.toEpochDay();
                } catch (Exception ignored) {
                    return EvalContext.MISSING;
                }
            }

            // Fall back to date-only parsing.
            LocalDate d = parseDateOnly(s);
            if (d == null) {
                return EvalContext.MISSING;
            }
            try {
                return d.toEpochDay();
            } catch (Exception ignored) {
                return EvalContext.MISSING;
            }
        }

        /**
         * Needs exactly one non-null, non-MISSING argument, read through its string form. The
         * compact UTC form is tried first, then ISO text after inserting a missing fraction dot;
         * text neither accepts gives null, which callers turn into MISSING.
         */
        private static Instant parseInstantArg(List<Object> args) {
            if (args == null || args.size() != 1) {
                return null;
            }
            Object a0 = args.getFirst();
            if (a0 == null || EvalContext.isMissing(a0)) {
                return null;
            }
            String s = Objects.toString(a0, "").trim();
            if (s.isEmpty()) {
                return null;
            }

            Instant compact = parseCompactUtcInstant(s);
            if (compact != null) {
                return compact;
            }

            String normalizedIso = normalizeIsoFraction(s);
            try {
                return Instant.parse(normalizedIso);
            } catch (DateTimeParseException ignored) {
                return null;
            }
        }

        private static String normalizeIsoFraction(String iso) {
            String s = iso == null ? "" : iso.trim();
            Matcher m = ISO_MISSING_DOT_FRACTION.matcher(s);
            if (!m.matches()) {
                return s;
            }
            String base = m.group(1);
            String frac = m.group(2);
            String tz = m.group(3);
            return base + "." + frac + tz;
        }

        /**
         * Accepts yyyyMMdd'T'HHmm[ss[fraction]]Z with a lower- or upper-case Z: the time part must
         * be 4, 6 or 7 to 15 digits. For a time part "103045123", the fields are 10:30:45 and the
         * fraction "123" is padded to "123000000" nanoseconds. A time part of 5 digits, or field
         * values such as hour 25, give null.
         */
        private static Instant parseCompactUtcInstant(String s) {
            if (s == null) {
                return null;
            }
            String text = s.trim();
            if (text.length() < 11) {
                return null;
            }
            if (text.charAt(8) != 'T') {
                return null;
            }
            if (!(text.endsWith("Z") || text.endsWith("z"))) {
                return null;
            }

            String date = text.substring(0, 8);
            String timeAndFrac = text.substring(9, text.length() - 1);
            if (!(date.chars().allMatch(Character::isDigit) && timeAndFrac.chars().allMatch(Character::isDigit))) {
                return null;
            }

            if (timeAndFrac.length() == 4) {
                int hh = Integer.parseInt(timeAndFrac.substring(0, 2));
                int mm = Integer.parseInt(timeAndFrac.substring(2, 4));
                return toUtcInstant(date, hh, mm, 0, 0);
            }
            if (timeAndFrac.length() == 6) {
                int hh = Integer.parseInt(timeAndFrac.substring(0, 2));
                int mm = Integer.parseInt(timeAndFrac.substring(2, 4));
                int ss = Integer.parseInt(timeAndFrac.substring(4, 6));
                return toUtcInstant(date, hh, mm, ss, 0);
            }
            if (timeAndFrac.length() >= 7 && timeAndFrac.length() <= 15) {
                int hh = Integer.parseInt(timeAndFrac.substring(0, 2));
                int mm = Integer.parseInt(timeAndFrac.substring(2, 4));
                int ss = Integer.parseInt(timeAndFrac.substring(4, 6));
                String frac = timeAndFrac.substring(6);
                // Right-pads with zeros and then keeps nine digits, so "12" becomes 120,000,000 ns
                // and up to nine fraction digits are kept.
                String padded = (frac + "000000000").substring(0, 9);
                int nanos = Integer.parseInt(padded);
                return toUtcInstant(date, hh, mm, ss, nanos);
            }
            return null;
        }

        /**
         * Accepts exactly yyyyMMdd or yyyy-MM-dd; an impossible calendar day, such as month 13,
         * gives null instead of throwing.
         */
        private static LocalDate parseDateOnly(String s) {
            if (s == null) {
                return null;
            }
            String text = s.trim();
            // yyyyMMdd
            if (text.length() == 8 && text.chars().allMatch(Character::isDigit)) {
                int year = Integer.parseInt(text.substring(0, 4));
                int month = Integer.parseInt(text.substring(4, 6));
                int day = Integer.parseInt(text.substring(6, 8));
                try {
                    return LocalDate.of(year, month, day);
                } catch (Exception ignored) {
                    return null;
                }
            }
            // yyyy-MM-dd
            if (text.length() == 10 && text.charAt(4) == '-' && text.charAt(7) == '-'
                    && Character.isDigit(text.charAt(0))
                    && Character.isDigit(text.charAt(1))
                    && Character.isDigit(text.charAt(2))
                    && Character.isDigit(text.charAt(3))
                    && Character.isDigit(text.charAt(5))
                    && Character.isDigit(text.charAt(6))
                    && Character.isDigit(text.charAt(8))
                    && Character.isDigit(text.charAt(9))) {
                try {
                    return LocalDate.parse(text);
                } catch (Exception ignored) {
                    return null;
                }
            }
            return null;
        }

        /**
         * Date digits are already checked by the callers; LocalDateTime.of throws on out-of-range
         * fields, which becomes null.
         */
        private static Instant toUtcInstant(String yyyymmdd, int hh, int mm, int ss, int nanos) {
            int year = Integer.parseInt(yyyymmdd.substring(0, 4));
            int month = Integer.parseInt(yyyymmdd.substring(4, 6));
            int day = Integer.parseInt(yyyymmdd.substring(6, 8));
            try {
                LocalDateTime ldt = LocalDateTime.of(year, month, day, hh, mm, ss, nanos);
                return ldt.toInstant(ZoneOffset.UTC);
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * `[*]` copies a list into a plain ArrayList. An XML sequence therefore loses its sequence
         * type, and later property access maps element by element instead of flattening. Non-lists
         * give MISSING.
         */
        static Object wildcard(Object v) {
            if (EvalContext.isMissing(v)) {
                return EvalContext.MISSING;
            }
            if (v instanceof List<?> list) {
                return new ArrayList<>(list);
            }
            return EvalContext.MISSING;
        }

        /**
         * Works on lists and strings alike; `m.code[0:3]` gives the first three characters. A
         * bound that does not fit an int gives MISSING, and any other receiver type gives MISSING.
         */
        static Object slice(Object base, String startText, String lengthText) {
            if (EvalContext.isMissing(base)) {
                return EvalContext.MISSING;
            }
            Integer start = parseInt(startText);
            Integer length = parseInt(lengthText);
            if (startText != null && start == null) {
                return EvalContext.MISSING;
            }
            if (lengthText != null && length == null) {
                return EvalContext.MISSING;
            }
            if (base instanceof List<?> list) {
                return sliceList(list, start, length);
            }
            if (base instanceof String s) {
                return sliceString(s, start, length);
            }
            return EvalContext.MISSING;
        }

        /**
         * XML sequences flatten: nested sequences are merged, MISSING results are dropped, and an
         * empty result is MISSING. Plain lists map element by element and keep MISSING entries in
         * place, so items [{p:1},{q:2}] give [1, MISSING] for `.p` and `.p == 1` still holds
         * through eq's any-element rule. On maps an absent key is MISSING and a key present with
         * null yields null.
         */
        static Object getProperty(Object base, String property) {
            if (EvalContext.isMissing(base)) {
                return EvalContext.MISSING;
            }
            if (base instanceof XmlValueDecoder.XmlValueSequence sequence) {
                XmlValueDecoder.XmlValueSequence out = new XmlValueDecoder.XmlValueSequence();
                for (Object item : sequence) {
                    Object value = getProperty(item, property);
                    if (value instanceof XmlValueDecoder.XmlValueSequence childSequence) {
                        out.addAll(childSequence);
                    } else if (!EvalContext.isMissing(value)) {
                        out.add(value);
                    }
                }
                return out.isEmpty() ? EvalContext.MISSING : out;
            }
            if (base instanceof List<?> list) {
                List<Object> out = new ArrayList<>(list.size());
                for (Object item : list) {
                    out.add(getProperty(item, property));
                }
                return out;
            }
            if (base instanceof Map<?, ?> m) {
                Object v = m.get(property);
                return v == null && !m.containsKey(property) ? EvalContext.MISSING : v;
            }
            return EvalContext.MISSING;
        }

        /**
         * Negative indexes count from the end: -1 on [a,b,c] becomes 2 and gives c. Indexes out of
         * range, and receivers other than lists (including strings), give MISSING.
         */
        static Object getIndex(Object base, int idx) {
            if (EvalContext.isMissing(base)) {
                return EvalContext.MISSING;
            }
            if (base instanceof List<?> list) {
                int normalizedIndex = idx;
                if (idx < 0) {
                    normalizedIndex = list.size() + idx;
                }
                if (normalizedIndex < 0 || normalizedIndex >= list.size()) {
                    return EvalContext.MISSING;
                }
                return list.get(normalizedIndex);
            }
            // JSON arrays decoded as List; anything else is not index-able.
            return EvalContext.MISSING;
        }

        /**
         * Dispatch order matters. Presence checks come first so they can inspect MISSING itself;
         * the null-or-empty family handles non-sequence receivers, including plain lists,
         * directly; haskey and type answer for MISSING; any other method on MISSING gives MISSING.
         * Lists then take one of three paths: whole-list methods, any-element string tests, or
         * element-wise mapping.
         */
        static Object call(EvalContext ctx, Object receiver, String method, List<Object> args) {
            if (method == null) {
                return EvalContext.MISSING;
            }

            String m = method.trim().toLowerCase(Locale.ROOT);
            if (m.equals("ispresent")) {
                return !EvalContext.isMissing(receiver);
            }
            if (m.equals("isabsent")) {
                return EvalContext.isMissing(receiver);
            }
            // Because this returns before list handling, on a plain list it tests the list as a
            // whole: `m.tags.isnullorempty()` is true for [] and false for [""].
            if (m.equals("isnullorempty") && !(receiver instanceof XmlValueDecoder.XmlValueSequence)) {
                return isNullOrEmpty(receiver);
            }
            if (m.equals("hasvalue") && !(receiver instanceof XmlValueDecoder.XmlValueSequence)) {
                return hasValue(receiver);
            }
            if (m.equals("isnullorblank") && !(receiver instanceof XmlValueDecoder.XmlValueSequence)) {
                return isNullOrBlank(receiver);
            }
            if (m.equals("haskey") && EvalContext.isMissing(receiver)) {
                return false;
            }
            if (m.equals("type") && EvalContext.isMissing(receiver)) {
                return "missing";
            }
            if (EvalContext.isMissing(receiver)) {
                return EvalContext.MISSING;
            }

            if (receiver instanceof List<?> list) {
                // For XML sequences these methods are treated as scalar: tostring, tojson, length
                // and type map over the items, and the emptiness checks use any-item semantics. So
                // a sequence ["a",""] gives true for isempty() and a sequence [1, 0] for length().
                boolean scalarXmlMethod = receiver instanceof XmlValueDecoder.XmlValueSequence
                        && (m.equals("tostring")
                                || m.equals("tojson")
                                || m.equals("length")
                                || m.equals("isempty")
                                || m.equals("isblank")
                                || m.equals("isnullorempty")
                                || m.equals("hasvalue")
                                || m.equals("isnullorblank")
                                || m.equals("type"));
                // For plain lists these methods see the list as a whole, e.g. length() is the list
                // size and type() is "array".
                if (!scalarXmlMethod && (m.equals("count")
                        || m.equals("size")
                        || m.equals("flatten")
                        || m.equals("join")
                        || m.equals("tostring")
                        || m.equals("tojson")
                        || m.equals("length")
                        || m.equals("between")
                        || m.equals("isempty")
                        || m.equals("isblank")
                        || m.equals("isnullorblank")
                        || m.equals("type")
                        || m.equals("in")
                        || m.equals("containsall")
                        || m.equals("get")
                        || m.equals("haskey")
                        || m.equals("first")
                        || m.equals("last")
                        || m.equals("sum")
                        || m.equals("avg")
                        || m.equals("min")
                        || m.equals("max"))) {
                    // Same table as the scalar switch below, applied with the whole list as
                    // receiver.
                    return switch (m) {
                        case "tostring" -> toStringValue(ctx, receiver);
                        case "tojson" -> toJsonValue(ctx, receiver);
                        case "tolower" -> toLower(receiver);
                        case "toupper" -> toUpper(receiver);
                        case "trim" -> trim(receiver);
                        case "parseinteger" -> parseInteger(receiver);
                        case "parsedecimal" -> parseDecimal(receiver);
                        case "type" -> typeOf(receiver);
                        case "substring", "substr" -> substring(receiver, args);
                        case "contains" -> contains(receiver, args);
                        case "containsall" -> containsAll(receiver, args);
                        case "startswith" -> startsWith(receiver, args);
                        case "endswith" -> endsWith(receiver, args);
                        case "replace" -> replace(receiver, args);
                        case "split" -> split(receiver, args);
                        case "like" -> like(receiver, args);
                        case "count" -> count(receiver);
                        case "size" -> size(receiver);
                        case "flatten" -> flatten(receiver);
                        case "join" -> join(receiver, args);
                        case "length" -> length(receiver);
                        case "between" -> between(receiver, args);
                        case "isempty" -> isEmpty(receiver);
                        case "hasvalue" -> hasValue(receiver);
                        case "isblank" -> isBlank(receiver);
                        case "values" -> values(receiver);
                        case "entries" -> entries(receiver);
                        case "get" -> get(receiver, args);
                        case "first" -> first(receiver);
                        case "last" -> last(receiver);
                        case "haskey" -> hasKey(receiver, args);
                        case "sum" -> aggregateNumbers(receiver, "sum");
                        case "avg" -> aggregateNumbers(receiver, "avg");
                        case "min" -> aggregateNumbers(receiver, "min");
                        case "max" -> aggregateNumbers(receiver, "max");
                        case "in" -> inOp(receiver, args);
                        default -> EvalContext.MISSING;
                    };
                }
                // Any-item semantics: `m.tags.contains('x')` is true when at least one element
                // contains the text. Elements that return MISSING or false just fail to match.
                if (m.equals("contains") || m.equals("startswith") || m.equals("endswith") || m.equals("like")
                        || (scalarXmlMethod && (m.equals("isempty") || m.equals("isblank") || m.equals("isnullorempty") || m.equals("hasvalue") || m.equals("isnullorblank")))) {
                    for (Object item : list) {
                        Object r = call(ctx, item, method, args);
                        if (r instanceof Boolean b && b) {
                            return true;
                        }
                    }
                    return false;
                }

                // Every remaining method is applied per element, e.g. `m.names.toupper()` gives a
                // list of upper-cased strings with MISSING for non-strings; an XML sequence stays
                // a sequence.
                List<Object> out = receiver instanceof XmlValueDecoder.XmlValueSequence
                        ? new XmlValueDecoder.XmlValueSequence() : new ArrayList<>(list.size());
                for (Object item : list) {
                    out.add(call(ctx, item, method, args));
                }
                return out;
            }

            return switch (m) {
                case "tostring" -> toStringValue(ctx, receiver);
                case "tojson" -> toJsonValue(ctx, receiver);
                case "tolower" -> toLower(receiver);
                case "toupper" -> toUpper(receiver);
                case "trim" -> trim(receiver);
                case "parseinteger" -> parseInteger(receiver);
                case "parsedecimal" -> parseDecimal(receiver);
                case "type" -> typeOf(receiver);
                case "substring", "substr" -> substring(receiver, args);
                case "contains" -> contains(receiver, args);
                case "containsall" -> containsAll(receiver, args);
                case "startswith" -> startsWith(receiver, args);
                case "endswith" -> endsWith(receiver, args);
                case "replace" -> replace(receiver, args);
                case "split" -> split(receiver, args);
                case "like" -> like(receiver, args);
                case "count" -> count(receiver);
                case "size" -> size(receiver);
                case "flatten" -> flatten(receiver);
                case "join" -> join(receiver, args);
                case "length" -> length(receiver);
                case "between" -> between(receiver, args);
                case "isempty" -> isEmpty(receiver);
                case "hasvalue" -> hasValue(receiver);
                case "isblank" -> isBlank(receiver);
                case "values" -> values(receiver);
                case "entries" -> entries(receiver);
                case "get" -> get(receiver, args);
                case "first" -> first(receiver);
                case "last" -> last(receiver);
                case "haskey" -> hasKey(receiver, args);
                case "sum" -> aggregateNumbers(receiver, "sum");
                case "avg" -> aggregateNumbers(receiver, "avg");
                case "min" -> aggregateNumbers(receiver, "min");
                case "max" -> aggregateNumbers(receiver, "max");
                case "in" -> inOp(receiver, args);
                default -> EvalContext.MISSING;
            };
        }

        /**
         * Map values as a list, in the map's iteration order, which for decoded JSON is HashMap
         * order.
         */
        private static Object values(Object v) {
            if (v instanceof Map<?, ?> map) {
                return new ArrayList<>(map.values());
            }
            return EvalContext.MISSING;
        }

        /**
         * Each entry becomes a small map {key, value}, so entries can be filtered with `[?(@.value
         * > 1)]` or tested with predicate methods.
         */
        private static Object entries(Object v) {
            if (v instanceof Map<?, ?> map) {
                List<Object> entries = new ArrayList<>(map.size());
                for (Map.Entry<?, ?> source : map.entrySet()) {
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("key", source.getKey());
                    entry.put("value", source.getValue());
                    entries.add(entry);
                }
                return entries;
            }
            return EvalContext.MISSING;
        }

        /**
         * A numeric type name for BigDecimal and other Numbers alike, so the Long metadata values
         * count as numbers too.
         */
        private static String typeOf(Object v) {
            if (v == null) {
                return "null";
            }
            if (EvalContext.isMissing(v)) {
                return "missing";
            }
            if (v instanceof String) {
                return "string";
            }
            if (v instanceof BigDecimal || v instanceof Number) {
                return "number";
            }
            if (v instanceof Boolean) {
                return "boolean";
            }
            if (v instanceof Map) {
                return "object";
            }
            if (v instanceof List) {
                return "array";
            }
            return "unknown";
        }

        /**
         * Strings are returned unchanged and null stays null. Anything else is serialised by the
         * ObjectMapper, so BigDecimal 10 becomes "10" and a map becomes JSON object text; if
         * serialisation fails the plain toString is used.
         */
        private static Object toStringValue(EvalContext ctx, Object v) {
            if (v == null) {
                return null;
            }
            if (v instanceof String s) {
                return s;
            }
            try {
                return ctx.objectMapper.writeValueAsString(v);
            } catch (Exception ignored) {
                return Objects.toString(v, null);
            }
        }

        /**
         * Parses JSON held in a string, e.g. `m.payload.tojson().id` for an embedded document.
         * Maps and lists pass through untouched; numbers, booleans and strings that do not parse
         * give MISSING.
         */
        private static Object toJsonValue(EvalContext ctx, Object v) {
            if (v == null) {
                return null;
            }
            if (v instanceof Map<?, ?> || v instanceof List<?>) {
                // preserve structure
                return v;
            }
            if (v instanceof String s) {
                Object parsed = ctx.tryParseJson(s);
                return EvalContext.isMissing(parsed) ? EvalContext.MISSING : parsed;
            }
            // not JSON-able
            return EvalContext.MISSING;
        }

        /**
         * Uses Locale.ROOT, so results do not depend on the JVM's default locale; null stays null
         * and non-strings give MISSING.
         */
        private static Object toLower(Object v) {
            if (v instanceof String s) {
                return s.toLowerCase(Locale.ROOT);
            }
            if (v == null) {
                return null;
            }
            return EvalContext.MISSING;
        }

        private static Object toUpper(Object v) {
            if (v instanceof String s) {
                return s.toUpperCase(Locale.ROOT);
            }
            if (v == null) {
                return null;
            }
            return EvalContext.MISSING;
        }

        private static Object trim(Object v) {
            if (v instanceof String s) {
                return s.trim();
            }
            if (v == null) {
                return null;
            }
            return EvalContext.MISSING;
        }

        /**
         * Only sign-and-digit text qualifies: " 42 " and "+7" give BigDecimal values, while
         * "12.5", "1e3" and values that are already numbers give MISSING.
         */
        private static Object parseInteger(Object v) {
            if (v == null) {
                return null;
            }
            if (v instanceof String s && INTEGER_TEXT.matcher(s.trim()).matches()) {
                return parseDecimal(s);
            }
            return EvalContext.MISSING;
        }

        /**
         * Accepts any BigDecimal syntax after trimming, including "1e3"; only string receivers are
         * parsed, so an existing number gives MISSING.
         */
        private static Object parseDecimal(Object v) {
            if (v == null) {
                return null;
            }
            if (v instanceof String s) {
                try {
                    return new BigDecimal(s.trim());
                } catch (NumberFormatException ignored) {
                    return EvalContext.MISSING;
                }
            }
            return EvalContext.MISSING;
        }

        /**
         * The second argument is a length, not an end index, and a negative start counts from the
         * end: "abcdef".substring(-3, 2) starts at 3, ends at min(6, 5) and gives "de". Arguments
         * must be whole numbers; 2.5 or a missing argument gives MISSING.
         */
        private static Object substring(Object v, List<Object> args) {
            if (v == null) {
                return null;
            }
            if (!(v instanceof String s)) {
                return EvalContext.MISSING;
            }
            if (args == null || args.isEmpty() || args.size() > 2) {
                return EvalContext.MISSING;
            }
            Integer startArg = intArg(args, 0);
            if (startArg == null) {
                return EvalContext.MISSING;
            }
            int start = normalizeStart(startArg, s.length());
            if (args.size() == 1) {
                return s.substring(start);
            }
            Integer lengthArg = intArg(args, 1);
            if (lengthArg == null) {
                return EvalContext.MISSING;
            }
            int length = Math.max(0, lengthArg);
            int end = Math.min(s.length(), start + length);
            return s.substring(start, end);
        }

        /**
         * True when the string contains any of the arguments, each compared through its string
         * form, so a numeric 5 searches for "5". Non-string receivers give false; lists never
         * reach here because call applies any-element semantics first.
         */
        private static Object contains(Object v, List<Object> args) {
            if (v == null) {
                return false;
            }
            if (v instanceof String s) {
                if (args == null || args.isEmpty()) {
                    return false;
                }
                for (Object arg : args) {
                    String needle = Objects.toString(arg, null);
                    if (needle != null && s.contains(needle)) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        }

        /**
         * Every argument must be found, and each is a substring test on a string or, for a list,
         * on any element at any depth: ["ab","cd"].containsall("a","d") is true.
         */
        private static Object containsAll(Object v, List<Object> args) {
            if (v == null || args == null || args.isEmpty()) {
                return false;
            }
            for (Object arg : args) {
                String needle = Objects.toString(arg, null);
                if (needle == null || !containsNeedle(v, needle)) {
                    return false;
                }
            }
            return true;
        }

        private static boolean containsNeedle(Object v, String needle) {
            if (v instanceof String s) {
                return s.contains(needle);
            }
            if (v instanceof List<?> list) {
                for (Object item : list) {
                    if (containsNeedle(item, needle)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * True if the string starts with any of the arguments; a missing or non-string receiver,
         * or no arguments, gives false.
         */
        private static Object startsWith(Object v, List<Object> args) {
            if (!(v instanceof String s) || args == null || args.isEmpty()) {
                return false;
            }
            for (Object arg : args) {
                String prefix = Objects.toString(arg, null);
                if (prefix != null && s.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }

        private static Object endsWith(Object v, List<Object> args) {
            if (!(v instanceof String s) || args == null || args.isEmpty()) {
                return false;
            }
            for (Object arg : args) {
                String suffix = Objects.toString(arg, null);
                if (suffix != null && s.endsWith(suffix)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Literal, not regex, replacement of every occurrence; exactly two non-null arguments are
         * required.
         */
        private static Object replace(Object v, List<Object> args) {
            if (!(v instanceof String s) || args == null || args.size() != 2) {
                return EvalContext.MISSING;
            }
            String target = Objects.toString(args.get(0), null);
            String replacement = Objects.toString(args.get(1), null);
            return target == null || replacement == null ? EvalContext.MISSING : s.replace(target, replacement);
        }

        /**
         * Literal delimiter, and empty pieces are kept, including trailing ones: "a,,b," split by
         * "," gives ["a", "", "b", ""]. An empty or null delimiter gives MISSING.
         */
        private static Object split(Object v, List<Object> args) {
            if (!(v instanceof String s) || args == null || args.size() != 1) {
                return EvalContext.MISSING;
            }
            String delimiter = Objects.toString(args.getFirst(), null);
            if (delimiter == null || delimiter.isEmpty()) {
                return EvalContext.MISSING;
            }
            List<String> parts = new ArrayList<>();
            int start = 0;
            int delimiterIndex;
            while ((delimiterIndex = s.indexOf(delimiter, start)) >= 0) {
                parts.add(s.substring(start, delimiterIndex));
                start = delimiterIndex + delimiter.length();
            }
            parts.add(s.substring(start));
            return parts;
        }

        /**
         * Whole-string, case-sensitive glob test where '*' matches any run of characters and '?'
         * matches one character.
         */
        private static Object like(Object v, List<Object> args) {
            if (!(v instanceof String s && args != null && args.size() == 1)) {
                return false;
            }
            String pattern = Objects.toString(args.getFirst(), null);
            return pattern != null && globMatches(s, pattern);
        }

        /**
         * Greedy matching that remembers the last '*': on a mismatch the pattern restarts just
         * after that star and the star absorbs one more text character. For "abc" against "a*c",
         * 'a' matches, the star is recorded, 'c' fails against 'b', the star absorbs 'b', and 'c'
         * matches. Trailing stars are skipped before checking the pattern is used up.
         */
        private static boolean globMatches(String text, String pattern) {
            int textIndex = 0;
            int patternIndex = 0;
            int starIndex = -1;
            int starTextIndex = -1;
            while (textIndex < text.length()) {
                if (patternIndex < pattern.length() && (pattern.charAt(patternIndex) == '?' || pattern.charAt(patternIndex) == text.charAt(textIndex))) {
                    textIndex++;
                    patternIndex++;
                } else if (patternIndex < pattern.length() && pattern.charAt(patternIndex) == '*') {
                    starIndex = patternIndex++;
                    starTextIndex = textIndex;
                } else if (starIndex >= 0) {
                    patternIndex = starIndex + 1;
                    textIndex = ++starTextIndex;
                } else {
                    return false;
                }
            }
            while (patternIndex < pattern.length() && pattern.charAt(patternIndex) == '*') {
                patternIndex++;
            }
            return patternIndex == pattern.length();
        }

        /**
         * First element of a non-empty list; an empty list or non-list gives MISSING.
         */
        private static Object first(Object v) {
            if (v instanceof List<?> list && !list.isEmpty()) {
                return list.getFirst();
            }
            return EvalContext.MISSING;
        }

        private static Object last(Object v) {
            if (v instanceof List<?> list && !list.isEmpty()) {
                return list.getLast();
            }
            return EvalContext.MISSING;
        }

        /**
         * The header map counts its entries; lists count elements. Every other value, including
         * strings and decoded JSON objects, counts as 0.
         */
        private static Object count(Object v) {
            if (v instanceof HeaderValueMap headerMap) {
                return new BigDecimal(headerMap.size());
            }
            if (v instanceof List<?> list) {
                return new BigDecimal(list.size());
            }
            return new BigDecimal(0);
        }

        /**
         * Unlike count, only lists have a size; everything else, including the header map, gives
         * 0.
         */
        private static Object size(Object v) {
            if (v instanceof List<?> list) {
                return new BigDecimal(list.size());
            }
            return new BigDecimal(0);
        }

        /**
         * Flattens one level: [[1,2],3,[4]] becomes [1,2,3,4]. Top-level MISSING items are
         * dropped, while the contents of nested lists are copied as they are.
         */
        private static Object flatten(Object v) {
            if (!(v instanceof List<?> list)) {
                return EvalContext.MISSING;
            }
            List<Object> flattened = new ArrayList<>();
            for (Object item : list) {
                if (item instanceof List<?> nested) {
                    flattened.addAll(nested);
                } else if (!EvalContext.isMissing(item)) {
                    flattened.add(item);
                }
            }
            return flattened;
        }

        /**
         * The delimiter defaults to "," and a null argument also falls back to ","; null elements
         * become empty text. A non-list receiver gives "".
         */
        private static Object join(Object v, List<Object> args) {
            if (!(v instanceof List<?> list)) {
                return "";
            }
            String delim = (args == null || args.isEmpty()) ? "," : Objects.toString(args.getFirst(), ",");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    sb.append(delim);
                }
                sb.append(Objects.toString(list.get(i), ""));
            }
            return sb.toString();
        }

        /**
         * Null counts as length 0; strings report UTF-16 char count and lists their size, while
         * other values give MISSING.
         */
        private static Object length(Object v) {
            if (v == null) {
                return new BigDecimal(0);
            }
            if (v instanceof String s) {
                return new BigDecimal(s.length());
            }
            if (v instanceof List<?> list) {
                return new BigDecimal(list.size());
            }
            return EvalContext.MISSING;
        }

        /**
         * Inclusive range test with bounds accepted in either order: 5.between(10, 1) swaps them
         * to 1..10 and is true. Numeric strings count as numbers, a list receiver is true if any
         * element is in range, and a non-numeric receiver gives MISSING.
         */
        private static Object between(Object v, List<Object> args) {
            if (v == null) {
                return false;
            }
            if (args == null || args.size() != 2) {
                return EvalContext.MISSING;
            }

            BigDecimal a0 = toBigDecimal(args.get(0));
            BigDecimal a1 = toBigDecimal(args.get(1));
            if (a0 == null || a1 == null) {
                return EvalContext.MISSING;
            }

            BigDecimal low = a0;
            BigDecimal high = a1;
            if (low.compareTo(high) > 0) {
                BigDecimal tmp = low;
                low = high;
                high = tmp;
            }

            if (v instanceof List<?> list) {
                for (Object it : list) {
                    Object r = between(it, args);
                    if (r instanceof Boolean b && b) {
                        return true;
                    }
                }
                return false;
            }

            BigDecimal n = toBigDecimal(v);
            if (n == null) {
                return EvalContext.MISSING;
            }
            return n.compareTo(low) >= 0 && n.compareTo(high) <= 0;
        }

        /**
         * Null is not "empty" here, so use isnullorempty to include null; types other than string
         * and list give MISSING.
         */
        private static Object isEmpty(Object v) {
            if (v == null) {
                return false;
            }
            if (v instanceof String s) {
                return s.isEmpty();
            }
            if (v instanceof List<?> list) {
                return list.isEmpty();
            }
            return EvalContext.MISSING;
        }

        /**
         * MISSING and null count as empty; other values defer to isEmpty, so a number still gives
         * MISSING.
         */
        private static Object isNullOrEmpty(Object v) {
            if (EvalContext.isMissing(v) || v == null) {
                return true;
            }
            return isEmpty(v);
        }

        /**
         * Negation of isNullOrEmpty; for a number receiver both give MISSING, which a filter
         * treats as false.
         */
        private static Object hasValue(Object v) {
            Object empty = isNullOrEmpty(v);
            return empty instanceof Boolean b ? !b : EvalContext.MISSING;
        }

        /**
         * Whitespace-only strings count as blank; non-strings give MISSING.
         */
        private static Object isBlank(Object v) {
            return v instanceof String s ? s.trim().isEmpty() : EvalContext.MISSING;
        }

        private static Object isNullOrBlank(Object v) {
            if (EvalContext.isMissing(v) || v == null) {
                return true;
            }
            return v instanceof String s ? s.trim().isEmpty() : EvalContext.MISSING;
        }

        /**
         * Property access with the key taken from the argument, so keys that are not valid
         * identifiers work, e.g. `m.get('first name')`. The list and XML-sequence handling follows
         * getProperty.
         */
        private static Object get(Object v, List<Object> args) {
            if (args == null || args.size() != 1) {
                return EvalContext.MISSING;
            }
            String key = Objects.toString(args.getFirst(), null);
            if (key == null) {
                return EvalContext.MISSING;
            }
            if (v instanceof XmlValueDecoder.XmlValueSequence sequence) {
                XmlValueDecoder.XmlValueSequence out = new XmlValueDecoder.XmlValueSequence();
                for (Object item : sequence) {
                    Object value = get(item, args);
                    if (value instanceof XmlValueDecoder.XmlValueSequence childSequence) {
                        out.addAll(childSequence);
                    } else if (!EvalContext.isMissing(value)) {
                        out.add(value);
                    }
                }
                return out.isEmpty() ? EvalContext.MISSING : out;
            }
            if (v instanceof List<?> list) {
                List<Object> out = new ArrayList<>(list.size());
                for (Object item : list) {
                    out.add(get(item, args));
                }
                return out;
            }
            if (v instanceof Map<?, ?> map) {
                Object value = map.get(key);
                return value == null && !map.containsKey(key) ? EvalContext.MISSING : value;
            }
            return EvalContext.MISSING;
        }

        /**
         * On a list it is true when any element holds the key; a key mapped to null still counts
         * as present.
         */
        private static Object hasKey(Object v, List<Object> args) {
            if (args == null || args.size() != 1) {
                return false;
            }
            String key = Objects.toString(args.getFirst(), null);
            if (key == null) {
                return false;
            }
            if (v instanceof List<?> list) {
                for (Object item : list) {
                    Object result = hasKey(item, args);
                    if (result instanceof Boolean matched && matched) {
                        return true;
                    }
                }
                return false;
            }
            return v instanceof Map<?, ?> map && map.containsKey(key);
        }

        /**
         * Collects numbers from the list and any nested lists, skipping null, MISSING and values
         * with no numeric form, but counting numeric strings. For [1, "2", "x", [3]], sum 6, avg
         * 2, min 1, max 3. With no numbers, sum gives 0 and the others MISSING; avg divides with
         * 34 significant digits.
         */
        private static Object aggregateNumbers(Object v, String operation) {
            if (!(v instanceof List<?> list)) {
                return EvalContext.MISSING;
            }

            List<BigDecimal> values = new ArrayList<>();
            collectNumericValues(list, values);
            if (values.isEmpty()) {
                return operation.equals("sum") ? BigDecimal.ZERO : EvalContext.MISSING;
            }

            BigDecimal total = BigDecimal.ZERO;
            BigDecimal min = values.getFirst();
            BigDecimal max = values.getFirst();
            for (BigDecimal value : values) {
                total = total.add(value);
                if (value.compareTo(min) < 0) {
                    min = value;
                }
                if (value.compareTo(max) > 0) {
                    max = value;
                }
            }

            return switch (operation) {
                case "sum" -> total;
                case "avg" -> total.divide(new BigDecimal(values.size()), MathContext.DECIMAL128);
                case "min" -> min;
                case "max" -> max;
                default -> EvalContext.MISSING;
            };
        }

        private static void collectNumericValues(Object v, List<BigDecimal> out) {
            if (EvalContext.isMissing(v) || v == null) {
                return;
            }
            if (v instanceof List<?> list) {
                for (Object item : list) {
                    collectNumericValues(item, out);
                }
                return;
            }
            BigDecimal value = toBigDecimal(v);
            if (value != null) {
                out.add(value);
            }
        }

        /**
         * Current epoch milliseconds, optionally shifted: now('-1h'), now(-5 m) and now(2, 'd')
         * are all accepted. An unreadable offset or overflow gives MISSING.
         */
        private static Object now(List<Object> args) {
            long base = System.currentTimeMillis();
            if (args == null || args.isEmpty()) {
                return base;
            }

            Long deltaMs = parseNowOffset(args);
            if (deltaMs == null) {
                return EvalContext.MISSING;
            }
            try {
                return Math.addExact(base, deltaMs);
            } catch (ArithmeticException ignored) {
                return EvalContext.MISSING;
            }
        }

        /**
         * One argument is a compact offset, two are an amount and a unit; any other count is
         * rejected as null.
         */
        private static Long parseNowOffset(List<Object> args) {
            if (args == null || args.isEmpty()) {
                return 0L;
            }
            if (args.size() == 1) {
                return parseCompactOffset(args.getFirst());
            }
            if (args.size() == 2) {
                Long amount = longValue(args.get(0));
                Long unitMs = unitToMillis(args.get(1));
                if (amount == null || unitMs == null) {
                    return null;
                }
                try {
                    return Math.multiplyExact(amount, unitMs);
                } catch (ArithmeticException e) {
                    return null;
                }
            }
            return null;
        }

        /**
         * Plain integer text is milliseconds directly. Otherwise the text must be an optional
         * sign, at least one digit and a non-empty unit: "-90s" splits into -90 and "s" and gives
         * -90,000. Non-string arguments such as BigDecimal are read as a whole number of
         * milliseconds.
         */
        private static Long parseCompactOffset(Object value) {
            if (value == null || EvalContext.isMissing(value)) {
                return null;
            }
            if (value instanceof String s) {
                String t = s.trim();
                if (t.isEmpty()) {
                    return null;
                }
                Long direct = parseLong(t);
                if (direct != null) {
                    return direct;
                }
                int idx = 0;
                if (t.startsWith("+") || t.startsWith("-")) {
                    idx = 1;
                }
                while (idx < t.length() && Character.isDigit(t.charAt(idx))) {
                    idx++;
                }
                if (idx <= (t.startsWith("+") || t.startsWith("-") ? 1 : 0) || idx >= t.length()) {
                    return null;
                }
                Long amount = parseLong(t.substring(0, idx));
                Long unitMs = unitToMillis(t.substring(idx));
                if (amount == null || unitMs == null) {
                    return null;
                }
                try {
                    return Math.multiplyExact(amount, unitMs);
                } catch (ArithmeticException e) {
                    return null;
                }
            }
            return longValue(value);
        }

        /**
         * Case-insensitive unit names from milliseconds up to weeks; "m" means minutes and there
         * are no month or year units.
         */
        private static Long unitToMillis(Object value) {
            if (value == null || EvalContext.isMissing(value)) {
                return null;
            }
            String raw = Objects.toString(value, null);
            if (raw == null) {
                return null;
            }
            String unit = raw.trim().toLowerCase(Locale.ROOT);
            if (unit.isEmpty()) {
                return null;
            }
            return switch (unit) {
                case "ms", "milli", "millis", "millisecond", "milliseconds" -> 1L;
                case "s", "sec", "secs", "second", "seconds" -> 1_000L;
                case "m", "min", "mins", "minute", "minutes" -> 60_000L;
                case "h", "hr", "hrs", "hour", "hours" -> 3_600_000L;
                case "d", "day", "days" -> 86_400_000L;
                case "w", "wk", "wks", "week", "weeks" -> 604_800_000L;
                default -> null;
            };
        }

        /**
         * A BigDecimal must be an exact integer, so 1.5 gives null; other Numbers are truncated;
         * strings must parse as a whole long.
         */
        private static Long longValue(Object value) {
            if (value == null || EvalContext.isMissing(value)) {
                return null;
            }
            if (value instanceof BigDecimal bd) {
                try {
                    return bd.longValueExact();
                } catch (Exception ignored) {
                    return null;
                }
            }
            if (value instanceof Number n) {
                return n.longValue();
            }
            if (value instanceof String s) {
                return parseLong(s.trim());
            }
            return null;
        }

        private static Long parseLong(String text) {
            if (text == null) {
                return null;
            }
            try {
                return Long.parseLong(text);
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * Start is normalized as in substring, and the end is start plus length capped at the
         * string length.
         */
        private static Object sliceString(String s, Integer startArg, Integer lengthArg) {
            int start = normalizeStart(startArg, s.length());
            int end;
            if (lengthArg == null) {
                end = s.length();
            } else {
                int length = Math.max(0, lengthArg);
                end = Math.min(s.length(), start + length);
            }
            return s.substring(start, end);
        }

        /**
         * Copies the sub-range into a new ArrayList, so the result is a plain list even for an XML
         * sequence.
         */
        private static Object sliceList(List<?> list, Integer startArg, Integer lengthArg) {
            int start = normalizeStart(startArg, list.size());
            int end;
            if (lengthArg == null) {
                end = list.size();
            } else {
                int length = Math.max(0, lengthArg);
                end = Math.min(list.size(), start + length);
            }
            return new ArrayList<>(list.subList(start, end));
        }

        /**
         * Negative starts count back from size and the result is clamped to 0..size: for size 5,
         * -2 gives 3, -9 gives 0 and 9 gives 5.
         */
        private static int normalizeStart(Integer startArg, int size) {
            if (startArg == null) {
                return 0;
            }
            int start = startArg;
            if (start < 0) {
                start = size + start;
            }
            if (start < 0) {
                return 0;
            }
            if (start > size) {
                return size;
            }
            return start;
        }

        /**
         * BigDecimal arguments must have no fractional part (2.0 is accepted, 2.5 gives null);
         * other Numbers are truncated and strings must parse as an int.
         */
        private static Integer intArg(List<Object> args, int index) {
            if (args == null || index < 0 || index >= args.size()) {
                return null;
            }
            Object value = args.get(index);
            if (value instanceof BigDecimal bd) {
                try {
                    return bd.intValueExact();
                } catch (Exception ignored) {
                    return null;
                }
            }
            if (value instanceof Number n) {
                return n.intValue();
            }
            if (value instanceof String s) {
                return parseInt(s.trim());
            }
            return null;
        }

        private static Integer parseInt(String text) {
            if (text == null) {
                return null;
            }
            try {
                return Integer.parseInt(text);
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * MISSING on either side makes every operator false, `!=` included: `m.absent != 1` is
         * false and `m.absent == null` is false too, so test absence with isabsent() or
         * isnullorempty().
         */
        static boolean compare(String op, Object left, Object right) {
            String o = op == null ? "" : op.trim();
            if (EvalContext.isMissing(left) || EvalContext.isMissing(right)) {
                // Missing does not equal anything, and relational comparisons are always false.
                return false;
            }

            if (o.equals("==")) {
                return eq(left, right);
            }
            if (o.equals("!=")) {
                return ne(left, right);
            }
            if (o.equals(">")) {
                return anyRel(left, right, c -> c > 0);
            }
            if (o.equals(">=")) {
                return anyRel(left, right, c -> c >= 0);
            }
            if (o.equals("<")) {
                return anyRel(left, right, c -> c < 0);
            }
            if (o.equals("<=")) {
                return anyRel(left, right, c -> c <= 0);
            }
            return false;
        }

        private interface IntPredicate {
            boolean test(int value);
        }

        /**
         * Lists on either side use any-element semantics, so [1, 5] > 3 is true. Null and
         * incomparable pairs, such as a boolean against a number, are false for every relational
         * operator.
         */
        private static boolean anyRel(Object left, Object right, IntPredicate pred) {
            if (EvalContext.isMissing(left) || EvalContext.isMissing(right)) {
                return false;
            }
            if (left == null || right == null) {
                // relational compare treats null as incomparable
                return false;
            }

            // Wildcard semantics for relational comparisons: if left or right is a list,
            // the relational comparison is satisfied if ANY element satisfies it against the scalar.
            if (left instanceof List<?> list) {
                for (Object item : list) {
                    if (anyRel(item, right, pred)) return true;
                }
                return false;
            }
            if (right instanceof List<?> list) {
                for (Object item : list) {
                    if (anyRel(left, item, pred)) return true;
                }
                return false;
            }

            // Integer.MIN_VALUE is the "incomparable" marker from relScalar and always fails the
            // predicate.
            int c = relScalar(left, right);
            return c != Integer.MIN_VALUE && pred.test(c);
        }

        /**
         * Defined as the negation of eq, so with lists `!=` means "no element equals": [1, 2] != 1
         * is false.
         */
        private static boolean ne(Object left, Object right) {
            if (EvalContext.isMissing(left) || EvalContext.isMissing(right)) {
                return false;
            }
            return !eq(left, right);
        }

        /**
         * Lists on either side match if any element matches. Null equals only null. When both
         * sides have a numeric form the values compare by magnitude, so "01" == 1 and "1.0" == 1
         * are true. Otherwise Objects.equals decides, so Boolean true does not equal the string
         * "true".
         */
        private static boolean eq(Object left, Object right) {
            if (EvalContext.isMissing(left) || EvalContext.isMissing(right)) {
                return false;
            }
            if (left instanceof List<?> list) {
                for (Object item : list) {
                    if (eq(item, right)) {
                        return true;
                    }
                }
                return false;
            }
            if (right instanceof List<?> list) {
                for (Object item : list) {
                    if (eq(left, item)) {
                        return true;
                    }
                }
                return false;
            }
            if (left == null && right == null) {
                return true;
            }
            if (left == null || right == null) {
                return false;
            }

            BigDecimal ln = toBigDecimal(left);
            BigDecimal rn = toBigDecimal(right);
            if (ln != null && rn != null) {
                return ln.compareTo(rn) == 0;
            }

            return Objects.equals(left, right);
        }

        /**
         * A list on the left matches if any of its elements is among the items, and each item is
         * tested with eq, so an item that is itself a list also matches any of its elements.
         */
        static boolean inOp(Object left, List<Object> items) {
            if (EvalContext.isMissing(left)) {
                return false;
            }
            if (left instanceof List<?> list) {
                for (Object item : list) {
                    if (inOp(item, items)) {
                        return true;
                    }
                }
                return false;
            }
            for (Object it : (items == null ? List.<Object>of() : items)) {
                if (eq(left, it)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Numeric comparison when both sides have a numeric form, so "10" > "9" holds by value;
         * otherwise two strings compare by case-sensitive UTF-16 order, and all other pairings
         * return the incomparable marker.
         */
        private static int relScalar(Object left, Object right) {
            if (EvalContext.isMissing(left) || EvalContext.isMissing(right)) {
                return Integer.MIN_VALUE;
            }
            if (left == null || right == null) {
                return Integer.MIN_VALUE;
            }

            BigDecimal ln = toBigDecimal(left);
            BigDecimal rn = toBigDecimal(right);
            if (ln != null && rn != null) {
                return ln.compareTo(rn);
            }

            if (left instanceof String ls && right instanceof String rs) {
                return ls.compareTo(rs);
            }

            return Integer.MIN_VALUE;
        }

        /**
         * Strings are trimmed before parsing, so " 3 " counts as 3; booleans, maps, lists and
         * non-numeric text give null.
         */
        private static BigDecimal toBigDecimal(Object v) {
            if (v instanceof BigDecimal bd) {
                return bd;
            }
            if (v instanceof Number n) {
                try {
                    return new BigDecimal(n.toString());
                } catch (Exception ignored) {
                    return null;
                }
            }
            if (v instanceof String s) {
                try {
                    return new BigDecimal(s.trim());
                } catch (Exception ignored) {
                    return null;
                }
            }
            return null;
        }

    }
}
