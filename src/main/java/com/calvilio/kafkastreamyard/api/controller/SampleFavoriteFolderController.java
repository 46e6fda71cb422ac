/*
 * Exposes REST endpoints under /api/sample-favorite-folders to list, create, update and delete
 * folders of favorite samples. Each handler passes its arguments straight to
 * SampleFavoriteFolderRepository and returns the result unchanged. The controller holds no state
 * beyond the injected repository and does no validation of its own.
 */
package com.calvilio.kafkastreamyard.api.controller;

import com.calvilio.kafkastreamyard.api.dto.SampleFavoriteFolderDto;
import com.calvilio.kafkastreamyard.api.store.SampleFavoriteFolderRepository;

import java.util.List;
import java.util.UUID;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/sample-favorite-folders")
@CrossOrigin(origins = "*")
public class SampleFavoriteFolderController {
    private final SampleFavoriteFolderRepository repository;

    public SampleFavoriteFolderController(SampleFavoriteFolderRepository repository) {
        this.repository = repository;
    }

    @GetMapping
    public List<SampleFavoriteFolderDto> list(@RequestParam String connectionName, @RequestParam String topicName) {
        return repository.findByConnectionAndTopic(connectionName, topicName);
    }

    @PostMapping
    public SampleFavoriteFolderDto create(@RequestBody SampleFavoriteFolderDto request) {
        return repository.create(request);
    }

    /**
     * The path id and the body are handed over separately; the body's own id field is not compared
     * with the path here.
     */
    @PutMapping("/{id}")
    public SampleFavoriteFolderDto update(@PathVariable UUID id, @RequestBody SampleFavoriteFolderDto request) {
        return repository.update(id, request);
    }

    /**
     * Returns void, so Spring sends an empty success response once the repository call returns
     * without throwing.
     */
    @DeleteMapping("/{id}")
    public void delete(@PathVariable UUID id) {
        repository.delete(id);
    }
}
