/*
 * Exposes the task REST API under /api/tasks, accepting cross-origin calls from any origin. Each
 * endpoint delegates to TaskService, except the list of task types, which is read from
 * TaskTypeStore. Each create endpoint takes a JSON request body and returns the created task as a
 * TaskDto. The sample-loader and import-messages endpoints differ: they pass the service result
 * through summarize to build that TaskDto.
 */
package com.calvilio.kafkastreamyard.api.task.controller;

import com.calvilio.kafkastreamyard.api.task.dto.CreateCopyTaskRequest;
import com.calvilio.kafkastreamyard.api.task.dto.CreateExportTaskRequest;
import com.calvilio.kafkastreamyard.api.task.dto.CreateImportMessagesTaskRequest;
import com.calvilio.kafkastreamyard.api.task.dto.CreateMessageStatsTaskRequest;
import com.calvilio.kafkastreamyard.api.task.dto.CreatePlaybookTaskRequest;
import com.calvilio.kafkastreamyard.api.task.dto.CreateRepartitionTaskRequest;
import com.calvilio.kafkastreamyard.api.task.dto.CreateSampleLoaderTaskRequest;
import com.calvilio.kafkastreamyard.api.task.dto.TaskDto;
import com.calvilio.kafkastreamyard.api.task.dto.TaskType;
import com.calvilio.kafkastreamyard.api.task.dto.ValidatePlaybookScriptRequest;
import com.calvilio.kafkastreamyard.api.task.dto.ValidatePlaybookScriptResponse;
import com.calvilio.kafkastreamyard.api.task.service.TaskService;
import com.calvilio.kafkastreamyard.api.task.store.TaskTypeStore;

import java.util.List;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/tasks")
@CrossOrigin(origins = "*")
public class TasksController {

    private final TaskService taskService;
    private final TaskTypeStore taskTypeStore;

    public TasksController(TaskService taskService, TaskTypeStore taskTypeStore) {
        this.taskService = taskService;
        this.taskTypeStore = taskTypeStore;
    }

    @GetMapping
    public List<TaskDto> list() {
        return taskService.list();
    }

    @GetMapping("/types")
    public List<TaskType> types() {
        // Task types come from the store's load call rather than from TaskService, so this list
        // does not depend on any existing task.
        return taskTypeStore.load();
    }

    @PostMapping("/copy")
    public TaskDto createCopyTask(@RequestBody CreateCopyTaskRequest request) {
        return taskService.createCopyTask(request);
    }

    @PostMapping("/export")
    public TaskDto createExportTask(@RequestBody CreateExportTaskRequest request) {
        return taskService.createExportTask(request);
    }

    @PostMapping("/repartition")
    public TaskDto createRepartitionTask(@RequestBody CreateRepartitionTaskRequest request) {
        return taskService.createRepartitionTask(request);
    }

    @PostMapping("/playbook")
    public TaskDto createPlaybookTask(@RequestBody CreatePlaybookTaskRequest request) {
        return taskService.createPlaybookTask(request);
    }

    @PostMapping("/sample-loader")
    public TaskDto createSampleLoaderTask(@RequestBody CreateSampleLoaderTaskRequest request) {
        // Unlike copy or export, createSampleLoaderTask's result is not returned directly;
        // summarize turns it into the TaskDto sent back.
        return taskService.summarize(taskService.createSampleLoaderTask(request));
    }

    @PostMapping("/message-stats")
    public TaskDto createMessageStatsTask(@RequestBody CreateMessageStatsTaskRequest request) {
        return taskService.createMessageStatsTask(request);
    }

    @PostMapping("/import-messages")
    public TaskDto createImportMessagesTask(@RequestBody CreateImportMessagesTaskRequest request) {
        // As with the sample loader, the import result is passed through summarize before it is
        // returned.
        return taskService.summarize(taskService.createImportMessagesTask(request));
    }

    @PostMapping("/playbook/validate")
    public ValidatePlaybookScriptResponse validatePlaybook(@RequestBody ValidatePlaybookScriptRequest request) {
        // A missing body gives a null script and null sample messages rather than an exception
        // here, so TaskService decides how to answer an empty request.
        String script = request == null ? null : request.script();
        return taskService.validatePlaybookScript(script, request == null ? null : request.sampleMessages());
    }

    @DeleteMapping("/{id}")
    public void delete(@PathVariable String id) {
        // The method returns void, so Spring sends a response with no body on success.
        taskService.deleteById(id);
    }
}
