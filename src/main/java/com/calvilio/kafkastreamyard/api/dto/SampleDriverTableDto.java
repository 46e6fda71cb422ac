/*
 * Holds a table of string cells as a list of column names and a list of rows, each row a list of
 * cell strings.
 */
package com.calvilio.kafkastreamyard.api.dto;

import java.util.List;

public record SampleDriverTableDto(
        List<String> columns,
        List<List<String>> rows
) {
}
