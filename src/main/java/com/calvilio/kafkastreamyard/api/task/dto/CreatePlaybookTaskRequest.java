/*
 * Request to create a named playbook task from a script.
 */
package com.calvilio.kafkastreamyard.api.task.dto;

import java.util.List;

public record CreatePlaybookTaskRequest(
        String name,
        String script,
        List<PlaybookSampleMessageDto> sampleMessages
) {
}
