/*
 * Lets clients check filter syntax and preview what SL expressions evaluate to against sample
 * messages, all through MessageFilterEngine. validate turns an engine IllegalArgumentException
 * into a diagnostic instead of an error. evaluateValues runs up to 24 expressions against one
 * message and records a success or failure for each expression. evaluateValueRows repeats that for
 * up to 200 messages by calling evaluateValues once per message, and toKafkaHeaders converts
 * message headers to Kafka Header objects before evaluation.
 */
package com.calvilio.kafkastreamyard.api.controller;

import com.calvilio.kafkastreamyard.api.dto.EvaluateSlExpressionRowsRequest;
import com.calvilio.kafkastreamyard.api.dto.EvaluateSlExpressionRowsResponse;
import com.calvilio.kafkastreamyard.api.dto.EvaluateSlExpressionsRequest;
import com.calvilio.kafkastreamyard.api.dto.EvaluateSlExpressionsResponse;
import com.calvilio.kafkastreamyard.api.dto.ValidateFilterRequest;
import com.calvilio.kafkastreamyard.api.dto.ValidateFilterResponse;
import com.calvilio.kafkastreamyard.api.filter.MessageFilterEngine;
import com.calvilio.kafkastreamyard.api.filter.SlValidationDiagnostic;
import com.calvilio.kafkastreamyard.api.model.StreamHeader;
import com.calvilio.kafkastreamyard.api.model.StreamMessage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/filters")
@CrossOrigin(origins = "*")
public class FilterValidationController {
    private final MessageFilterEngine filterEngine;

    public FilterValidationController(MessageFilterEngine filterEngine) {
        this.filterEngine = filterEngine;
    }

    @PostMapping("/validate")
    public ValidateFilterResponse validate(@RequestBody ValidateFilterRequest request) {
        if (request == null) throw new IllegalArgumentException("Missing request body");

        String filter = Objects.toString(request.filter(), "");
        // A missing language defaults to "criteria", and a missing filter is validated as an empty
        // string.
        String language = Objects.toString(request.filterLanguage(), "criteria");

        try {
            filterEngine.validate(filter, language);
            return ValidateFilterResponse.valid();
        } catch (IllegalArgumentException ex) {
            return ValidateFilterResponse.invalid(SlValidationDiagnostic.from(filter, ex.getMessage()));
        }
    }

    @PostMapping("/evaluate-values")
    public EvaluateSlExpressionsResponse evaluateValues(@RequestBody EvaluateSlExpressionsRequest request) {
        if (request == null || request.message() == null) throw new IllegalArgumentException("Missing message");

        // A null expression list is treated as empty and returns an empty result list. More than
        // 24 expressions fails the whole request rather than individual entries.
        List<String> expressions = request.expressions() == null ? List.of() : request.expressions();
        if (expressions.size() > 24) {
            throw new IllegalArgumentException("A maximum of 24 SL expressions can be evaluated at once");
        }

        StreamMessage m = request.message();
        // Headers are converted once, and the same list is shared by every expression evaluated
        // against this message.
        List<Header> headers = toKafkaHeaders(m.headers());

        List<EvaluateSlExpressionsResponse.Result> results = new ArrayList<>(expressions.size());
        for (String raw : expressions) {
            // Blank or overlong expressions get a failure entry instead of an exception, which
            // keeps the results aligned one-to-one with the request list.
            String expr = Objects.toString(raw, "").trim();
            if (expr.isEmpty()) {
                results.add(EvaluateSlExpressionsResponse.Result.failure("SL expression is required"));
                continue;
            }
            if (expr.length() > 10_000) {
                results.add(EvaluateSlExpressionsResponse.Result.failure("SL expression is too long"));
                continue;
            }

            try {
                Object value = filterEngine.evaluateValue(
                        expr,
                        m.key(),
                        m.value(),
                        m.timestamp(),
                        m.partition(),
                        m.offset(),
                        headers,
                        request.keyFormat(),
                        request.messageFormat());
                results.add(EvaluateSlExpressionsResponse.Result.success(value));
            } catch (RuntimeException ex) {
                SlValidationDiagnostic diag = SlValidationDiagnostic.from(expr, ex.getMessage());
                String suffix = Objects.toString(diag.hint(), "").trim();
                results.add(EvaluateSlExpressionsResponse.Result.failure(suffix.isEmpty() ? diag.message() : (diag.message() + " " + suffix)));
            }
        }

        return new EvaluateSlExpressionsResponse(results);
    }

    @PostMapping("/evaluate-value-rows")
    public EvaluateSlExpressionRowsResponse evaluateValueRows(@RequestBody EvaluateSlExpressionRowsRequest request) {
        if (request == null) throw new IllegalArgumentException("Missing request body");

        // A null message list yields no rows. Together with the 24-expression cap in
        // evaluateValues, the 200-message cap bounds one call to 4,800 evaluations.
        List<StreamMessage> messages = request.messages() == null ? List.of() : request.messages();
        if (messages.size() > 200) {
            throw new IllegalArgumentException("A maximum of 200 messages can be evaluated at once");
        }

        List<EvaluateSlExpressionRowsResponse.Row> rows = new ArrayList<>(messages.size());
        for (StreamMessage m : messages) {
            // Each row goes through evaluateValues, so a null message in the list throws "Missing
            // message" and aborts the whole batch. An oversized expression list fails on the first
            // message.
            EvaluateSlExpressionsResponse one = evaluateValues(new EvaluateSlExpressionsRequest(
                    request.expressions(),
                    m,
                    request.keyFormat(),
                    request.messageFormat()));
            rows.add(new EvaluateSlExpressionRowsResponse.Row(one.results()));
        }
        return new EvaluateSlExpressionRowsResponse(rows);
    }

    /**
     * Entries that are null or have a blank key are skipped. A header with neither value form
     * keeps its key with a null value.
     */
    private static List<Header> toKafkaHeaders(List<StreamHeader> headers) {
        if (headers == null || headers.isEmpty()) return List.of();
        List<Header> out = new ArrayList<>(headers.size());
        for (StreamHeader h : headers) {
            if (h == null || h.key() == null || h.key().isBlank()) continue;
            byte[] value = null;
            // The UTF-8 form wins when both forms are present. Base64 text that fails to decode is
            // kept as its own UTF-8 bytes instead of being rejected.
            if (h.valueUtf8() != null) {
                value = h.valueUtf8().getBytes(StandardCharsets.UTF_8);
            } else if (h.valueBase64() != null && !h.valueBase64().isBlank()) {
                try {
                    value = Base64.getDecoder().decode(h.valueBase64());
                } catch (IllegalArgumentException ignored) {
                    value = h.valueBase64().getBytes(StandardCharsets.UTF_8);
                }
            }
            out.add(new RecordHeader(h.key(), value));
        }
        return out;
    }
}
