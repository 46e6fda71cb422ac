/*
 * Reads and replaces the view definitions stored for one connection, chosen by the required
 * connectionName query parameter, with all work done by ViewDefinitionRepository.
 */
package com.calvilio.kafkastreamyard.api.controller;

import com.calvilio.kafkastreamyard.api.dto.ViewDefinitionDto;
import com.calvilio.kafkastreamyard.api.store.ViewDefinitionRepository;

import java.util.List;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/views")
@CrossOrigin(origins = "*")
public class ViewDefinitionController {
    private final ViewDefinitionRepository repository;

    public ViewDefinitionController(ViewDefinitionRepository repository) {
        this.repository = repository;
    }

    @GetMapping
    public List<ViewDefinitionDto> list(@RequestParam("connectionName") String connectionName) {
        return repository.list(connectionName);
    }

    /**
     * The full list for the named connection is sent in the body and the repository's resulting
     * list is returned, so views are saved for the connection as a whole set rather than one at a
     * time.
     */
    @PutMapping
    public List<ViewDefinitionDto> replace(
        @RequestParam("connectionName") String connectionName,
        @RequestBody List<ViewDefinitionDto> views) {
        return repository.replace(connectionName, views);
    }
}
