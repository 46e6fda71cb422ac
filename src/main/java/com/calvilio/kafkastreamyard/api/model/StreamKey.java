/*
 * Identifies one stream by connection, scope and topic together.
 */
package com.calvilio.kafkastreamyard.api.model;

public record StreamKey(String connectionId, String scopeId, String topic) {}
