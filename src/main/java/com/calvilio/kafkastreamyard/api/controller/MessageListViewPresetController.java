/*
 * Lists, creates or updates, and deletes saved message-list view presets, with each endpoint
 * delegating to MessageListViewPresetRepository. Every endpoint answers with the full preset list
 * from the repository, so a client can refresh its state from any response without a follow-up
 * GET.
 */
package com.calvilio.kafkastreamyard.api.controller;

import com.calvilio.kafkastreamyard.api.dto.MessageListViewPresetDto;
import com.calvilio.kafkastreamyard.api.dto.UpsertMessageListViewPresetRequest;
import com.calvilio.kafkastreamyard.api.store.MessageListViewPresetRepository;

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
@RequestMapping("/api/message-list-view-presets")
@CrossOrigin(origins = "*")
public class MessageListViewPresetController {
    private final MessageListViewPresetRepository repository;

    public MessageListViewPresetController(MessageListViewPresetRepository repository) {
        this.repository = repository;
    }

    @GetMapping
    public List<MessageListViewPresetDto> list() {
        return repository.list();
    }

    /**
     * A single POST serves both insert and update, and the repository decides which one applies
     * from the request.
     */
    @PostMapping
    public List<MessageListViewPresetDto> upsert(@RequestBody UpsertMessageListViewPresetRequest request) {
        return repository.upsert(request);
    }

    /**
     * The id comes from the path segment, and the returned list is what the repository gives back
     * after the deletion.
     */
    @DeleteMapping("/{id}")
    public List<MessageListViewPresetDto> delete(@PathVariable String id) {
        return repository.delete(id);
    }

}
