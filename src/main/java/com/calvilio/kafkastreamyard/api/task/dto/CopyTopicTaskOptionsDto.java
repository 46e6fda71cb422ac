package com.calvilio.kafkastreamyard.api.task.dto;

/**
 * The boxed flags are null when left out of the request; TaskService fills them before the task is
 * stored.
 */
public record CopyTopicTaskOptionsDto(
        boolean clearDestinationTopic,
        String filter,
        String repartitioning,
        String criteriaPresetId,
        Boolean includeKey,
        Boolean includeHeaders,
        Boolean preservePartitioning,
        Boolean includeMessage
) {
}
