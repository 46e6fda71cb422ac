/*
 * Carries one task's identity, type, state, title, timestamps and error text, plus a details slot
 * for each kind of task. The copy, export, repartition, playbook, sample loader, message stats and
 * import details sit side by side as separate components, so readers pick the slot that matches
 * the type field.
 */
package com.calvilio.kafkastreamyard.api.task.dto;

/**
 * createdAt is a primitive long and so always holds a value, while startedAt, finishedAt and error
 * are reference components that may be null.
 */
public record TaskDto(
        String id,
        TaskType type,
        TaskState state,
        String title,
        long createdAt,
        Long startedAt,
        Long finishedAt,
        String error,
        CopyTopicTaskDetailsDto copy,
        ExportTaskDetailsDto export,
        RepartitionTaskDetailsDto repartition,
        PlaybookTaskDetailsDto playbook,
        SampleLoaderTaskDetailsDto sampleLoader,
        MessageStatsTaskDetailsDto messageStats,
        ImportMessagesTaskDetailsDto importMessages
) {
    /**
     * Shorthand for every type but the import task: importMessages stays null.
     */
    public TaskDto(
            String id,
            TaskType type,
            TaskState state,
            String title,
            long createdAt,
            Long startedAt,
            Long finishedAt,
            String error,
            CopyTopicTaskDetailsDto copy,
            ExportTaskDetailsDto export,
            RepartitionTaskDetailsDto repartition,
            PlaybookTaskDetailsDto playbook,
            SampleLoaderTaskDetailsDto sampleLoader,
            MessageStatsTaskDetailsDto messageStats
    ) {
        // Delegates to the canonical constructor, so both forms yield the same record components,
        // accessors and equality.
        this(id, type, state, title, createdAt, startedAt, finishedAt, error, copy, export, repartition, playbook,
                sampleLoader, messageStats, null);
    }
}
