/*
 * Message key, value and headers sent in for template resolution.
 */
package com.calvilio.kafkastreamyard.api.dto;

import java.util.Map;

public record ResolveMessageTemplateRequest(
    String key,
    String value,
    Map<String, String> headers
) {
}
