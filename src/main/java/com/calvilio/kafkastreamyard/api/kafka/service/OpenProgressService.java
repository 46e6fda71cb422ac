package com.calvilio.kafkastreamyard.api.kafka.service;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Server-Sent Events channel keyed by a progress id, used to push live
 * stage and ready events while a connection is being opened.
 *
 * <p>Lifecycle:
 * <ol>
 *   <li>{@link #register(String)} stores a fresh emitter under {@code progressId},
 *       completing any previous emitter registered under the same id.</li>
 *   <li>{@link #stage}/{@link #ready} push named events;
 *       {@link #complete} removes and completes the emitter. Emitters also
 *       remove themselves on completion, timeout and error.</li>
 * </ol>
 *
 * <p>All send methods are defensive: a missing or dead emitter is dropped
 * silently rather than throwing.
 */
@Service
public class OpenProgressService {

    /**
     * Emitters time out after 180 seconds.
     */
    private static final long EMITTER_TIMEOUT_MS = 180_000L;

    private final Map<String, SseEmitter> emitters = new ConcurrentHashMap<>();

    /**
     * ConcurrentHashMap rejects null keys, so progressId must not be null here, unlike in the send
     * methods.
     */
    public SseEmitter register(String progressId) {
        SseEmitter emitter = new SseEmitter(EMITTER_TIMEOUT_MS);
        // The new emitter is stored before the old one completes. The old emitter's callbacks use
        // the two-argument remove, which leaves the new mapping in place.
        SseEmitter previous = emitters.put(progressId, emitter);
        if (previous != null) {
            previous.complete();
        }
        // Removing with both key and value leaves the map unchanged if a newer emitter has since
        // replaced this one under the same id.
        emitter.onCompletion(() -> emitters.remove(progressId, emitter));
        emitter.onTimeout(() -> emitters.remove(progressId, emitter));
        emitter.onError(e -> emitters.remove(progressId, emitter));
        return emitter;
    }

    public void stage(String progressId, String stage) {
        if (progressId == null || progressId.isBlank()) {
            return;
        }
        SseEmitter emitter = emitters.get(progressId);
        if (emitter == null) {
            return;
        }
        try {
            emitter.send(SseEmitter.event().name("stage").data(stage));
        } catch (IOException | IllegalStateException e) {
            // A failed send drops only this emitter, never a newer one registered under the same
            // id.
            emitters.remove(progressId, emitter);
            try {
                emitter.complete();
            } catch (Exception ignored) {
                // best-effort cleanup
            }
        }
    }

    public void ready(String progressId, String connectionId) {
        if (progressId == null || progressId.isBlank() || connectionId == null || connectionId.isBlank()) {
            return;
        }
        SseEmitter emitter = emitters.get(progressId);
        if (emitter == null) {
            return;
        }
        try {
            emitter.send(SseEmitter.event().name("ready").data(connectionId));
        } catch (IOException | IllegalStateException e) {
            emitters.remove(progressId, emitter);
            try {
                emitter.complete();
            } catch (Exception ignored) {
                // best-effort cleanup
            }
        }
    }

    public void complete(String progressId) {
        if (progressId == null || progressId.isBlank()) {
            return;
        }
        // The emitter is removed before completing it, so the completion callback's conditional
        // remove has nothing left to do.
        SseEmitter emitter = emitters.remove(progressId);
        if (emitter == null) {
            return;
        }
        try {
            emitter.complete();
        } catch (Exception ignored) {
            // best-effort cleanup
        }
    }
}
