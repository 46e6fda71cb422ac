/*
 * Wraps the list of available message template option strings.
 */
package com.calvilio.kafkastreamyard.api.dto;

import java.util.List;

public record MessageTemplateOptionsResponse(List<String> options) {
}
