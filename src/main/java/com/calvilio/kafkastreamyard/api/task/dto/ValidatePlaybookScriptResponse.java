/*
 * Result of validating a playbook script: the lists of errors and warnings.
 */
package com.calvilio.kafkastreamyard.api.task.dto;

import java.util.List;

public record ValidatePlaybookScriptResponse(
        List<String> errors,
        List<String> warnings
) {
}
