/*
 * Controls live topic streams through StreamService. POST endpoints start or stop a stream and
 * detect key and message formats. GET endpoints read a stream's status or buffered messages, or
 * subscribe to it as Server-Sent Events. Every read endpoint comes in two forms, one addressed by
 * connection and topic and one that also takes a scope id, and each maps to the matching
 * StreamService overload. The controller keeps no state; status, buffer and events all query the
 * service by the same identifiers that were passed to start.
 */
package com.calvilio.kafkastreamyard.api.controller;

import com.calvilio.kafkastreamyard.api.dto.DetectSchemaTypesRequest;
import com.calvilio.kafkastreamyard.api.dto.DetectSchemaTypesResponse;
import com.calvilio.kafkastreamyard.api.dto.StartStreamRequest;
import com.calvilio.kafkastreamyard.api.dto.StopStreamRequest;
import com.calvilio.kafkastreamyard.api.dto.StreamStatusResponse;
import com.calvilio.kafkastreamyard.api.model.StreamMessage;
import com.calvilio.kafkastreamyard.api.service.StreamService;

import java.util.List;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@RestController
@RequestMapping("/api/streams")
@CrossOrigin(origins = "*")
public class StreamController {
    private final StreamService streamService;

    public StreamController(StreamService streamService) {
        this.streamService = streamService;
    }

    @PostMapping("/start")
    public StreamStatusResponse start(@RequestBody StartStreamRequest req) {
        return streamService.start(req);
    }

    /**
     * All identifiers, including scopeId, come in the body and are unpacked into the
     * three-argument service call; a null scopeId is passed on as is.
     */
    @PostMapping("/stop")
    public StreamStatusResponse stop(@RequestBody StopStreamRequest req) {
        return streamService.stop(req.connectionId(), req.scopeId(), req.topic());
    }

    @PostMapping("/detect-schema-types")
    public DetectSchemaTypesResponse detectSchemaTypes(@RequestBody DetectSchemaTypesRequest req) {
        return streamService.detectSchemaTypes(req);
    }

    @GetMapping("/{connectionId}/{topic}/status")
    public StreamStatusResponse status(@PathVariable String connectionId, @PathVariable String topic) {
        return streamService.status(connectionId, topic);
    }

    /**
     * The two status paths differ in segment count, with two variables before /status here versus
     * three, so Spring routes each request to exactly one overload; the buffer and events pairs
     * work the same way.
     */
    @GetMapping("/{connectionId}/{scopeId}/{topic}/status")
    public StreamStatusResponse status(@PathVariable String connectionId, @PathVariable String scopeId, @PathVariable String topic) {
        return streamService.status(connectionId, scopeId, topic);
    }

    @GetMapping("/{connectionId}/{topic}/buffer")
    public List<StreamMessage> buffer(@PathVariable String connectionId, @PathVariable String topic) {
        return streamService.buffer(connectionId, topic);
    }

    @GetMapping("/{connectionId}/{scopeId}/{topic}/buffer")
    public List<StreamMessage> buffer(@PathVariable String connectionId, @PathVariable String scopeId, @PathVariable String topic) {
        return streamService.buffer(connectionId, scopeId, topic);
    }

    /**
     * Returns the SseEmitter built by the service. Spring keeps the HTTP response open while
     * events are sent through that emitter, and the produces setting matches clients that ask for
     * text/event-stream.
     */
    @GetMapping(path = "/{connectionId}/{topic}/events", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter events(@PathVariable String connectionId, @PathVariable String topic) {
        return streamService.subscribe(connectionId, topic);
    }

    @GetMapping(path = "/{connectionId}/{scopeId}/{topic}/events", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter events(@PathVariable String connectionId, @PathVariable String scopeId, @PathVariable String topic) {
        return streamService.subscribe(connectionId, scopeId, topic);
    }
}
