/*
 * Filter text and the name of the language it is written in.
 */
package com.calvilio.kafkastreamyard.api.dto;

public record ValidateFilterRequest(
    String filter,
    String filterLanguage
) {
}
