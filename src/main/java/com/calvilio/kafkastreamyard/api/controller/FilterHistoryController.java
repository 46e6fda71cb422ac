/*
 * Exposes the saved filter-query history for one scope, connection and target as plain strings.
 * Both endpoints delegate to FilterHistoryRepository and project the returned entries to their
 * query text, so clients never see the other fields of FilterHistoryEntryDto.
 */
package com.calvilio.kafkastreamyard.api.controller;

import com.calvilio.kafkastreamyard.api.dto.FilterHistoryEntryDto;
import com.calvilio.kafkastreamyard.api.store.FilterHistoryRepository;

import java.util.List;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/filter-history")
@CrossOrigin(origins = "*")
public class FilterHistoryController {
    private final FilterHistoryRepository repository;

    public FilterHistoryController(FilterHistoryRepository repository) {
        this.repository = repository;
    }

    /**
     * All three parameters are required, and Spring rejects the request before this method runs if
     * any of them is absent.
     */
    @GetMapping
    public List<String> list(
            @RequestParam("scope") String scope,
            @RequestParam("connectionName") String connectionName,
            @RequestParam("targetName") String targetName) {
        return repository.list(scope, connectionName, targetName)
            .stream()
            .map(FilterHistoryEntryDto::query)
            .toList();
    }

    /**
     * Passes the full list for this scope, connection and target to the repository. The response
     * holds the query text of the entries the repository returns, rather than echoing the request
     * body.
     */
    @PutMapping
    public List<String> replace(
            @RequestParam("scope") String scope,
            @RequestParam("connectionName") String connectionName,
            @RequestParam("targetName") String targetName,
            @RequestBody List<String> queries) {
        return repository.replace(scope, connectionName, targetName, queries)
            .stream()
            .map(FilterHistoryEntryDto::query)
            .toList();
    }
}
