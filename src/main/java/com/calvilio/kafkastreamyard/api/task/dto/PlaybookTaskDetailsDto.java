package com.calvilio.kafkastreamyard.api.task.dto;

import java.util.List;

/**
 * log holds the lines the running script has written so far.
 */
public record PlaybookTaskDetailsDto(
        String name,
        String script,
        List<PlaybookSampleMessageDto> sampleMessages,
        List<String> log
) {
}
