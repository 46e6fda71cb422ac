/*
 * Message key, value and headers returned after template resolution.
 */
package com.calvilio.kafkastreamyard.api.dto;

import java.util.Map;

public record ResolveMessageTemplateResponse(
    String key,
    String value,
    Map<String, String> headers
) {
}
