/*
 * Serves the stored sample messages at /api/sample-messages: GET returns the whole list and PUT
 * replaces it with the request body. Both delegate to SampleMessageRepository.
 */
package com.calvilio.kafkastreamyard.api.controller;

import com.calvilio.kafkastreamyard.api.dto.SampleMessageDto;
import com.calvilio.kafkastreamyard.api.store.SampleMessageRepository;

import java.util.List;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/sample-messages")
@CrossOrigin(origins = "*")
public class SampleMessageController {
    private final SampleMessageRepository repository;

    public SampleMessageController(SampleMessageRepository repository) {
        this.repository = repository;
    }

    @GetMapping
    public List<SampleMessageDto> list() {
        return repository.list();
    }

    /**
     * The body is the complete list rather than a single item, and the response is whatever the
     * repository returns, not the request echoed back.
     */
    @PutMapping
    public List<SampleMessageDto> replace(@RequestBody List<SampleMessageDto> samples) {
        return repository.replace(samples);
    }
}
