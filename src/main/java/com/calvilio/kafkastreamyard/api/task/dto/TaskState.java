/*
 * The four states a task can report.
 */
package com.calvilio.kafkastreamyard.api.task.dto;

public enum TaskState {
    WAITING,
    RUNNING,
    COMPLETED,
    ERROR
}
