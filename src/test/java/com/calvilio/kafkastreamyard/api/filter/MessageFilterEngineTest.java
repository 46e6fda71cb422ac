/*
 * Exercises MessageFilterEngine directly against one fixed record: a JSON order value, key
 * "order-key", partition 2, offset 30 and an env=prod header. matches() passes these to
 * engine.matches with the Json format, so each assertion shows how one expression evaluates on
 * that record. The tests cover missing and null paths, any-element matching on lists, numeric
 * strings, the count and countUnique aggregate modes with their validation errors, and the
 * leading-quote plain-text search.
 */
package com.calvilio.kafkastreamyard.api.filter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.junit.jupiter.api.Test;

/** The filter language rules the stream filters and /api/filters rest on. */
class MessageFilterEngineTest {

    /**
     * qty and code are numeric strings, price is a number, id is not numeric, and note is an
     * explicit null. tags and lines are the lists used for the any-element rules.
     */
    private static final String ORDER = """
            {"id":"A1","qty":"7","price":12.5,"code":"01","tags":["new","vip"],"lines":[{"sku":"x","n":1},{"sku":"y","n":3}],"note":null}""";
    private static final List<Header> HEADERS =
            List.of(new RecordHeader("env", "prod".getBytes(StandardCharsets.UTF_8)));

    private final MessageFilterEngine engine = new MessageFilterEngine(new ObjectMapper());

    private boolean matches(String filter) {
        // The record's partition is 2 and its offset is 30, which are the values that @partition
        // and @offset see in the filter tests.
        return engine.matches(filter, "order-key", ORDER, 1_000L, 2, 30L, HEADERS, null, "Json");
    }

    @Test
    void comparisonsOnAMissingPathAreFalseButNegationAndNullDiffer() {
        assertThat(matches("m.absent == 1")).isFalse();
        assertThat(matches("m.absent != 1")).isFalse();
        assertThat(matches("m.absent > 1 || m.absent < 1")).isFalse();
        // A missing path is not equal to null, while the explicit null in note is. Negating a
        // missing path is true.
        assertThat(matches("m.absent == null")).isFalse();
        assertThat(matches("!m.absent")).isTrue();
        assertThat(matches("m.note == null")).isTrue();
        assertThat(matches("m.note > 1")).isFalse();
    }

    @Test
    void listsMatchWhenAnyElementDoes() {
        assertThat(matches("m.tags == 'vip'")).isTrue();
        // On a list, != is false if any element equals the value, because "vip" is present.
        assertThat(matches("m.tags != 'vip'")).isFalse();
        assertThat(matches("m.lines[*].n > 2")).isTrue();
        // m.lines.n spreads over the list elements just as lines[*] does, giving 1 and 3. The 3 is
        // in the set.
        assertThat(matches("m.lines.n in (5, 3)")).isTrue();
        assertThat(matches("m.lines.exists(@.sku == 'y' && @.n >= 3)")).isTrue();
        // all() is false because the first line has n equal to 1.
        assertThat(matches("m.lines.all(@.n > 1)")).isFalse();
        assertThat(matches("m.lines.countWhere(@.n > 0) == 2")).isTrue();
        // On a list, contains matches a substring of any element: "vi" is found in "vip".
        assertThat(matches("m.tags.contains('vi')")).isTrue();
    }

    @Test
    void numericStringsCompareByValue() {
        assertThat(matches("m.qty == 7 && m.qty > 6.5 && m.qty < '10'")).isTrue();
        // "01" compares as the number 1, against both the string '1' and the number 1.
        assertThat(matches("m.code == '1' && m.code == 1")).isTrue();
        assertThat(matches("m.price >= '12.50'")).isTrue();
        // "A1" is not numeric, so it is neither greater nor less than 5.
        assertThat(matches("m.id > 5 || m.id < 5")).isFalse();
        // A single = and the word "and" also work. Headers are reached as h.<name>, the key as k,
        // and the record position as @partition and @offset.
        assertThat(matches("h.env = 'prod' and @partition = 2 and @offset > 29 and k = 'order-key'")).isTrue();
    }

    @Test
    void countSelectsLikeItsPredicateAndCountUniqueTakesOnlyAValue() {
        assertThat(engine.modeOf("count(m.qty > 1)")).isEqualTo(MessageFilterEngine.FilterMode.COUNT);
        // In matches, count(p) selects the records that satisfy p, with qty 7 passing "> 1" and
        // failing "> 100". countUnique of a plain path does not select here.
        assertThat(matches("count(m.qty > 1)")).isTrue();
        assertThat(matches("count(m.qty > 100)")).isFalse();
        assertThat(engine.modeOf("countUnique(m.id)")).isEqualTo(MessageFilterEngine.FilterMode.COUNT_UNIQUE);
        assertThat(engine.unwrapAggregateExpression("countUnique( m.id )")).isEqualTo("m.id");
        assertThat(matches("countUnique(m.id)")).isFalse();
        assertThat(engine.modeOf("m.count == 1")).isEqualTo(MessageFilterEngine.FilterMode.NORMAL);

        // countUnique accepts only a value path, including a spread one. A comparison or an in
        // list inside it is a validation error.
        engine.validate("countUnique(m.lines.sku)", "criteria");
        assertThatThrownBy(() -> engine.validate("countUnique(m.id == 'A1')", "criteria"))
                .hasMessageContaining("no comparisons");
        assertThatThrownBy(() -> engine.validate("countUnique(m.id in ('A1'))", "criteria"))
                .hasMessageContaining("no 'in' operator");
        assertThatThrownBy(() -> engine.validate("count(m.a) && m.b", "criteria"))
                .hasMessage("Unexpected trailing tokens after count(...)");
        assertThatThrownBy(() -> engine.validate("count(countUnique(m.a))", "criteria"))
                .hasMessage("Nested count/countUnique is not supported");
        assertThatThrownBy(() -> engine.validate("count( )", "criteria"))
                .hasMessage("count(...) requires an expression");
    }

    @Test
    void aLeadingQuoteSearchesKeyValueAndHeadersIgnoringCase() {
        // A leading quote turns the rest into a case-insensitive text search over the key, the raw
        // value and the headers, the last as "name=value".
        assertThat(matches("'ORDER-K")).isTrue();
        assertThat(matches("'\"sku\":\"y\"")).isTrue();
        assertThat(matches("'env=PROD")).isTrue();
        assertThat(matches("'missing text")).isFalse();
        // Only the leading quote is stripped, so the search text is "vip'", which the value does
        // not contain.
        assertThat(matches("'vip'")).isFalse();
        // A blank filter matches every record.
        assertThat(matches("  ")).isTrue();
        // Quoted search text is not parsed as an expression, so unbalanced parentheses pass
        // validation.
        engine.validate("'unbalanced ((", "criteria");
    }
}
