/*
 * Resolves template placeholders in a draft Kafka message and lists the available template
 * options, delegating both to MessageTemplateResolver. resolve normalises missing inputs to empty
 * values before calling the resolver, then copies the resolved key, value and headers into the
 * response.
 */
package com.calvilio.kafkastreamyard.api.controller;

import com.calvilio.kafkastreamyard.api.dto.MessageTemplateOptionsResponse;
import com.calvilio.kafkastreamyard.api.dto.ResolveMessageTemplateRequest;
import com.calvilio.kafkastreamyard.api.dto.ResolveMessageTemplateResponse;
import com.calvilio.kafkastreamyard.api.service.MessageTemplateResolver;

import java.util.Map;
import java.util.Objects;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/message-template")
@CrossOrigin(origins = "*")
public class MessageTemplateController {
    private final MessageTemplateResolver resolver;

    public MessageTemplateController(MessageTemplateResolver resolver) {
        this.resolver = resolver;
    }

    @PostMapping("/resolve")
    public ResolveMessageTemplateResponse resolve(@RequestBody ResolveMessageTemplateRequest request) {
        if (request == null) throw new IllegalArgumentException("Missing request body");

        // Null headers become an empty immutable map, and a null key or value becomes an empty
        // string, so the resolver never receives null inputs from this endpoint.
        Map<String, String> headers = Objects.requireNonNullElse(request.headers(), Map.of());

        String key = Objects.toString(request.key(), "");
        String value = Objects.toString(request.value(), "");

        // The response carries the resolver's headers, not the request's, so headers added or
        // rewritten during resolution reach the client.
        MessageTemplateResolver.ResolvedPayload resolved = resolver.resolve(headers, key, value);
        return new ResolveMessageTemplateResponse(resolved.key(), resolved.value(), resolved.headers());
    }

    /**
     * The search parameter is optional and is passed on as null when absent, which leaves any
     * filtering to the resolver.
     */
    @GetMapping("/options")
    public MessageTemplateOptionsResponse options(@RequestParam(value = "search", required = false) String search) {
        return new MessageTemplateOptionsResponse(resolver.listOptions(search));
    }
}
