/*
 * A playbook script, with its sample messages, sent for validation.
 */
package com.calvilio.kafkastreamyard.api.task.dto;

import java.util.List;

public record ValidatePlaybookScriptRequest(
        String script,
        List<PlaybookSampleMessageDto> sampleMessages
) {
}
