package com.calvilio.kafkastreamyard.api.task.dto;

import java.util.Map;

/**
 * A sample a playbook script can send by id or name. parentSampleId points at the sample whose
 * variables this one inherits.
 */
public record PlaybookSampleMessageDto(
        String id,
        String name,
        String key,
        String value,
        Map<String, String> headers,
        String parentSampleId,
        Map<String, Object> variables
) {
}
