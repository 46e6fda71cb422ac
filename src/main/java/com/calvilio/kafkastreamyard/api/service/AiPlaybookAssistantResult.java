/*
 * Playbook assistant output: reply text, optional title, script draft and tools relied on.
 */
package com.calvilio.kafkastreamyard.api.service;

import java.util.List;

public record AiPlaybookAssistantResult(
        String reply,
        String suggestedTitle,
        String script,
        List<String> usedTools
) {
}
