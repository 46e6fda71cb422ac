/*
 * Lists the eight kinds of task that TaskDto's type field can name.
 */
package com.calvilio.kafkastreamyard.api.task.dto;

public enum TaskType {
    COPY_TASK,
    EXPORT_TASK,
    REPARTITION_TASK,
    PLAYBOOK_TASK,
    RANDOMIZER,
    SAMPLE_LOADER_TASK,
    MESSAGE_STATS_TASK,
    IMPORT_MESSAGES_TASK
}
