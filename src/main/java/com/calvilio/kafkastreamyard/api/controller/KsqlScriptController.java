/*
 * Serves the stored list of KSQL scripts and replaces it wholesale, passing each call straight
 * through to KsqlScriptRepository without any checks of its own.
 */
package com.calvilio.kafkastreamyard.api.controller;

import com.calvilio.kafkastreamyard.api.dto.KsqlScriptDto;
import com.calvilio.kafkastreamyard.api.store.KsqlScriptRepository;

import java.util.List;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/ksql-scripts")
@CrossOrigin(origins = "*")
public class KsqlScriptController {
    private final KsqlScriptRepository repository;

    public KsqlScriptController(KsqlScriptRepository repository) {
        this.repository = repository;
    }

    /**
     * Returns the repository's current list as is.
     */
    @GetMapping
    public List<KsqlScriptDto> list() {
        return repository.list();
    }

    /**
     * The body is the complete new list, not a delta, and the response is the list the repository
     * returns after the replace.
     */
    @PutMapping
    public List<KsqlScriptDto> replace(@RequestBody List<KsqlScriptDto> scripts) {
        return repository.replace(scripts);
    }
}
