/*
 * Message header whose value is carried both as UTF-8 text and as Base64.
 */
package com.calvilio.kafkastreamyard.api.model;

public record StreamHeader(String key, String valueUtf8, String valueBase64) {}
