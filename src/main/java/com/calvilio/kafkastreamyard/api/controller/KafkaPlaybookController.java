/*
 * Serves the stored list of Kafka playbooks and replaces it wholesale, passing each call straight
 * through to KafkaPlaybookRepository without any checks of its own.
 */
package com.calvilio.kafkastreamyard.api.controller;

import com.calvilio.kafkastreamyard.api.dto.KafkaPlaybookDto;
import com.calvilio.kafkastreamyard.api.store.KafkaPlaybookRepository;

import java.util.List;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/kafka-playbooks")
@CrossOrigin(origins = "*")
public class KafkaPlaybookController {
    private final KafkaPlaybookRepository repository;

    public KafkaPlaybookController(KafkaPlaybookRepository repository) {
        this.repository = repository;
    }

    /**
     * Returns the repository's current list as is.
     */
    @GetMapping
    public List<KafkaPlaybookDto> list() {
        return repository.list();
    }

    /**
     * The body is the complete new list, not a delta, and the response is the list the repository
     * returns after the replace.
     */
    @PutMapping
    public List<KafkaPlaybookDto> replace(@RequestBody List<KafkaPlaybookDto> playbooks) {
        return repository.replace(playbooks);
    }
}
